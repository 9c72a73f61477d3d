/*
 * Keeps an AES key on disk only in RSA-wrapped form, with the RSA key pair generated and held in
 * the Android Keystore under keyAlias. generateKey creates the pair, makes a fresh AES key, wraps
 * it with the public key and writes it to secretKeyFile. getSecretKey later reads that file and
 * unwraps it with the keystore's private key, so the file cannot be turned back into a key without
 * the keystore entry for the same alias. For each encryption, makeEncryptCipher picks a new IV,
 * writeCipherHeader writes it ahead of the data, and readCipherHeader reads it back to build the
 * decrypt cipher; instances travel through a Parcel carrying the key file path.
 */
package com.veldenia.encryptor;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;

import com.veldenia.util.StreamUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStore.PrivateKeyEntry;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.Calendar;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.security.auth.x500.X500Principal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Encrypt data with an AES key that is wrapped by an RSA key pair
 * held in the Android Keystore Service.
 */
@SuppressLint("GetInstance")
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class KeystoreWrappedAesEncryptor extends AesEncryptor {

    /**
     * Provider name used to generate the RSA pair and to open the KeyStore and KeyFactory; the
     * pair exists only inside this provider.
     */
    static final String PROVIDER = "AndroidKeyStore";
    /**
     * The same RSA transformation is used to wrap and to unwrap; the two must match or unwrapping
     * the saved bytes fails.
     */
    static final String CIPHER_TRANS_RSA = "RSA/ECB/PKCS1Padding";

    protected Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * File named after the alias inside baseFolder, so alias "a" gives a.key; it holds only the
     * wrapped AES key, never the raw one.
     */
    protected File secretKeyFile;

    public KeystoreWrappedAesEncryptor(String alias, File baseFolder) {
        super(alias);
        secretKeyFile = new File(baseFolder, alias + ".key");
    }

    /**
     * Return true iff we're running on a OS where Android Keystore is supported.
     */
    public static boolean isEncryptorSupported() {
        // KeyPairGeneratorSpec and the AndroidKeyStore provider first appear at API 18
        // (JELLY_BEAN_MR2), so older devices get false.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    public boolean isSupported() {
        return isEncryptorSupported();
    }

    /**
     * Generate a key as needed.
     */
    public void generateKey(Context context) throws IOException, InvalidAlgorithmParameterException,
        InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, IllegalBlockSizeException,
        NoSuchPaddingException {
        // Start by creating an RSA keypair in the AndroidKeyStore.
        // We'll wrap a symmetric AES key using this pair in a moment.
        KeyPair keyPair = makeKeyPair(context);
        // Create the AES key
        SecretKey secretKey = makeSecretKey();
        // Wrap it with RSA
        byte[] wrappedKey = wrapSecretKey(keyPair.getPublic(), secretKey);
        // Save the wrapped key.
        saveWrappedKey(context, wrappedKey);
    }

    /**
     * A missing key file fails here with an IOException from the read, and a missing alias fails
     * with a KeyStoreException from getPrivateKey.
     */
    protected SecretKey getSecretKey()
            throws IOException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException, CertificateException, NoSuchPaddingException {
        // First load the wrapped AES key
        byte[] wrappedKey = loadWrappedKey();
        return unwrapSecretKey(wrappedKey);
    }

    protected Cipher makeEncryptCipher(String algorithm, SecretKey secretKey)
            throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance(algorithm);
        // Twelve fresh bytes from genBytes on every call; the header records the IV length, so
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
        // The IV comes from the cipher's parameters, so this needs a cipher already set up by
        // makeEncryptCipher. The layout is a 4-byte big-endian length and then the IV, e.g. 00 00
        // 00 0C plus 12 bytes, 16 bytes in all.
        dos.writeInt(initialVector.length);
        dos.write(initialVector);
    }

    protected Cipher readCipherHeader(String algorithm, SecretKey secretKey, DataInputStream dis)
            throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        // The first bytes in the stream hold the IV that encrypted
        // the data.
        int ivLen = dis.readInt();
        // Reads the header in the order writeCipherHeader wrote it. A negative length throws
        // NegativeArraySizeException and a short stream makes readFully throw EOFException; on
        // success the stream is left at the first encrypted byte.
        byte[] ivBytes = new byte[ivLen];
        dis.readFully(ivBytes);
        AlgorithmParameterSpec ivSpec = new IvParameterSpec(ivBytes);
        // Only the IV is stored, not the transformation, so the algorithm passed in must be the
        // one used to encrypt.
        Cipher cipher = Cipher.getInstance(algorithm);
        cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);
        return cipher;
    }

    /**
     * Make an RSA keypair in the Android Keystore service.
     */
    protected KeyPair makeKeyPair(Context context)
            throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException {
        // The pair is generated inside the keystore provider, so the private key is never handed
        // out as bytes and is found again only by keyAlias.
        KeyPairGenerator kpg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, PROVIDER);
        // The spec describes a self-signed certificate for the pair: subject, serial number 1, and
        // a validity window from now to 100 years ahead taken from the two date helpers.
        kpg.initialize(new KeyPairGeneratorSpec.Builder(context)
                .setAlias(keyAlias)
                .setStartDate(getCertStartDate())
                .setEndDate(getCertEndDate())
                .setSubject(new X500Principal("CN=Sensory"))
                .setSerialNumber(BigInteger.ONE)
                .build());
        KeyPair kp = kpg.generateKeyPair();
        // Diagnostics only; nothing logKeyInfo does changes the returned pair.
        logKeyInfo(kp);
        return kp;
    }

    @TargetApi(Build.VERSION_CODES.M)
    protected void logKeyInfo(KeyPair kp) {
        // Stays null below API 23 or when any step throws, and the final log line then prints
        // null.
        Boolean isInsideSecureHardware = null;
        try {
            // A KeyFactory from the same provider is what can describe a keystore key as a
            // KeyInfo.
            KeyFactory factory = KeyFactory.getInstance(kp.getPrivate().getAlgorithm(), PROVIDER);
            // KeyInfo exists only from API 23 (M); @TargetApi merely silences lint, so this check
            // is what guards the call at run time.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                KeyInfo keyInfo = factory.getKeySpec(kp.getPrivate(), KeyInfo.class);
                logger.debug("KeyInfo {}", keyInfo);
                isInsideSecureHardware = keyInfo.isInsideSecureHardware();
            } else {
                logger.debug("Can't get KeyInfo on this OS");
            }
        } catch (Exception e) {
            // Any exception is logged and swallowed, so key generation never fails because of this
            // logging.
            logger.debug("Can't make KeyFactory ({})", e.getMessage());
        }
        logger.debug("isInsideSecureHardware: {}", isInsideSecureHardware);
    }

    protected SecretKey makeSecretKey()
            throws NoSuchAlgorithmException {
        // Default provider and default key size; this AES key exists in plain form only until
        // wrapSecretKey wraps it.
        KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES);
        return keyGenerator.generateKey();
    }

    protected PrivateKeyEntry getPrivateKey()
            throws IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException, CertificateException {
        KeyStore keyStore = KeyStore.getInstance(PROVIDER);
        // A KeyStore must be loaded before any query; for AndroidKeyStore load(null) needs no
        // stream or password.
        keyStore.load(null);
        // Checked first so a missing alias fails with a message naming it instead of getEntry
        // returning null.
        if (!keyStore.containsAlias(keyAlias))
            throw new KeyStoreException("No such key '" + keyAlias + "'");
        // No protection parameter is given; the cast relies on the alias holding the private key
        // entry that makeKeyPair created.
        return (PrivateKeyEntry) keyStore.getEntry(keyAlias, null);
    }

    protected void saveWrappedKey(Context context, byte[] wrappedKey) throws IOException {
        DataOutputStream dos = null;
        Exception failure = null;
        try {
            // FileOutputStream truncates an existing file, so a new key replaces the old wrapped
            // key, and data encrypted under the old AES key can no longer be decrypted.
            dos = new DataOutputStream(new FileOutputStream(secretKeyFile));
            // write the length so we can read it back correctly
            dos.writeInt(wrappedKey.length);
            dos.write(wrappedKey);
        } catch (Exception e) {
            // failure stays null on success and holds the thrown exception otherwise, and it goes
            // to the close helper with the stream. Rethrowing a caught Exception compiles because
            // only IOException or unchecked exceptions can leave the try.
            failure = e;
            throw e;
        } finally {
            StreamUtils.closeStream(dos, failure);
        }
    }

    byte[] loadWrappedKey() throws IOException {
        DataInputStream dis = null;
        Exception failure = null;
        try {
            dis = new DataInputStream(new FileInputStream(secretKeyFile));
            // Same layout that saveWrappedKey writes: a 4-byte length, then the wrapped bytes;
            // e.g. 256 wrapped bytes make a 260-byte file.
            int privateLen = dis.readInt();
            byte[] privateKeyBytes = new byte[privateLen];
            dis.readFully(privateKeyBytes);
            return privateKeyBytes;
        } catch (Exception e) {
            failure = e;
            throw e;
        } finally {
            StreamUtils.closeStream(dis, failure);
        }
    }

    protected byte[] wrapSecretKey(PublicKey publicKey, SecretKey secretKey) throws InvalidKeyException, NoSuchAlgorithmException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher wrapCipher = Cipher.getInstance(CIPHER_TRANS_RSA);
        // Wrapping needs only the public key; the output is as long as the RSA modulus in bytes.
        wrapCipher.init(Cipher.WRAP_MODE, publicKey);
        return wrapCipher.wrap(secretKey);
    }

    protected SecretKey unwrapSecretKey(byte[] wrappedKey) throws IOException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException, CertificateException, NoSuchPaddingException {
        PrivateKeyEntry privateKeyEntry = getPrivateKey();
        Cipher unwrapCipher = Cipher.getInstance(CIPHER_TRANS_RSA);
        unwrapCipher.init(Cipher.UNWRAP_MODE, privateKeyEntry.getPrivateKey());
        // The private key stays a keystore handle. unwrap returns a plain Key rebuilt as an AES
        // secret key, hence the cast.
        return (SecretKey) unwrapCipher.unwrap(wrappedKey, KeyProperties.KEY_ALGORITHM_AES, Cipher.SECRET_KEY);
    }

    protected Date getCertStartDate() {
        // The certificate becomes valid at the moment of generation.
        return Calendar.getInstance().getTime();
    }

    protected Date getCertEndDate() {
        Calendar calendar = Calendar.getInstance();
        // One hundred years from now: a key made in year N stays valid until year N+100.
        calendar.add(Calendar.YEAR, 100);
        return calendar.getTime();
    }

    public KeystoreWrappedAesEncryptor(Parcel parcel) {
        super(parcel);
        // The path is read after super(parcel) consumes the base class fields; this order must
        // match writeToParcel.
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
    public static final Parcelable.Creator<KeystoreWrappedAesEncryptor> CREATOR =
            new Parcelable.Creator<KeystoreWrappedAesEncryptor>() {
                public KeystoreWrappedAesEncryptor parseKeystoreEncryptor(Parcel in) {
                    return new KeystoreWrappedAesEncryptor(in);
                }
                public KeystoreWrappedAesEncryptor[] newKeystoreEncryptorArray(int size) {
                    return new KeystoreWrappedAesEncryptor[size];
                }
                @Override
                public KeystoreWrappedAesEncryptor createFromParcel(Parcel source) {
                    // Delegates to the Parcel constructor through the helper above.
                    return parseKeystoreEncryptor(source);
                }
                @Override
                public KeystoreWrappedAesEncryptor[] newArray(int size) {
                    return newKeystoreEncryptorArray(size);
                }
            };
}
