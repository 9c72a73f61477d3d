/*
 * Keeps a raw AES key in a file and uses it to encrypt with a fresh IV each time. generateKey
 * makes the key, saveSecretKey writes its encoded bytes behind a length prefix, and getSecretKey
 * reads them back into a SecretKeySpec. makeEncryptCipher, writeCipherHeader and readCipherHeader
 * together put a length-prefixed IV ahead of the encrypted data and read it back for decryption.
 * The key file path is carried through a Parcel.
 */
package com.veldenia.encryptor;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.veldenia.util.StreamUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypt data with an AES key that is stored as-is in a key file.
 */
public class SimpleAesEncryptor extends AesEncryptor {

    /**
     * File named after the alias inside baseFolder, holding the key's encoded bytes behind a
     * 4-byte length.
     */
    protected File secretKeyFile;

    public SimpleAesEncryptor(String alias, File baseFolder) {
        super(alias);
        secretKeyFile = new File(baseFolder, alias + ".key");
    }

    /**
     * Always true; this encryptor needs no special OS support.
     */
    public static boolean isEncryptorSupported() {
        // Needs neither a keystore nor any API level.
        return true;
    }

    public boolean isSupported() {
        return isEncryptorSupported();
    }

    /**
     * Generate a key as needed.
     */
    public void generateKey(Context context) throws IOException, NoSuchAlgorithmException {
        SecretKey secretKey;

        // Default provider and default key size, so the key length is whatever the provider picks.
        KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
        secretKey = keyGenerator.generateKey();

        // Overwrites any earlier key file, so data encrypted under the previous key can no longer
        // be decrypted.
        saveSecretKey(context, secretKey);
    }

    // Retrieve a key as needed.
    protected SecretKey getSecretKey() throws IOException {
        // Assigned only when the read succeeds; otherwise the exception propagates, so the method
        // never returns null.
        SecretKey ret = null;

        DataInputStream dis = null;
        Exception failure = null;
        try {
            dis = new DataInputStream(new FileInputStream(secretKeyFile));
            // Length prefix first, e.g. a 16-byte key is stored as 00 00 00 10 and then the key,
            // 20 bytes in all. A negative length throws NegativeArraySizeException and a short
            // file makes readFully throw EOFException.
            byte[] keyBytes = new byte[dis.readInt()];
            dis.readFully(keyBytes);
            // The bytes are taken as an AES key without a length check; a length AES does not
            // accept fails later, at cipher init.
            ret = new SecretKeySpec(keyBytes, 0, keyBytes.length, "AES");
        } catch (Exception e) {
            // failure stays null on success and holds the thrown exception otherwise, for the
            // close helper. Rethrowing compiles because only IOException or unchecked exceptions
            // can leave the try.
            failure = e;
            throw e;
        } finally {
            StreamUtils.closeStream(dis, failure);
        }
        return ret;
    }

    protected Cipher makeEncryptCipher(String algorithm, SecretKey secretKey)
            throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance(algorithm);
        // Twelve fresh bytes from genBytes on every call; the header records the length, so
        // decryption never assumes 12.
        byte[] initVector = genBytes(12);
        // We want to generate a new IV for each encryption op, hence the IV initialization here.
        AlgorithmParameterSpec initSpec = new IvParameterSpec(initVector);
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, initSpec);
        return cipher;
    }

    protected void writeCipherHeader(Cipher cipher, DataOutputStream dos)
            throws IOException, InvalidParameterSpecException {
        // write the initialization vector used in this encryption operation.
        byte[] initialVector = cipher.getParameters().getParameterSpec(IvParameterSpec.class).getIV();
        // The IV comes from the parameters of a cipher already set up by makeEncryptCipher. The
        // header is a 4-byte length and the IV, e.g. 00 00 00 0C plus 12 bytes.
        dos.writeInt(initialVector.length);
        dos.write(initialVector);
    }

    protected Cipher readCipherHeader(String algorithm, SecretKey secretKey, DataInputStream dis)
            throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        // The first bytes in the stream hold the IV that encrypted
        // the data.
        int ivLen = dis.readInt();
        // Reads in the order writeCipherHeader wrote and leaves the stream at the first encrypted
        // byte.
        byte[] ivBytes = new byte[ivLen];
        dis.readFully(ivBytes);
        AlgorithmParameterSpec ivSpec = new IvParameterSpec(ivBytes);
        // Only the IV is stored, so the algorithm passed in must be the one used to encrypt.
        Cipher cipher = Cipher.getInstance(algorithm);
        cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);
        return cipher;
    }

    protected void saveSecretKey(Context context, SecretKey secretKey) throws IOException {
        DataOutputStream dos = null;
        Exception failure = null;
        try {
            // FileOutputStream truncates an existing file, so the new key fully replaces the old
            // one.
            dos = new DataOutputStream(new FileOutputStream(secretKeyFile));
            byte [] encoded = secretKey.getEncoded();
            // write the length so we can read it back correctly
            dos.writeInt(encoded.length);
            dos.write(encoded);
        } catch (Exception e) {
            failure = e;
            // Same rethrow pattern as getSecretKey, with failure passed to the close helper.
            throw e;
        } finally {
            StreamUtils.closeStream(dos, failure);
        }
    }

    public SimpleAesEncryptor(Parcel parcel) {
        super(parcel);
        // Read after super(parcel) consumes the base class fields; this order must match
        // writeToParcel.
        secretKeyFile = new File(parcel.readString());
    }

    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Written last, after the base class fields, as the path string the Parcel constructor
        // reads back.
        dest.writeString(secretKeyFile.toString());
    }

    /**
     * Android looks up this static CREATOR field by name to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator<SimpleAesEncryptor> CREATOR =
            new Parcelable.Creator<SimpleAesEncryptor>() {
                public SimpleAesEncryptor parseSimpleEncryptor(Parcel in) {
                    return new SimpleAesEncryptor(in);
                }
                public SimpleAesEncryptor[] newSimpleEncryptorArray(int size) {
                    return new SimpleAesEncryptor[size];
                }
                @Override
                public SimpleAesEncryptor createFromParcel(Parcel source) {
                    return parseSimpleEncryptor(source);
                }
                @Override
                public SimpleAesEncryptor[] newArray(int size) {
                    return newSimpleEncryptorArray(size);
                }
            };
}
