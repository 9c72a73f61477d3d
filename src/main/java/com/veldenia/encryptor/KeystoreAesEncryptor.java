/*
 * Runs the AES chunk encryptor on the Android Keystore. generateKey creates a GCM AES key without
 * padding under the alias, and getSecretKey loads it back. Each chunk's cipher picks its own
 * nonce, which writeCipherHeader records and readCipherHeader restores. Everything is encrypted as
 * a single chunk, and an instance can be rebuilt from a Parcel through CREATOR.
 */
package com.veldenia.encryptor;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@TargetApi(Build.VERSION_CODES.M)
public class KeystoreAesEncryptor extends AesEncryptor {
    Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Required by Parcelable; createFromParcel restores the alias through the Parcel constructor.
     */
    public static final Parcelable.Creator<KeystoreAesEncryptor> CREATOR = new Creator<KeystoreAesEncryptor>() {
        public KeystoreAesEncryptor[] newArray(int size) {
            return new KeystoreAesEncryptor[size];
        }

        public KeystoreAesEncryptor createFromParcel(Parcel source) {
            return new KeystoreAesEncryptor(source);
        }
    };

    public KeystoreAesEncryptor(Parcel incomingParcel) {
        super(incomingParcel);
    }

    public KeystoreAesEncryptor(String keyAlias, File location) {
        super(keyAlias);
    }

    /**
     * KeyGenParameterSpec and the Keystore AES support used here need API 23 (M).
     */
    public static boolean isEncryptorSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    @Override
    public boolean isSupported() {
        return isEncryptorSupported();
    }

    static final String PROVIDER = "AndroidKeyStore";

    @Override
    @SuppressLint("TrulyRandom")
    public void generateKey(Context context) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException {
        KeyGenerator kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, PROVIDER);
        kg.init(new KeyGenParameterSpec.Builder(
                keyAlias, KeyProperties.PURPOSE_ENCRYPT |
                KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
        SecretKey key = kg.generateKey();
        // Looked up only to log whether the key lives in secure hardware; the key object is not
        // kept.
        SecretKeyFactory factory = SecretKeyFactory.getInstance(key.getAlgorithm(), PROVIDER);
        KeyInfo keyInfo = (KeyInfo) factory.getKeySpec(key, KeyInfo.class);
        logger.debug("isInsideSecureHardware: {}", keyInfo.isInsideSecureHardware());
    }

    @Override
    protected SecretKey getSecretKey() throws IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException, CertificateException {
        KeyStore ks = KeyStore.getInstance(PROVIDER);
        // AndroidKeyStore must be loaded before use and takes no stream or password, hence null.
        ks.load(null);
        // getEntry returns null for an unknown alias, so the next line throws and hasKey reports
        // false.
        KeyStore.SecretKeyEntry keyEntry = (KeyStore.SecretKeyEntry) ks.getEntry(keyAlias, null);
        return keyEntry.getSecretKey();
    }

    @Override
    protected Cipher makeEncryptCipher(String transformation, SecretKey key) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance(transformation);
        // No parameters are given, so the cipher picks the nonce itself; writeCipherHeader reads
        // it back from getParameters.
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return cipher;
    }

    @Override
    protected void writeCipherHeader(Cipher cipher, DataOutputStream output) throws IOException, InvalidParameterSpecException {
        // Header layout is tag length in bits, nonce length, then the nonce; with a 128-bit tag
        // and a 12-byte nonce it takes 4 + 4 + 12 = 20 bytes.
        GCMParameterSpec params = cipher.getParameters().getParameterSpec(GCMParameterSpec.class);
        output.writeInt(params.getTLen());
        byte[] nonce = params.getIV();
        output.writeInt(nonce.length);
        output.write(nonce);
    }

    @Override
    protected Cipher readCipherHeader(String transformation, SecretKey key, DataInputStream input) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        int cipherMacSize = input.readInt();
        int nonceLen = input.readInt();
        // Rejects a zero, negative or oversized length before allocating, so a corrupt header
        // cannot request a huge array.
        if (nonceLen <= 0 || nonceLen > input.available()) {
            throw new IllegalArgumentException("invalid nonce length");
        }
        byte[] nonce = new byte[nonceLen];
        input.readFully(nonce);
        Cipher cipher = Cipher.getInstance(transformation);
        // The tag length and nonce come from the stored header, mirroring writeCipherHeader.
        GCMParameterSpec gcmSpec = new GCMParameterSpec(cipherMacSize, nonce);
        cipher.init(Cipher.DECRYPT_MODE, key, gcmSpec);
        return cipher;
    }

    @Override
    protected int getConcurrentEncryptChunks() {
        // With one chunk, encrypt uses one thread and writes a chunk count of 1, and decrypt's
        // pool also has a single thread.
        return 1;
    }
}
