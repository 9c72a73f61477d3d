/*
 * Copies each account from the old AccountStore into the TokenStore format. Only if every account
 * succeeds does it then move the app PIN, wipe the old keystore, delete the old accounts file and
 * migrate app settings. For each account it decrypts the stored device bytes with an RSA key from
 * the AndroidKeyStore and restores a Device from them using either a hash of android_id or the
 * decrypted PIN data. It then persists that Device under a hashed id built from Build fields and
 * the serial, and saves the string TokenUtil builds from it. The static context is set inside
 * upgradeAccounts and read by the helpers, so they work only after that assignment.
 */
package com.telrinia.sdk.eztoken;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;

import com.telrinia.android.eztoken.EzTokenApplication;
import com.telrinia.android.eztoken.R;
import com.telrinia.android.eztoken.appdata.AccountStore;
import com.telrinia.android.eztoken.appdata.AppSettings;
import com.telrinia.android.eztoken.appdata.EzAccount2;
import com.telrinia.android.eztoken.session.AppPreferences;
import com.telrinia.android.eztoken.session.TokenStore;
import com.telrinia.android.eztoken.sdk.BiometricHelper;
import com.telrinia.android.eztoken.sdk.TokenUtil;
import com.sdk.mobilesofttoken.client.stmAuthSDK.Device;
import com.sdk.mobilesofttoken.client.stmAuthSDK.util.ByteEncoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPrivateKey;
import java.util.ArrayList;
import java.util.TreeSet;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

public class AccountMigrator {

    /**
     * Set by upgradeAccounts before the account loop; the helpers read it here instead of taking
     * it as a parameter.
     */
    private static Context context;

    /**
     * Returns true when every account not already in the TokenStore was migrated and the follow-up
     * steps ran, and also when there are no accounts. The first failing account ends the loop and
     * returns false, and accounts saved before it stay saved.
     */
    public static boolean upgradeAccounts(Context ctx){
        EzTokenApplication.logDebug(">> upgradeAccounts enters... ");
        boolean success = true;

        AppSettings appSettings = AppSettings.getInstance(ctx);
        appSettings.loadSettings();

        int lastDigit = -1;
        String existingVersion = appSettings.getAppVersion();

        EzTokenApplication.logDebug(">> upgradeAccounts got existing version  ["+existingVersion+"]");

        // The version is split on literal dots, so "1.1.86" gives 86 as lastDigit. With only two
        // parts, as in "1.1", ver[2] throws, lastDigit stays -1, and the check below still treats
        // the version as at or below 86.
        String[] ver = existingVersion.split("\\.");
        try{
            lastDigit = Integer.parseInt(ver[2]);
        }
        catch(Exception ex){
            EzTokenApplication.logDebug(">> Exception getting last digit "+ex.getMessage());
            EzTokenApplication.logException(ex);
        }

        String packageName = ctx.getApplicationInfo().packageName;

        EzTokenApplication.logDebug(">> upgradeAccounts got package name  ["+packageName+"]");


        if((packageName.equals("com.telrinia.android.eztoken"))
                && (ver[0].equals("1")) && (ver[1].equals("1")) && lastDigit <= 86){


            EzTokenApplication.logDebug(">> found pre 86 build... ");

            // Records in the pre86 preferences that this install came from such a build and
            // whether a biometric hash existed; apply writes both asynchronously.
            SharedPreferences prefs = ctx.getSharedPreferences("pre86", Context.MODE_PRIVATE);
            prefs.edit().putBoolean("isPre86", true).apply();


            boolean bioExists = false;

            // Only a non-null, non-empty hash counts as existing.
            if((appSettings.getUserBioHash() != null) &&
                    (!appSettings.getUserBioHash().equals(""))) {
                bioExists = true;
            }

            prefs.edit().putBoolean("userBioExists", bioExists).apply();
        }




        // Assigned only here, after the pre-86 block, which uses ctx directly; every helper called
        // below depends on this assignment.
        context = ctx;

        // Iteration follows the TreeSet's own ordering of EzAccount2.
        TreeSet<EzAccount2> accounts = AccountStore.getInstance(context).getAccounts();
        AccountMigrator accountMigrator = new AccountMigrator();

        for(EzAccount2 acc : accounts){

            EzTokenApplication.logDebug(">> upgrading token with sn "+acc.getAccountSN());

            EzAccount ezAccount = null;

            //  already exists?
            if(TokenStore.getInstance(context).findEzAccountMatching(acc.getUID(),
                    acc.getServiceGID(), acc.getAccountSN()) != null){
                EzTokenApplication.logDebug(">> token data already exists for token with sn "+acc.getAccountSN()+", so skipping...");
                continue;
            }


            ezAccount = new EzAccount(acc.getAccountSN());
            ezAccount.setUID(acc.getUID());
            ezAccount.setGatewayURL(acc.getGatewayURL() == null ? "https://demo.gateway.example" : acc.getGatewayURL());

            // Migrated tokens start with access control type -1 and are not OATH tokens.
            ezAccount.setAccessControlType(-1);
            ezAccount.setIsOATHToken(false);
            ezAccount.setIsOfflineToken(acc.isOfflineActivated());
            ezAccount.setServiceGID(acc.getServiceGID());
            ezAccount.setServiceName(acc.getServiceName());
            ezAccount.setSuiteString(acc.getSuiteString());
            ezAccount.setTimeCreated(acc.getTimeAdded());
            ezAccount.setTokenBioHash(acc.getTokenBioHash());

            //  now to resurrect from the device

            Device device = new Device();
            String suiteString = acc.getSuiteString();

            byte[] encBytes = acc.getAccountDevice();
            // decryptAccountDevice returns null on any failure, and then the raw stored bytes are
            // used as they are.
            byte[] decBytes = accountMigrator.decryptAccountDevice(encBytes);

            if(decBytes != null){
                EzTokenApplication.logDebug(">> migrator decryptAccountDevice returned decBytes of len "+decBytes.length);
            }

            boolean resurrected = false;

            try {
                // A result of 0 counts as success. The android_id hash is tried first, then the PIN
                // data, which may be null.
                int resurrectResult = device.resurrect(decBytes != null ? decBytes : encBytes, accountMigrator.getDuid(), suiteString);
                if(resurrectResult != 0){
                    EzTokenApplication.logDebug(">> resurrect with getDuid failed, trying with getpd...");
                    resurrectResult = device.resurrect(decBytes != null ? decBytes : encBytes, accountMigrator.getPinData(), suiteString);
                }

                if(resurrectResult == 0){
                    EzTokenApplication.logDebug(">> device resurrect 1 ok");
                    resurrected = true;
                }
                else{
                    EzTokenApplication.logDebug(">> device resurrect 1 fail");
                }
            }
            catch(Exception ex){
                EzTokenApplication.logDebug(">> migrator failed resurrect with "+ex.getMessage());
            }


            EzTokenApplication.logDebug(">> migrator resurrected = "+resurrected);

            String encTokenAccount = null;

            try {

                // The second pass always uses the raw bytes. This covers data that
                // decryptAccountDevice decrypted into something resurrect rejects.
                if (!resurrected) {
                    int resurrectResult = device.resurrect(encBytes, accountMigrator.getDuid(), suiteString);
                    if (resurrectResult != 0) {
                        resurrectResult = device.resurrect(encBytes, accountMigrator.getPinData(), suiteString);
                    }
                    if (resurrectResult == 0) {
                        EzTokenApplication.logDebug(">> device resurrect 2 ok");
                        resurrected = true;
                    } else {
                        EzTokenApplication.logDebug(">> device resurrect 2 fail");
                    }
                }

                if(resurrected) {
                    EzTokenApplication.logDebug(">> device resurrect final ok");
                    // The Device reset is found by reflection as a declared method named a that
                    // takes no arguments and returns void. The first such method is invoked, and
                    // if none exists the device is persisted without a reset.
                    Method[] methods = Device.class.getDeclaredMethods();
                    Method reset = null;

                    boolean resetInvoked = false;
                    for (Method m : methods) {
                        if (m.getName().equals("a") && m.getParameterTypes().length == 0 && "void".equals(m.getReturnType().getName())) {
                            reset = m;
                            EzTokenApplication.logDebug(">> invoking reset...");
                            reset.invoke(device);
                            EzTokenApplication.logDebug(">> invoked reset...");
                            resetInvoked = true;
                            break;
                        }
                    }

                    EzTokenApplication.logDebug(">> device reset ok ? "+resetInvoked);



                    // Persisting uses the SHA-256 form of the Build-and-serial id, whereas
                    // restoring used the android_id hash or the PIN data.
                    byte[] tokenDevice = device.persist(accountMigrator.getDuid(true));
                    EzTokenApplication.logDebug(">> device persist ok");



                    ezAccount.setAccountTokenDevice(tokenDevice);

                    /*  TokenUtil works on the SDK's current EzAccount, so it is set
                     *  for each account being migrated.
                     */
                    EzTokenSDK.setEzAccount(ezAccount);


                    encTokenAccount = TokenUtil.getInstance(context).getEzTokenAccount(acc.getAccountSN(), context.getString(R.string.sdkKeystoreAlias));

                    EzTokenApplication.logDebug(">> migrator getActivatedEzAccount returned " + encTokenAccount.length() + "[" + encTokenAccount.substring(0, 30) + "...]");
                }
                else {
                    EzTokenApplication.logDebug(">> device resurrect final fail");
                    success = false;
                    // Ending the loop here leaves later accounts unmigrated with success false, so
                    // none of the PIN, keystore, file or settings steps below run.
                    break;
                }

            }
            catch(Exception ex){
                EzTokenApplication.logDebug(">> Exception resurrecting/persisting device object "+ex.getMessage());
                EzTokenApplication.logException(ex);
                success = false;
                break;
            }

            if (encTokenAccount != null) {

                // The new key is one more than the number of entries currently in the tokenData
                // preferences, for example 3 when two are stored, and it is recounted for each
                // account.
                int numAccounts = ctx.getSharedPreferences("tokenData", Context.MODE_PRIVATE).getAll().size();
                int tokenKey = numAccounts + 1;

                String migratorTokenKey =
                        TokenStore.getInstance(context).saveEzAccount(
                                tokenKey,
                                acc.getUID(),
                                acc.getServiceGID(),
                                acc.getServiceName(),
                                acc.getAccountSN(),
                                encTokenAccount,
                                2);

                EzTokenApplication.logDebug(">> migrator returned tokenKey [" + migratorTokenKey + "]");
                EzTokenApplication.logDebug(">> Token [" + ezAccount.getAccountSerialNumber() + "] migrated");
            } else {
                EzTokenApplication.logDebug(">> EzAccount upgrade failed. Failed to encrypt ezAccount with sn " + ezAccount.getAccountSerialNumber());
                success = false;
                break;
            }
        }

        // Also runs when there were no accounts, since success starts as true.
        if(success){

            // additional migrations

            if(AppSettings.getInstance(context).isPinEnabled()){
                // retrieve old app pin
                String oldAppPinHash =  accountMigrator.getPinData();

                // getPinData decrypts with the old keystore alias, so it and the account loop's
                // decryptAccountDevice must run before wipeKeystore.
                EzTokenApplication.logDebug(new StringBuilder().append(">> retrieved old App PIN [").append(oldAppPinHash == null ? "null" : "****").append("]").toString());

                // PIN data without the current android_id hash (the id changed) has no PIN part to
                // take, so it is handled as no old PIN.
                if(oldAppPinHash != null && oldAppPinHash.indexOf(accountMigrator.getDuid()) >= 0){
                    EzTokenApplication.logDebug(">> old App PIN not null");
                    // The new PIN is the part of the old PIN data before the android_id hash. For
                    // example, "abc" followed by the hash gives "abc".
                    String newApCachePIN = oldAppPinHash.substring(0, oldAppPinHash.indexOf(accountMigrator.getDuid()));

                    // Logged before the wipe, so it shows the old alias as found.
                    EzTokenApplication.logDebug(">> old app keystore wiped ? "+BiometricHelper.getInstance(context).wasKeystoreWiped(context.getString(R.string.alias)));


                    // The wipe runs before saveSecuredPIN, and the PIN bytes use the platform
                    // default charset.
                    BiometricHelper.getInstance(context).wipeKeystore(context);
                    BiometricHelper.getInstance(context).saveSecuredPIN(context, newApCachePIN.getBytes());
                    EzTokenApplication.logDebug(">> old App PIN secured");
                }

                // now to secure the accounts
                boolean tokensSecured = TokenStore.getInstance(context).secureAllAccounts(
                        null,
                        BiometricHelper.getInstance(context).getSecuredPIN(context),
                        context.getString(R.string.sdkKeystoreAlias));

                EzTokenApplication.logDebug(">> token(s) secured with pin ? "+tokensSecured);
            }
            else{
                EzTokenApplication.logDebug(">> old app keystore wiped ? "+BiometricHelper.getInstance(context).wasKeystoreWiped(context.getString(R.string.alias)));


                // Without a PIN, the old keystore is wiped, no PIN is saved and the accounts are
                // not re-secured.
                BiometricHelper.getInstance(context).wipeKeystore(context);
            }


            // The old accounts file is removed only on full success, so a failed run keeps the
            // source data for a retry.
            accountMigrator.deleteOldAppAccountsFile();


            /*  The migration succeeded, so migrate the app settings too.
             */
            migrateAppDataSettings();
        }

        return success;
    }


    /**
     * Returns the ByteEncoder form of the SHA-256 of android_id, or of a fixed placeholder when
     * the id is null or empty. Returns null if SHA-256 is unavailable.
     */
    private String getDuid() {


        String uid = Settings.Secure.getString(context.getContentResolver(), "android_id");

        if(uid == null || uid.length() == 0) {
            uid = "default:android:emulator:id";
        }

        return makeHash(uid.getBytes());
    }

    /**
     * Reads the Base64 storageLocker value from the appSettings preferences, RSA-decrypts it with
     * the private key under R.string.alias and returns the text as UTF-8. Returns null when the
     * value is absent or on any failure, including a missing key entry.
     */
    private String getPinData() {

        String encPinData = context.getSharedPreferences("appSettings", Context.MODE_PRIVATE).getString("storageLocker",null);

        if (encPinData != null) {

            EzTokenApplication.logDebug(">> retrieval success from storageLocker");

            try {
                /* Retrieve the AndroidKeyStore from the device */
                KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
                ks.load(null);

                /* Decode the base64 encoded encrypted PIN data string */
                byte[] encryptedData = Base64.decode(encPinData, android.util.Base64.DEFAULT);

                /* Retrieve the private key entry from the keystore */
                KeyStore.PrivateKeyEntry pke =
                        (KeyStore.PrivateKeyEntry) ks.getEntry(context.getResources().getString(R.string.alias), null);

                /* Initialise the cipher instance for RSA/ECB/PKCS1Padding decryption */
                Cipher output;
                try {
                    // The AndroidOpenSSL provider is tried first; if getting or initialising it
                    // fails, the default provider is used with the same transformation.
                    output = Cipher.getInstance("RSA/ECB/PKCS1Padding", "AndroidOpenSSL");
                    output.init(Cipher.DECRYPT_MODE, (RSAPrivateKey)pke.getPrivateKey());
                } catch (Exception l_ex) {
                    output = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                    output.init(Cipher.DECRYPT_MODE, pke.getPrivateKey());
                }

                CipherInputStream cipherInputStream = new CipherInputStream(
                        new ByteArrayInputStream(encryptedData), output);
                ArrayList<Byte> values = new ArrayList<Byte>();
                int nextByte;
                // CipherInputStream runs the cipher over the whole input, and read returns -1 at
                // the end. Bytes are gathered one at a time because the plaintext length is not
                // known beforehand.
                while ((nextByte = cipherInputStream.read()) != -1) {
                    values.add((byte)nextByte);
                }

                /* Convert the retreived values from the buffer into a byte array */
                byte[] bytes = new byte[values.size()];
                for(int i = 0; i < bytes.length; i++) {
                    bytes[i] = values.get(i).byteValue();
                }
                EzTokenApplication.logDebug("returning pd...");
                return new String(bytes, "UTF-8");

            } catch (Exception ex) {
                EzTokenApplication.logDebug(">> Exception getting PD "+ex.getMessage());
                EzTokenApplication.logException(ex);
                return null;
            }


        }
        else{
            EzTokenApplication.logDebug(">> Exception getting PD, returning null");
        }

        return null;
    }

    /**
     * Returns the ByteEncoder text of the SHA-256 digest of data, or null when SHA-256 is
     * unavailable.
     */
    private String makeHash(byte[] data){

        MessageDigest sha;
        try {
            sha = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException ex) {
            sha = null;
        }

        String digest = null;
        if(sha != null) {
            sha.reset();
            digest = new String(ByteEncoder.encode(sha.digest(data)));
        }

        return digest;

    }

    /**
     * Decrypts encBytes block by block with the private key under R.string.alias and joins the
     * plaintexts; any exception yields null.
     */
    private byte[] decryptAccountDevice(byte[] encBytes) {
        byte[] decBytes = null;

        try {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);

            KeyStore.PrivateKeyEntry pke = (KeyStore.PrivateKeyEntry) ks.getEntry(context.getString(R.string.alias), null);
            Cipher output = null;
            try {
                output = Cipher.getInstance("RSA/ECB/PKCS1Padding", "AndroidOpenSSL");
                output.init(Cipher.DECRYPT_MODE, pke.getPrivateKey());
            } catch (Exception l_ex) {
                EzTokenApplication.logDebug(">>super exception 1 "+l_ex.getMessage());
                output = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                output.init(Cipher.DECRYPT_MODE, pke.getPrivateKey());
            }

            byte[] encBlock = null;

            int size = 0;

            // Works out the ciphertext block length. If the provider reports an output size of
            // 256, 256 % 8 is 0 and 256 is used. If it reports 245, 245 % 8 is 5, so the 11 bytes
            // of PKCS#1 v1.5 padding are added to reach 256.
            if (output.getBlockSize() > 0) {
                size = output.getBlockSize();
            } else if (output.getOutputSize(1) % 8 == 0) {
                size = output.getOutputSize(1);
            } else {
                size = output.getOutputSize(1) + 11;
            }

            // Only whole blocks are decrypted, so 520 bytes with a size of 256 give two blocks and
            // the last 8 bytes are not read. Input shorter than one block gives an empty array
            // rather than null, and the caller then uses it in place of the raw bytes.
            int blocks = encBytes.length / size;
            int offset = 0;
            ByteArrayOutputStream os = new ByteArrayOutputStream();

            // offset advances by size in the loop update, while i counts blocks at the end of the
            // body.
            for(int i = 0; i < blocks; offset += size) {
                encBlock = new byte[size];
                System.arraycopy(encBytes, offset, encBlock, 0, size);
                // Each block gets its own doFinal call, which also resets the cipher for the next
                // block.
                byte[] block = output.doFinal(encBlock);
                if(block != null) {
                    os.write(block);
                }

                ++i;
            }

            EzTokenApplication.logDebug(">> migrator decryptAccountDevice success...");
            decBytes = os.toByteArray();

        } catch (Exception ex) {
            EzTokenApplication.logDebug(">>super exception 2 "+ex.getMessage());
            decBytes = null;
        }

        return decBytes;
    }

    /**
     * Builds the device id from a digit string derived from Build field lengths and the serial,
     * combined into a UUID and optionally SHA-256 hashed. Returns null while context is unset.
     */
    private String getDuid(boolean isPersist) {
        if(this.context == null) {
            return null;
        } else {
            // Each of the seven Build fields adds one digit after "35", namely its length mod 10;
            // a BOARD of 12 chars adds 2, so the string always has 9 digits.
            String duid = "35" + Build.BOARD.length() % 10 + Build.BRAND.length() % 10 + Build.CPU_ABI.length() % 10 + Build.DEVICE.length() % 10 + Build.MANUFACTURER.length() % 10 + Build.MODEL.length() % 10 + Build.PRODUCT.length() % 10;
            String serial = "serial";
            boolean force = false;

            try {
                // SERIAL is read by reflection, and a value other than unknown is stored in the
                // local preferences as data0.
                serial = Build.class.getField("SERIAL").get(null).toString();
                if(!serial.equals("unknown")) {
                    this.context.getSharedPreferences("local", Context.MODE_PRIVATE).edit().putString("data0", serial).apply();
                } else {
                    EzTokenSDK.log("Build.SERIAL returned unknown, trying Build.getSerial()", 2);
                    // On API 26 and above, Build.getSerial is tried, and it throws without the
                    // phone-state permission, which sends control to the force path. Below 26, the
                    // serial stays unknown and is hashed as it is.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        serial = Build.getSerial();
                        EzTokenSDK.log("Got serial with Build.getSerial() as [" + serial + "]..", 2);
                        this.context.getSharedPreferences("local", Context.MODE_PRIVATE).edit().putString("data0", serial).apply();
                    }
                }

                // The UUID's two halves are the int hashCodes of the digit string and of the
                // serial, sign-extended to long.
                duid = (new UUID((long)duid.hashCode(), (long)serial.hashCode())).toString();
            } catch (Exception ex) {
                EzTokenSDK.log("Exception getting Build.SERIAL " + ex.getMessage(), 2);
                force = true;
            }

            // After an exception, the id is rebuilt from a second getSerial attempt, or from the
            // literal "serial" when that attempt fails or the API is below 26.
            if(force) {
                serial = "serial";
                try {
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        serial = Build.getSerial();
                        this.context.getSharedPreferences("local", Context.MODE_PRIVATE).edit().putString("data0", serial).apply();
                    }
                } catch (Exception ex) {
                    EzTokenSDK.log("Exception with Build.getSerial() " + ex.getMessage(), 2);
                    serial = "serial";
                }

                duid = (new UUID((long)duid.hashCode(), (long)serial.hashCode())).toString();
            }

            if(isPersist) {
                MessageDigest sha = null;

                try {
                    sha = MessageDigest.getInstance("SHA-256");
                } catch (NoSuchAlgorithmException ex) {
                    EzTokenSDK.log("getDuid:: exception " + ex.getMessage(), 2);
                    ex.printStackTrace();
                }

                sha.reset();
                // This hashed form is what upgradeAccounts passes to Device.persist.
                duid = new String(ByteEncoder.encode(sha.digest(duid.getBytes())));
            }

            EzTokenSDK.log("uid generated", 2);
            return duid;
        }
    }

    private static void migrateAppDataSettings(){
        AppSettings appSettings = AppSettings.getInstance(context);
        // Copies the old settings map into AppPreferences; the result is only logged.
        boolean migrated =
            AppPreferences.getInstance(context).loadFromMap(appSettings.getSettingsMap());

        EzTokenApplication.logDebug(">> old app settings migrated ? "+migrated);

    }



    private static void deleteOldAppAccountsFile(){
        // deleteFile removes the app-private file accts and returns false when that file does not
        // exist.
        boolean deleted = context.deleteFile("accts");
        EzTokenApplication.logDebug(">> accts file deleted ? "+deleted);


    }
}
