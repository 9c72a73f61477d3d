/*
 * Keeps an RSA key pair in the Android keystore under the R.string.alias name and uses it to
 * protect a PIN stored in SharedPreferences. ensureKeyPair creates the pair only when it is
 * absent, and encrypt and decrypt need it to exist. A PIN flows from saveSecuredPIN through
 * encrypt and Base64 into the preferences, and comes back through getSecuredPIN and decrypt.
 * verifyPIN compares the result with user input. Below API level M the code uses PKCS#1 padding,
 * and from M it uses OAEP with SHA-256, so encrypt and decrypt must keep choosing modes by the
 * same test. All callers share one instance.
 */
package com.telrinia.android.eztoken.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.telrinia.android.eztoken.EzTokenApplication;
import com.telrinia.android.eztoken.R;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.security.auth.x500.X500Principal;

public class BiometricHelper {

    /**
     * The context is not used. Every call returns the single instance built when the holder enum
     * is first touched, and class initialization guarantees it is created once even with
     * concurrent callers.
     */
    public static BiometricHelper getInstance(Context context) {
        return KeystoreVaultHolder.KeystoreVaultEnum.INSTANCE.instance;
    }

    /**
     * Private, so the holder enum is the only place an instance is made.
     */
    private BiometricHelper() {
    }

    /**
     * True only when the alias from R.string.alias is present. A keystore that cannot be opened is
     * logged and reported as not initialized instead of throwing.
     */
    public boolean isKeystoreInitialized(Context context) {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            return keyStore.containsAlias(context.getString(R.string.alias));
        } catch (Exception ex) {
            EzTokenApplication.logDebug(">> isKeystoreInitialized exception");
            EzTokenApplication.logException(ex);
            return false;
        }
    }

    /**
     * Deletes the entry and calls store only when the alias exists. Errors are logged, not thrown.
     */
    public boolean removeKeyAlias(String alias) {

        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);

            if(keyStore.containsAlias(alias)) {
                keyStore.deleteEntry(alias);
                EzTokenApplication.logDebug(">> entry deleted...");
                keyStore.store(null);
                EzTokenApplication.logDebug(">> keystore flushed...");
            }
        } catch(Exception ex) {
            EzTokenApplication.logDebug(">> removeKeyAlias exception");
            EzTokenApplication.logException(ex);
        }

        return false;

    }

    /**
     * Replaces the R.string.alias key pair with a new one, so data encrypted under the old key can
     * no longer be read.
     */
    public void wipeKeystore(Context context) {
        removeKeyAlias(context.getString(R.string.alias));
        ensureKeyPair(context);
    }

    /**
     * True when the keystore holds no entry under the alias.
     */
    public boolean wasKeystoreWiped(String alias) {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            return !keyStore.containsAlias(alias);
        } catch (Exception ex) {
            // An exception yields false, so a keystore that cannot be read is not treated as
            // wiped.
            EzTokenApplication.logException(ex);
            return false;
        }
    }

    /**
     * Generates a pair only when the alias is absent, so repeated calls keep the existing key.
     * Returns true when the pair exists afterward, including when it already existed, and false
     * when any step throws, with the stack trace printed.
     */
    public boolean ensureKeyPair(Context context) {

        boolean flag = false;
        String alias = context.getString(R.string.alias);

        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            if (!keyStore.containsAlias(alias)) {

                //Generate new key
                EzTokenApplication.logDebug(">> keystore not present...");
                // The self-signed certificate used below API level M is valid from now until 30
                // years later.
                Calendar start = Calendar.getInstance();
                Calendar end = Calendar.getInstance();
                end.add(Calendar.YEAR, 30);
                KeyPairGenerator kpGenerator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
                // KeyGenParameterSpec exists from API level M (23). Older devices therefore use
                // KeyPairGeneratorSpec, which yields a 2048-bit pair with subject CN=alias and
                // serial number 10, and sets no padding or digest limits.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context)
                            .setAlias(alias)
                            .setSubject(new X500Principal("CN=" + alias))
                            .setSerialNumber(BigInteger.TEN)
                            .setStartDate(start.getTime())
                            .setEndDate(end.getTime())
                            .setKeySize(2048)
                            .build();
                    kpGenerator.initialize(spec);
                    kpGenerator.generateKeyPair();
                } else {
                    // From M the key is limited to encrypt and decrypt with OAEP padding and
                    // SHA-256 or SHA-512 digests, in line with the OAEPWithSHA-256 mode used by
                    // encrypt and decrypt. Randomized encryption is not required.
                    KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(alias,KeyProperties.PURPOSE_DECRYPT | KeyProperties.PURPOSE_ENCRYPT)
                            .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
                            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
                            .setRandomizedEncryptionRequired(false)
                            .setKeySize(2048)
                            .build();
                    kpGenerator.initialize(spec);
                    kpGenerator.generateKeyPair();
                }
            } else {
                EzTokenApplication.logDebug(">> keystore present...");
            }
            flag = true;
            EzTokenApplication.logDebug(">> returning true");
        } catch (Exception e) {
            e.printStackTrace();
            EzTokenApplication.logDebug(">> returning false");

        }

        return flag;

    }

    /**
     * Stores the ciphertext as Base64 DEFAULT under "storageLocker" in "appSettings".
     * getSecuredPIN reads the same key and decodes with the same flag. Returns false, storing
     * nothing, when encryption fails.
     */
    public boolean saveSecuredPIN(Context context, byte[] pin) {

        byte[] encrypted = encrypt(context, pin);
        if (encrypted == null) {
            return false;
        }
        String encryptedString = Base64.encodeToString(encrypted, Base64.DEFAULT);
        EzTokenApplication.logDebug(">> secured/saved <=> [" + encryptedString + "]");

        SharedPreferences sharedPreferences = context.getSharedPreferences("appSettings", Context.MODE_PRIVATE);
        // apply() commits to memory at once and writes to disk asynchronously, so true does not
        // mean the value has reached disk yet.
        sharedPreferences.edit().putString("storageLocker", encryptedString).apply();
        return true;
    }

    /**
     * Reverses saveSecuredPIN: it reads "storageLocker", Base64-decodes it, decrypts it and
     * returns the bytes as a UTF-8 string. Returns null when nothing is stored, when decrypt
     * returns null, or when any step throws.
     */
    public String getSecuredPIN(Context context) {

        SharedPreferences sharedPreferences = context.getSharedPreferences("appSettings", Context.MODE_PRIVATE);
        String encryptedString = sharedPreferences.getString("storageLocker", null);
        if (encryptedString != null) {
            try {
                KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                keyStore.load(null);

                byte[] encrypted = Base64.decode(encryptedString, Base64.DEFAULT);
                byte[] decrypted = decrypt(context, encrypted);
                if (decrypted == null) {
                    EzTokenApplication.logDebug(">> getSecuredPIN exits with null...");
                    return null;
                } else {
                    EzTokenApplication.logDebug(">> getSecuredPIN exits...");
                    return new String(decrypted, "UTF-8");
                }

            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        } else {
            EzTokenApplication.logDebug(">> getSecuredPIN final exits with null...");
            return null;
        }

    }

    /**
     * Uses exact string equality against the decrypted stored PIN. When nothing is stored or
     * decryption fails, storedPIN is null and the result is false. A null pin throws
     * NullPointerException.
     */
    public boolean verifyPIN(Context context, String pin) {

        String storedPIN = getSecuredPIN(context);
        if (pin.equals(storedPIN)) {
            return true;
        } else {
            return false;
        }

    }


    /**
     * Encrypts with the public half of the alias pair. It cuts data into blocks, runs each block
     * through its own doFinal and concatenates the outputs. Returns null when the alias is absent
     * or any step throws, including for a null data array. An empty array gives zero blocks and so
     * an empty result.
     */
    public byte[] encrypt(Context context, byte[] data) {

        String keystoreAlias = context.getResources().getString(R.string.alias);
        // decrypt chooses its mode by the same API-level test, so both sides agree on the device
        // they run on.
        String RSA_MODE = (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ? "RSA/ECB/PKCS1Padding" : "RSA/ECB/OAEPWithSHA-256AndMGF1Padding";
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            if (!keyStore.containsAlias(keystoreAlias)) {
                return null;
            }

            EzTokenApplication.logDebug("==>> saving " + data.length + " bytes");

            KeyStore.PrivateKeyEntry key = (KeyStore.PrivateKeyEntry) keyStore.getEntry(keystoreAlias, null);
            PublicKey publicKey = null;
            // Only on API level M exactly is the certificate's public key rebuilt from its X.509
            // encoding through a KeyFactory of the same algorithm. Other levels use the
            // certificate key as it is.
            if (Build.VERSION.SDK_INT != Build.VERSION_CODES.M)
                publicKey = key.getCertificate().getPublicKey();
            else {
                publicKey = key.getCertificate().getPublicKey();
                KeyFactory keyFactory = KeyFactory.getInstance(publicKey.getAlgorithm());
                X509EncodedKeySpec keySpec = new X509EncodedKeySpec(publicKey.getEncoded());
                publicKey = keyFactory.generatePublic(keySpec);
            }

            Cipher inputCipher = null;

            // Below M the cipher is taken explicitly from the AndroidOpenSSL provider. From M the
            // default provider lookup is used.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                inputCipher = Cipher.getInstance(RSA_MODE, "AndroidOpenSSL");
            } else {
                inputCipher = Cipher.getInstance(RSA_MODE);
            }

            boolean isOaepEnabled = false;

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                inputCipher.init(Cipher.ENCRYPT_MODE, publicKey);
            } else {
                // The OAEP parameters are given explicitly: SHA-256 for the main digest and SHA-1
                // for MGF1. If init rejects them, the cipher is initialized with the mode's
                // defaults and isOaepEnabled stays false, which changes the block size computed
                // below.
                try {
                    inputCipher.init(Cipher.ENCRYPT_MODE, publicKey,
                            new OAEPParameterSpec("SHA-256", "MGF1", new MGF1ParameterSpec("SHA-1"), PSource.PSpecified.DEFAULT));
                    isOaepEnabled = true;
                } catch (Exception ex) {
                    inputCipher.init(Cipher.ENCRYPT_MODE, publicKey);
                    isOaepEnabled = false;
                }
            }


            // Example with a 2048-bit key and a reported block size of 0: getOutputSize(1) returns
            // 256, a multiple of 8, so ciphBlkSize is 256. With OAEP on, 256 - 66 leaves 190
            // plaintext bytes per block, which equals the OAEP SHA-256 limit of 256 - 2*32 - 2.
            int ciphBlkSize = inputCipher.getBlockSize();
            if (ciphBlkSize == 0) {
                if (inputCipher.getOutputSize(1) %8 == 0) {
                    ciphBlkSize = inputCipher.getOutputSize(1);
                } else
                    ciphBlkSize = inputCipher.getOutputSize(1) + (isOaepEnabled ? 0 : 11);
            }
            if (ciphBlkSize > 0) {
                ciphBlkSize = isOaepEnabled ? (ciphBlkSize - 66) : ciphBlkSize;
            }
            byte[] cipherBuffer = new byte[inputCipher.getOutputSize(data.length)];
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            // Ceiling division: 400 bytes at 190 bytes per block gives 2 full blocks plus 1 for
            // the 20-byte remainder, so 3 blocks.
            int noOfBlocks = (data.length / ciphBlkSize ) + ((data.length % ciphBlkSize > 0) ? 1 : 0);
            int idx = 0, ptr = 0;

            for (int i = 0; i < noOfBlocks; i++) {
                // The last block takes only the bytes that are left, for example 20 in the
                // 400-byte case.
                int len = (((data.length - ptr) < ciphBlkSize)) ? (data.length - ptr) : ciphBlkSize;
                int outputOffset = inputCipher.update(data, ptr, len, cipherBuffer, idx);
                inputCipher.doFinal(cipherBuffer, outputOffset);
                ptr += ciphBlkSize;
                // The whole cipherBuffer, sized by getOutputSize(data.length), is appended after
                // each block.
                outStream.write(cipherBuffer);
            }
            EzTokenApplication.logDebug(">> saving success.. " + outStream.toByteArray().length);
            return outStream.toByteArray();

        } catch (Exception e) {
            EzTokenApplication.logDebug(">> saving failed.. " + e.getMessage());
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Decrypts with the private half of the alias pair chunk by chunk and concatenates the
     * plaintexts. Any failure is logged and returns null. That includes a missing alias, where
     * getEntry gives null and the later getPrivateKey call throws.
     */
    public byte[] decrypt(Context context, byte[] encrypted) {

        try {
            String keystoreAlias = context.getString(R.string.alias);
            String RSA_MODE = (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ? "RSA/ECB/PKCS1Padding" : "RSA/ECB/OAEPWithSHA-256AndMGF1Padding";
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            KeyStore.PrivateKeyEntry key = (KeyStore.PrivateKeyEntry) keyStore.getEntry(keystoreAlias, null);

            Cipher inputCipher = null;
            boolean isInitialized = false;
            boolean isOaepEnabled = false;

            // First try the AndroidOpenSSL provider, then fall back to the default provider
            try {
                inputCipher = Cipher.getInstance(RSA_MODE, "AndroidOpenSSL");
                // This init passes no OAEP parameters, and isOaepEnabled stays false even in OAEP
                // mode, which the chunk-size formula below then sees.
                inputCipher.init(Cipher.DECRYPT_MODE, key.getPrivateKey());
                isInitialized = true;
            } catch (Exception ex) {
                EzTokenApplication.logDebug(">>super exception 1 " + ex.getMessage());
                isInitialized = false;
            }

            // Reached only when the AndroidOpenSSL attempt failed.
            if (!isInitialized) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    inputCipher = Cipher.getInstance(RSA_MODE);
                    inputCipher.init(Cipher.DECRYPT_MODE, key.getPrivateKey());
                    isOaepEnabled = false;
                } else {
                    inputCipher = Cipher.getInstance(RSA_MODE);
                    // The same explicit OAEP parameters as in encrypt are tried first. If they are
                    // rejected, plain init is done on a fresh cipher instance.
                    try {
                        inputCipher.init(Cipher.DECRYPT_MODE, key.getPrivateKey(), new OAEPParameterSpec("SHA-256", "MGF1", new MGF1ParameterSpec("SHA-1"), PSource.PSpecified.DEFAULT));
                        EzTokenApplication.logDebug(">> reading init with oaep");
                        isOaepEnabled = true;
                    } catch (Exception ex) {
                        inputCipher = Cipher.getInstance(RSA_MODE);
                        inputCipher.init(Cipher.DECRYPT_MODE, key.getPrivateKey());
                        EzTokenApplication.logDebug(">> reading init without oaep");
                        isOaepEnabled = false;
                    }
                }
            }


            // The chunk size follows encrypt's block-size rule without the 66-byte OAEP reduction.
            // It is the reported block size if positive, or else getOutputSize(1), plus 11 when
            // that value is not a multiple of 8 and OAEP is off.
            int chunkSize = (inputCipher.getBlockSize() > 0) ? inputCipher.getBlockSize() : (inputCipher.getOutputSize(1) % 8 == 0) ? inputCipher.getOutputSize(1) : inputCipher.getOutputSize(1) + (isOaepEnabled ? 0 : 11);
            EzTokenApplication.logDebug(">> chunkSize " + chunkSize);
            int totalLen = encrypted.length;
            // Integer division: 512 bytes with chunkSize 256 gives 2 chunks. Trailing bytes short
            // of a full chunk are never read.
            int index = 0, noOfChunks = totalLen / chunkSize;
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            for (int i = 0; i < noOfChunks; i++) {
                byte[] buffer = new byte[chunkSize];
                System.arraycopy(encrypted, index, buffer, 0, chunkSize);
                // doFinal resets the cipher to its initialized state, so each chunk is decrypted
                // on its own with the same key.
                byte[] plain = inputCipher.doFinal(buffer);
                if (plain != null)
                    outputStream.write(plain);
                index += chunkSize;
            }
            EzTokenApplication.logDebug(">> decrypted [" + outputStream.toByteArray().length + " bytes]");
            return outputStream.toByteArray();

        } catch (Exception e) {
            EzTokenApplication.logDebug(">>super exception 2 " + e.getMessage());
            EzTokenApplication.logException(e);
            return null;
        }

    }


    /**
     * Lazy holder: the enum, and with it the instance, is created on the first getInstance call.
     */
    private static class KeystoreVaultHolder {
        private enum KeystoreVaultEnum {
            INSTANCE;

            private final BiometricHelper instance;

            KeystoreVaultEnum() {
                instance = new BiometricHelper();
            }
        }
    }


}
