/*
 * Keeps one process-wide set of app preferences in fields, covering activation, lock, tilt, PIN,
 * biometric, gateway and push values. It mirrors them into a string TreeMap and persists that map
 * by Java-serializing it and RSA-encrypting it with the key pair named by R.string.alias in the
 * Android key store, writing the result to the private file "appData". getInstance creates the
 * singleton and writes defaults only when neither that file nor the "appData" string in the
 * "appName" shared preferences exists. loadSettings reads the file, or else reads the Base64
 * preference string once and deletes it, then copies the map back into the fields. setGatewayURL
 * changes a field and then saves the whole map again.
 */
package com.telrinia.android.eztoken.appdata;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Base64;

import com.telrinia.android.eztoken.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.TreeMap;

import javax.crypto.Cipher;

/*
    Class is responsible for maintaining application settings
    Maintains a TreeMap and this is where all settings are saved
 */

public class AppSettings {
    //fields
    private static AppSettings instance;

    /**
     * Assigned only by getInstance, and needed by every save, load and key-alias lookup.
     */
    private Context context = null;

    private boolean appActivated;
    private boolean appLocked;
    private boolean pinEnabled;
    private boolean bioAuthEnabled;
    private boolean tiltEnabled;
    private String userBioId;
    private int tiltAttempts;
    private int maxTiltAttempts;
    private String pushId;
    private String appVersion;
    private int tiltAngle;
    private long lockTime;
    /**
     * Default of 1000 × 60 × 5 = 300000 ms. resetDefaults does not touch it, so it keeps this
     * value until loadSettings reads a stored one.
     */
    private long lockDuration = 1000 * 60 * 5; //5 minutes
    private String gatewayURL;
    private String parseAppId;
    private String parseClient;
    private boolean fingerScannerEnabled;
    private boolean hasFingerScanner;
    private boolean tiltSetBefore;
    private String userBioHash;

    /**
     * Static, so it is shared across instances. saveSettings fills it, loadSettings replaces it,
     * and getSettingsMap exposes it. Keys written in saveSettings must match those read in
     * loadSettings character for character, including " appLockedKey" as written.
     */
    private static TreeMap<String, String> settingsMap;    //that has all the preferences and settings

    private AppSettings(){  }

    //returns the singleton instance
    public static synchronized AppSettings getInstance(Context context){

        // Only the first caller's Context is kept; later calls ignore their argument.
        if(instance==null){
            instance = new AppSettings();
            instance.context = context;

            try {
                // Opening and closing the file only probes that it exists. Nothing is read here,
                // so the fields keep Java defaults until loadSettings is called.
                FileInputStream fileIn = context.openFileInput("appData");  //if file exists, then the .close() method will succeed and the method will return instance
                fileIn.close();


            } catch (IOException e) {
                e.printStackTrace();

                // Reached only when the file cannot be opened. Defaults are written only if the
                // preference string is also empty; otherwise nothing is reset and the stored
                // string is left for loadSettings to pick up.
                SharedPreferences settings = context.getSharedPreferences("appName", Context.MODE_PRIVATE); //now, get appData from sharedPrefs
                String liteData = settings.getString("appData", "");
                if(liteData.equals("") || (liteData.length()==0)) {  //no litedata. reset and return instance

                    // resetDefaults ends in saveSettings, which uses context, so context must be
                    // assigned before this call.
                    instance.resetDefaults();   //reset all values to default values
                }
            }


        }

        return instance;
    }

    public String getGatewayURL(){
        return gatewayURL;
    }

    public String getAppVersion() {return appVersion;}

    /**
     * Returns false when the key alias is missing, encryption fails or the file write fails, but
     * the field keeps the new URL either way.
     */
    public boolean setGatewayURL(String newURL){
        gatewayURL = newURL;

        return saveSettings();
    }

    public String getUserBioHash() {return userBioHash; }

    public boolean isPinEnabled() {
        return pinEnabled;
    }

    /**
     * userBioId, userBioHash and lockDuration are left as they are. Nulling settingsMap makes
     * saveSettings build a fresh map.
     */
    private void resetDefaults(){               //set default settings.
        appActivated = false;
        appLocked = false;
        tiltEnabled = false;
        tiltAttempts = 0;
        maxTiltAttempts = 5;
        pushId = "";
        gatewayURL = "https://demo.gateway.example";
        settingsMap = null;
        tiltAngle = 0;
        parseAppId = null;
        parseClient = null;
        lockTime = -1;
        hasFingerScanner=false;
        fingerScannerEnabled=false;
        tiltSetBefore=false;
        bioAuthEnabled=false;
        pinEnabled=false;
        appVersion="1.2.1";

        saveSettings(); //set to defaults and save all values
    }

    /**
     * Puts every field under its fixed key, stores null strings as null values, then serializes
     * the whole map, encrypts it and overwrites the file. Returns false on an I/O or encryption
     * failure.
     */
    private boolean saveSettings(){
        if(settingsMap==null)
            settingsMap = new TreeMap<>();

        settingsMap.put("pushIDKey", pushId);
        settingsMap.put("appActivatedKey", String.valueOf(appActivated));
        settingsMap.put(" appLockedKey", String.valueOf(appLocked));
        settingsMap.put("tiltEnabledKey", String.valueOf(tiltEnabled));
        settingsMap.put("tiltAttemptsKey", String.valueOf(tiltAttempts));
        settingsMap.put("maxTiltAttemptsKey",String.valueOf(maxTiltAttempts));
        settingsMap.put("tiltAngleKey", String.valueOf(tiltAngle));
        settingsMap.put("gatewayURLKey", gatewayURL);
        settingsMap.put("parseAppIdKey", parseAppId);
        settingsMap.put("parseClientKey", parseClient);
        settingsMap.put("lockTimeKey", String.valueOf(lockTime));
        settingsMap.put("lockDurationKey", String.valueOf(lockDuration));
        settingsMap.put("fingerScannerEnabledKey", String.valueOf(fingerScannerEnabled));
        settingsMap.put("hasFingerScannerKey", String.valueOf(hasFingerScanner));
        settingsMap.put("appVersionKey",appVersion);
        settingsMap.put("bioAuthEnabledKey",String.valueOf(bioAuthEnabled));
        settingsMap.put("userBioIdKey", userBioId);
        settingsMap.put("tiltSetBeforeKey", String.valueOf(tiltSetBefore));
        settingsMap.put("userBioHashKey", userBioHash);
        settingsMap.put("pinEnabledKey",String.valueOf(pinEnabled));

        try
        {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();    //setup streams for serialization

            ObjectOutputStream out = new ObjectOutputStream(bos);
            out.writeObject(settingsMap);           //write the map as a serialized object to a byte array
            out.flush();

            // This is null when the key alias is absent or encryption throws. The file then keeps
            // what it held and the method returns false.
            byte[] treeMapByteArray = encryptRsa(bos.toByteArray());
            if(treeMapByteArray==null)
                return false;

            // MODE_PRIVATE replaces the previous contents, and try-with-resources closes the
            // stream even if the write throws.
            try (FileOutputStream fileOut = context.openFileOutput("appData", Context.MODE_PRIVATE)) {
                fileOut.write(treeMapByteArray);
                fileOut.flush();
            }


        } catch (IOException e)
        {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Returns true only when a map was deserialized and every numeric entry parsed. A failure
     * partway leaves earlier fields already overwritten.
     */
    public boolean loadSettings(){
        FileInputStream fileIn = null;
        SharedPreferences settings;
        String settingsStore = null;
        byte[] decryptedBytes = null;
        byte[] fileInByteArray = null;
        boolean usefile = true;
        ByteArrayOutputStream outputStream = null;
        try {
            try {
                fileIn = context.openFileInput("appData");
            }
            catch(IOException e) {
                e.printStackTrace();

                // Fallback path: from here on, a non-null settingsStore marks preference data
                // rather than file data.
                usefile = false;
                settings = context.getSharedPreferences("appName", Context.MODE_PRIVATE); //now, get appData if there is one
                settingsStore = settings.getString("appData", "");
                // With no file and no preference string there is nothing to load. Otherwise the
                // preference entry is removed before it is parsed, so a later call finds neither
                // source unless saveSettings has since written the file.
                if (settingsStore.equals("") || (settingsStore.length() == 0)) { //nothing stored in preferences either
                    return false;
                }

                //data has been loaded from old preference file, so delete presetring and apply
                settings.edit().remove("appData").apply();
            }

            // read file into memory
            byte[] buffer = new byte[512];
            int bytesRead = 0;
            // Collects the whole file in 512-byte chunks, because decryption works on complete
            // blocks.
            if(usefile) {
                outputStream = new ByteArrayOutputStream();
                while ((bytesRead = fileIn.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, bytesRead);
                }
                fileIn.close();
            }

            // outputStream stays null on the preference path, which leaves fileInByteArray null
            // and skips decryption.
            if (outputStream != null) {
                fileInByteArray = outputStream.toByteArray();
            }

            //decrypt bytes
            if ((fileInByteArray != null) && fileInByteArray.length > 0)
                decryptedBytes = decryptRsa(fileInByteArray);

            //nothing loaded from file or preference
            if ((decryptedBytes == null || decryptedBytes.length == 0) && settingsStore == null)
                return false;

            //now, deserialize the tree map
            ByteArrayInputStream bis = null;
            // A preference string takes priority over file bytes.
            if ((settingsStore != null) && (settingsStore.length() > 0)) {
                //something was read from the preference file. use it.
                bis = new ByteArrayInputStream(Base64.decode(settingsStore, Base64.DEFAULT));
            } else
                bis = new ByteArrayInputStream(decryptedBytes);

            // Preference data is plain Base64 of the serialized map, while file data is the
            // decrypted bytes; both are read the same way here.
            ObjectInputStream in = new ObjectInputStream(bis);
            settingsMap = (TreeMap<String, String>) in.readObject();

            // A missing key yields null. Boolean.parseBoolean(null) is false, but Integer.parseInt
            // and Long.parseLong of null throw NumberFormatException, which the catch below turns
            // into false.
            pushId = settingsMap.get("pushIDKey");
            appActivated = Boolean.parseBoolean(settingsMap.get("appActivatedKey"));
            appLocked = Boolean.parseBoolean(settingsMap.get(" appLockedKey"));
            tiltEnabled = Boolean.parseBoolean(settingsMap.get("tiltEnabledKey"));
            tiltAttempts = Integer.parseInt(settingsMap.get("tiltAttemptsKey"));
            maxTiltAttempts = Integer.parseInt(settingsMap.get("maxTiltAttemptsKey"));
            tiltAngle = Integer.parseInt(settingsMap.get("tiltAngleKey"));
            gatewayURL = settingsMap.get("gatewayURLKey");
            parseAppId = settingsMap.get("parseAppIdKey");
            parseClient = settingsMap.get("parseClientKey");
            lockTime = Long.parseLong(settingsMap.get("lockTimeKey"));
            lockDuration = Long.parseLong(settingsMap.get("lockDurationKey"));
            fingerScannerEnabled = Boolean.parseBoolean(settingsMap.get("fingerScannerEnabledKey"));
            hasFingerScanner = Boolean.parseBoolean(settingsMap.get("hasFingerScannerKey"));
            appVersion = settingsMap.get("appVersionKey");
            bioAuthEnabled = Boolean.parseBoolean(settingsMap.get("bioAuthEnabledKey"));
            userBioId = settingsMap.get("userBioIdKey");
            tiltSetBefore = Boolean.parseBoolean(settingsMap.get("tiltSetBeforeKey"));
            userBioHash= settingsMap.get("userBioHashKey");
            pinEnabled = Boolean.parseBoolean(settingsMap.get("pinEnabledKey"));
            // Whatever was stored, after a load gatewayURL is the default and tiltEnabled is
            // false. settingsMap still holds the stored values until the next save.
            gatewayURL = "https://demo.gateway.example"; //override the stored gateway url with the default
            tiltEnabled=false; //disable tilt
        }
        catch(IOException | ClassNotFoundException | NumberFormatException e){
            e.printStackTrace();
            return false;
        }

        return true;
    }

    public TreeMap<String, String> getSettingsMap(){
        return settingsMap;
    }

    /**
     * Encrypts with the public key of the R.string.alias entry. Returns null when the alias is
     * absent or any step throws.
     */
    private byte[] encryptRsa( byte[] bytes ) {
        String alias = context.getResources().getString(R.string.alias);
        try {
            KeyStore keyStore = KeyStore.getInstance( "AndroidKeyStore" );
            keyStore.load(null);

            if (!keyStore.containsAlias(alias))
                return null;
            else{
                // Load key entry
                KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(alias, null);

                Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding", "AndroidOpenSSL");
                PublicKey publicKey = null;
                // On API 23 (M) the public key is rebuilt through KeyFactory from its X.509
                // encoding; every other level uses the certificate's key directly.
                if(Build.VERSION.SDK_INT!=Build.VERSION_CODES.M) {
                    publicKey = privateKeyEntry.getCertificate().getPublicKey();
                }else{
                    //on API 23, rebuild the public key from its encoded form
                    PublicKey originalPublicKey = privateKeyEntry.getCertificate().getPublicKey();
                    KeyFactory factory = KeyFactory.getInstance(originalPublicKey.getAlgorithm());
                    publicKey = factory.generatePublic(new X509EncodedKeySpec(originalPublicKey.getEncoded()));
                }

                c.init( Cipher.ENCRYPT_MODE, publicKey );
                int size = c.getBlockSize();
                byte[] temp = new byte[c.getOutputSize(bytes.length)];
                int offset = 0;
                int len = 0;
                // Rounds the chunk count up. For example, 300 bytes with a block size of 245 gives
                // 1 + 1 = 2 chunks, the second holding 55 bytes.
                int end = (bytes.length / size) + ((bytes.length % size) > 0 ? 1 : 0);
                ByteArrayOutputStream stream = new ByteArrayOutputStream();

                for(int ii = 0; ii < end; ii++){
                    // update plus doFinal finishes one RSA operation per chunk and resets the
                    // cipher for the next. The whole temp buffer is then written, so each chunk
                    // adds getOutputSize(bytes.length) bytes to the output.
                    len = c.update(bytes, offset, ((bytes.length - offset) < size ? (bytes.length - offset) : size), temp, 0);
                    c.doFinal(temp, len);
                    offset = offset + size;
                    stream.write(temp);
                }



                return(stream.toByteArray());

            }
        } catch ( Exception e ) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Decrypts with the private key of the same alias. Returns null for null or empty input, or
     * when any step throws.
     */
    private byte[] decryptRsa(byte[] bytes){
        if( bytes == null || bytes.length == 0 )
                return null;

        try {
            KeyStore keyStore = KeyStore.getInstance( "AndroidKeyStore" );
            keyStore.load(null);

            // Load key entry
            KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(context.getResources().getString(R.string.alias), null);
            Cipher c = null;
            // Tries the AndroidOpenSSL provider with the key cast to RSAPrivateKey; on any failure
            // it falls back to the default provider with the uncast key.
            try {
                c = Cipher.getInstance("RSA/ECB/PKCS1Padding", "AndroidOpenSSL");
                c.init(Cipher.DECRYPT_MODE, (RSAPrivateKey) privateKeyEntry.getPrivateKey());
            }catch(Exception e){
                e.printStackTrace();

                c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                c.init(Cipher.DECRYPT_MODE, privateKeyEntry.getPrivateKey());
            }
            int size=0;

            // Size of one ciphertext block. When getBlockSize is 0, it is derived from
            // getOutputSize(1): that value is kept if it is a multiple of 8, else 11 (the PKCS#1
            // v1.5 padding overhead) is added. For example, 245 gives 245 % 8 = 5, so size becomes
            // 256.
            if(c.getBlockSize() > 0) {
                size = c.getBlockSize();
            }
            else {
                if((c.getOutputSize(1)%8)==0){
                    size = (c.getOutputSize(1));
                }else{
                    size = (c.getOutputSize(1) + 11);
                }
            }

            // Integer division, so trailing bytes short of a full block are not decrypted. For
            // example, 520 bytes with size 256 gives 2 blocks, and the last 8 bytes are skipped.
            int end = (bytes.length / size);
            int offset = 0;

            ByteArrayOutputStream stream = new ByteArrayOutputStream();

            for(int ii = 0; ii < end; ii++) {
                byte[] tempArray=new byte[size];
                System.arraycopy(bytes, offset, tempArray, 0, tempArray.length);
                // Each block goes through its own doFinal, which resets the cipher, and the
                // plaintexts are concatenated in order.
                byte[] temp = c.doFinal(tempArray);
                if((temp != null))
                    stream.write(temp);
                offset = offset + size;
            }

            return(stream.toByteArray());
        }
        catch ( Exception e ) {
            e.printStackTrace();
        }
        return null;
    }
}
