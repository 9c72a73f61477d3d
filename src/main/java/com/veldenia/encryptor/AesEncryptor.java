/*
 * Encrypts a byte array by splitting it into chunks that are each sealed with AES-GCM on a
 * fixed-size thread pool, and decrypt reverses the process. Subclasses supply the key and cipher
 * through four hooks: getSecretKey, makeEncryptCipher, writeCipherHeader and readCipherHeader.
 * Each encrypted chunk begins with whatever writeCipherHeader emits, so readCipherHeader must
 * consume exactly those bytes. encrypt frames the chunks with the ENCR header, the chunk count and
 * the first chunk's encrypted size, which decrypt uses to find every chunk, and the key alias is
 * the only state carried through a Parcel.
 */
package com.veldenia.encryptor;

import android.os.Parcel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidParameterSpecException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import org.apache.commons.io.IOUtils;

public abstract class AesEncryptor implements Encryptor {
    /**
     * Algorithm name for the SecureRandom in genBytes; getInstance throws NoSuchAlgorithmException
     * where the platform lacks it.
     */
    private static final String PRNG_ALGORITHM = "SHA1PRNG";

    /**
     * GCM with no padding, so each chunk's ciphertext is its plaintext length plus the
     * authentication tag; encryptChunk makes a fresh cipher for every chunk.
     */
    private static final String CIPHER_TRANS = "AES/GCM/NoPadding";
    /**
     * Alias the subclass uses to find its key; it is the only field written to and read from a
     * Parcel.
     */
    protected String keyAlias;

    public AesEncryptor(String keyAlias) {
        this.keyAlias = keyAlias;
    }

    /**
     * Reads the alias from the same position that writeToParcel writes it, so the two must stay in
     * step.
     */
    public AesEncryptor(Parcel incomingParcel) {
        keyAlias = incomingParcel.readString();
    }

    @Override
    public String getKeyAlias() {
        return keyAlias;
    }

    @Override
    public boolean hasKey() {
        // Any failure to fetch the key, including a missing entry, counts as no key.
        try {
            return getSecretKey() != null;
        } catch (Exception ignored) {
        }
        return false;
    }

    @Override
    public byte[] getEncryptHeader() {
        // Four ASCII bytes that open every encrypt output; decrypt compares the first four input
        // bytes against a fresh copy.
        return new byte[]{'E', 'N', 'C', 'R'};
    }

    ThreadPoolExecutor makeExecutor(int poolSize) {
        // Core and maximum size are equal, so up to poolSize tasks each get their own thread.
        // Further tasks wait in the queue for a free thread.
        return new ThreadPoolExecutor(poolSize, poolSize, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    }

    /**
     * Sets both the chunk count in encrypt and the thread cap in decrypt; subclasses may override
     * it.
     */
    protected int getConcurrentEncryptChunks() {
        return Runtime.getRuntime().availableProcessors();
    }

    @Override
    public byte[] encrypt(final byte[] data) throws IOException, InvalidKeyException,
            KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException,
            CertificateException, NoSuchPaddingException {
        // Pool size equals the chunk count, so every chunk runs on its own thread at once.
        ThreadPoolExecutor executor = makeExecutor(getConcurrentEncryptChunks());
        int completeChunks = executor.getMaximumPoolSize();
        // Integer division: with 10 bytes and 4 chunks, chunkSize is 2, the offsets are 0, 2, 4
        // and 6, and the last chunk takes the remaining 4 bytes. If data is shorter than the chunk
        // count, chunkSize is 0 and only the last chunk holds data.
        final int chunkSize = data.length / completeChunks;
        // Pre-filled with nulls so that tasks can store results by index in whatever order they
        // finish.
        final List<byte[]> results = new ArrayList<byte[]>(Collections.nCopies(completeChunks, (byte[]) null));
        // Fetched once on the caller's thread and shared by all tasks.
        final SecretKey secretKey = getSecretKey();
        final AtomicReference<Throwable> error = new AtomicReference<Throwable>();
        for (int i = 0; i < completeChunks; ++i) {
            final int offset = i * chunkSize;
            final int length = i == completeChunks - 1 ? data.length - offset : chunkSize;
            final int index = i;
            executor.execute(new Runnable() {
                public void run() {
                    try {
                        byte[] result = encryptChunk(secretKey, data, offset, length);
                        synchronized (results) {
                            results.set(index, result);
                        }
                    } catch (Exception e) {
                        // Only one exception is kept; if several chunks fail, a later set
                        // overwrites an earlier one.
                        error.set(e);
                    }
                }
            });
        }
        try {
            executor.shutdown();
            // Blocks until every submitted task has finished; an interrupt is rethrown unchecked.
            executor.awaitTermination(Integer.MAX_VALUE, TimeUnit.SECONDS);
        } catch (InterruptedException interruptedException) {
            throw new RuntimeException(interruptedException);
        }
        if (error.get() != null) {
            // A chunk failure surfaces wrapped in RuntimeException rather than as a declared
            // checked exception, and no partial output is returned.
            throw new RuntimeException(error.get());
        }
        // Layout: header, chunk count, size of the first encrypted chunk, then all encrypted chunks
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bout);
        out.write(getEncryptHeader());
        out.writeInt(completeChunks);
        // Only the first chunk's size is stored; decrypt assumes every chunk but the last has this
        // size, which holds when equal plaintext lengths give equal header and ciphertext lengths.
        out.writeInt(results.get(0).length);
        for (byte[] bytes : results) {
            out.write(bytes);
        }
        return bout.toByteArray();
    }

    /**
     * Produces one self-contained chunk: the subclass header in plain form, followed by the
     * ciphertext and tag.
     */
    protected byte[] encryptChunk(SecretKey key, byte[] data, int offset, int length) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidParameterSpecException, NoSuchPaddingException {
        Cipher cipher = makeEncryptCipher(CIPHER_TRANS, key);
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bout);
        ByteArrayInputStream bin = new ByteArrayInputStream(data, offset, length);
        CipherOutputStream coutput = new CipherOutputStream(out, cipher);
        // Written to out rather than through coutput, so the header bytes stay unencrypted and
        // come before the ciphertext in bout.
        writeCipherHeader(cipher, out);
        IOUtils.copy(bin, coutput, BUFFER_SIZE);
        // Closing finishes the cipher, which appends the GCM tag; reading bout before this would
        // miss the final block and the tag.
        coutput.close();
        return bout.toByteArray();
    }

    @Override
    public byte[] decrypt(final byte[] data) throws IOException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException, CertificateException, NoSuchPaddingException {
        // Empty input decrypts to empty output without touching the key.
        if (data.length == 0) {
            return new byte[0];
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        byte[] headerExp = getEncryptHeader();
        byte[] headerAct = new byte[headerExp.length];
        // Input shorter than the header leaves headerAct partly unfilled, which fails the
        // comparison below.
        in.read(headerAct);
        if (!Arrays.equals(headerAct, headerExp)) {
            throw new IllegalArgumentException("data not encrypted");
        }
        // readInt throws EOFException if fewer than eight bytes follow the header.
        final int chunks = in.readInt();
        final int chunkSize = in.readInt();
        // Counts the bytes consumed so far: 4 header bytes plus two ints gives 12, the offset of
        // the first chunk.
        final int chunkOffset = data.length - in.available();
        // Computed in long so that a large claimed count or size cannot overflow. The check keeps
        // the last chunk's start within data, which also keeps the int offsets below from
        // overflowing. Example: 2 chunks of 40 bytes after a 12-byte prefix need a data.length of
        // at least 52.
        if (chunks <= 0 || chunkSize <= 0
                || (long) chunkSize * (chunks - 1) + chunkOffset > data.length) {
            throw new IllegalArgumentException("invalid chunk layout");
        }
        final List<byte[]> results = new ArrayList<byte[]>(Collections.nCopies(chunks, (byte[]) null));
        // At most as many threads as encrypt uses, whatever chunk count the data claims; they are
        // shut down however the submission ends.
        ThreadPoolExecutor executor = makeExecutor(Math.min(chunks, getConcurrentEncryptChunks()));
        final SecretKey secretKey = getSecretKey();
        final AtomicReference<Throwable> error = new AtomicReference<Throwable>();
        try {
            for (int i = 0; i < chunks; i++) {
                final int offset = i * chunkSize + chunkOffset;
                // The last chunk runs to the end of data, so its length may differ from chunkSize.
                final int len = i == chunks - 1 ? data.length - offset : chunkSize;
                final int index = i;
                executor.execute(new Runnable() {
                    public void run() {
                        try {
                            byte[] result = decryptChunk(secretKey, data, offset, len);
                            synchronized (results) {
                                results.set(index, result);
                            }
                        } catch (Exception e) {
                            error.set(e);
                        }
                    }
                });
            }
        } finally {
            // Stops accepting tasks; tasks already queued still run before termination.
            executor.shutdown();
        }
        try {
            executor.awaitTermination(Integer.MAX_VALUE, TimeUnit.SECONDS);
        } catch (InterruptedException interruptedException) {
            throw new RuntimeException(interruptedException);
        }
        if (error.get() != null) {
            throw new RuntimeException(error.get());
        }
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bout);
        // Plaintexts are joined in chunk index order, whichever task finished first.
        for (byte[] bytes : results) {
            out.write(bytes);
        }
        return bout.toByteArray();
    }

    /**
     * Decrypts one chunk read only from offset to offset plus len: readCipherHeader consumes the
     * subclass header from the same stream, and the remaining bytes pass through the cipher.
     */
    public byte[] decryptChunk(SecretKey key, byte[] data, int offset, int len) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, offset, len));
        Cipher cipher = readCipherHeader(CIPHER_TRANS, key, in);
        CipherInputStream cin = new CipherInputStream(in, cipher);
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        IOUtils.copy(cin, bout, BUFFER_SIZE);
        return bout.toByteArray();
    }

    /**
     * Returns size bytes from a newly created SHA1PRNG instance.
     */
    protected byte[] genBytes(int size) throws NoSuchAlgorithmException {
        byte[] salt = new byte[size];
        SecureRandom random = SecureRandom.getInstance(PRNG_ALGORITHM);
        random.nextBytes(salt);
        return salt;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must match the read in the Parcel constructor.
        dest.writeString(keyAlias);
    }

    @Override
    public int describeContents() {
        // 0 signals that the parceled form holds no file descriptors.
        return 0;
    }

    /**
     * Must return a cipher ready to encrypt; encryptChunk calls it once per chunk.
     */
    protected abstract Cipher makeEncryptCipher(String transformation, SecretKey key)
            throws InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, NoSuchPaddingException;
    /**
     * Must read exactly what writeCipherHeader wrote and leave the stream at the first ciphertext
     * byte.
     */
    protected abstract Cipher readCipherHeader(String transformation, SecretKey key,
            DataInputStream input) throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException;
    /**
     * hasKey treats both a thrown exception and a null result as no key.
     */
    protected abstract SecretKey getSecretKey() throws IOException , InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException, CertificateException, NoSuchPaddingException;
    /**
     * Called with the initialized cipher before any ciphertext is written, so the parameters it
     * records come first in the chunk.
     */
    protected abstract void writeCipherHeader(Cipher cipher, DataOutputStream output)
        throws IOException, InvalidParameterSpecException;

    /**
     * Copy buffer for both directions, 32 KiB.
     */
    private static final int BUFFER_SIZE = 32 * 1024;
}
