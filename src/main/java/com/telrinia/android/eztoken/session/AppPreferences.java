/*
 * Holds app-wide settings in one instance and persists them as a serialized TreeMap of strings.
 * The settings include activation, tilt, fingerprint and biometric flags, PIN state, push ID and
 * gateway URL. The map is encrypted by BiometricHelper and written to the private file "appData".
 * Most setters assign their field and then call save, which rebuilds the whole map, so a single
 * change rewrites the whole file. load reads the file, or a Base64 copy under "appData" in the
 * "appName" preferences, fills the fields from the map and moves any preference copy into the
 * file. getInstance only checks whether stored data exists and writes defaults when neither source
 * does; it does not call load.
 */
package com.telrinia.android.eztoken.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Base64;

import com.telrinia.android.eztoken.EzTokenApplication;
import com.telrinia.android.eztoken.sdk.BiometricHelper;
import com.telrinia.android.eztoken.sdk.DeviceSecurityChecker;
import com.telrinia.sdk.eztoken.EzTokenSDK;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.TreeMap;
import java.util.UUID;

public class AppPreferences {
    private boolean appActivated;
    private boolean appLocked;
    private boolean tiltEnabled;
    private boolean fingerScannerEnabled;
    private boolean hasFingerScanner;
    private boolean bioAuthEnabled;
    private boolean tiltSetBefore;
    private int tiltAttempts;
    private int maxTiltAttempts;
    private String pushId;
    private int tiltAngle;
    private String gatewayURL;
    private String userBioId;
    private String userBioHash;
    private String appVersion;
    private boolean pinEnabled;
    private boolean pinSet;
    /**
     * Kept in memory only: save never puts it in the map, and load never reads it.
     */
    private boolean sessionActive;


    private Context context=null;

    private static AppPreferences instance;
    /**
     * Static even though the fields are per instance. resetDefaults sets it to null, and save
     * creates it again.
     */
    private static TreeMap<String,String> settingsMap;

    private AppPreferences() {

    }

    /**
     * Restores fixed defaults and writes them. userBioId, userBioHash and sessionActive are not
     * reset and keep their current values.
     */
    private void resetDefaults() {
        appActivated=false;
        appLocked=false;
        tiltEnabled=false;
        tiltAttempts=0;
        maxTiltAttempts=5;
        pushId="";
        gatewayURL="https://demo.gateway.example";
        settingsMap=null;
        tiltAngle=0;
        hasFingerScanner=false;
        fingerScannerEnabled=false;
        tiltSetBefore=false;
        bioAuthEnabled=false;
        pinEnabled=false;
        pinSet= false;
        appVersion= "1.2.1";

        // If encryption is unavailable, save returns false and that result is dropped here, so the
        // defaults exist only in memory.
        save();
    }


    /**
     * The file is opened only to test that it exists and is closed at once. When neither the file
     * nor a preference copy exists, resetDefaults writes a defaults file. Otherwise the fields
     * keep their Java defaults (false, 0, null) until load is called.
     */
    public static synchronized AppPreferences getInstance(Context context) {
        if (instance==null) {
            instance=new AppPreferences();
            instance.context=context;
            try {
                FileInputStream fin = context.openFileInput("appData");
                fin.close();
            }
            catch (IOException e) {
                EzTokenApplication.logDebug(">> Exception loading appdata " + e.getMessage());
                SharedPreferences sharedPref = context.getSharedPreferences("appName", Context.MODE_PRIVATE);
                String data = sharedPref.getString("appData", "");
                if (data.equals("") || data.length() == 0) {
                    instance.resetDefaults();
                }
            }

        }
        return instance;
    }

    public boolean isActivated() {
        return appActivated;
    }

    public int getTiltAttempts() {
        return tiltAttempts;
    }

    public String getGatewayURL() {
        return gatewayURL;
    }

    public int getMaxTiltAttempts() {
        return maxTiltAttempts;
    }

    public boolean setGatewayURL(String url) {
        gatewayURL=url;
        return save();
    }

    public boolean setFingerScannerEnabled(boolean enable) {
        fingerScannerEnabled=enable;
       return save();
    }

    public boolean isFingerScannerEnabled() {
        return fingerScannerEnabled;
    }

    public boolean setBioAuthEnabled(boolean enable) {
        bioAuthEnabled=enable;
        return save();
    }

    public boolean isBioAuthEnabled() {
        return bioAuthEnabled;
    }

    public boolean setUserBioId(String id) {
        this.userBioId=id;
        return save();
    }

    /**
     * The id is created lazily as "user_" plus a random UUID and saved. If that save fails, the
     * next process sees null again and creates a different id.
     */
    public String getUserBioId() {
        if (userBioId==null) {
            userBioId="user_" + UUID.randomUUID().toString();
            setUserBioId(userBioId);
        }
        return userBioId;
    }

    public String getUserBioHash() {
        return userBioHash;
    }

    public boolean setUserBioHash(String hash) {
        userBioHash=hash;
        return save();
    }


    public boolean setTiltAttempts(int attempts) {
        tiltAttempts=attempts;
        return save();
    }

    public boolean setPinEnabled(boolean enabled) {
        pinEnabled=enabled;
        return save();
    }

    public boolean isPinEnabled() {
        return pinEnabled;
    }

    public boolean setPinSet(boolean enabled) {
        pinSet=enabled;
        return save();
    }

    public boolean isPinSet() {
        return pinSet;
    }

    /**
     * Missing boolean keys parse as false. A missing or non-numeric integer key throws
     * NumberFormatException, which is not caught here and reaches the caller. A missing gateway
     * URL falls back to the built-in default. The values are then written to the file through
     * save.
     */
    public boolean loadFromMap(TreeMap<String,String> storedSettings) {

        pushId =storedSettings.get("pushIDKey");
        appActivated = Boolean.parseBoolean(storedSettings.get("appActivatedKey"));
        // The key begins with a space. It has to match exactly the key used in save and load, or
        // the value reads as false.
        appLocked = Boolean.parseBoolean(storedSettings.get(" appLockedKey"));
        tiltEnabled = Boolean.parseBoolean(storedSettings.get("tiltEnabledKey"));
        tiltAttempts = Integer.parseInt(storedSettings.get("tiltAttemptsKey"));
        maxTiltAttempts = Integer.parseInt(storedSettings.get("maxTiltAttemptsKey"));
        tiltAngle = Integer.parseInt(storedSettings.get("tiltAngleKey"));
        gatewayURL = storedSettings.get("gatewayURLKey");
        fingerScannerEnabled = Boolean.parseBoolean(storedSettings.get("fingerScannerEnabledKey"));
        hasFingerScanner = Boolean.parseBoolean(storedSettings.get("hasFingerScannerKey"));
        appVersion=storedSettings.get("appVersionKey");
        bioAuthEnabled=Boolean.parseBoolean(storedSettings.get("bioAuthEnabledKey"));
        userBioId=storedSettings.get("userBioIdKey");
        tiltSetBefore=Boolean.parseBoolean(storedSettings.get("tiltSetBeforeKey"));
        userBioHash=storedSettings.get("userBioHashKey");
        pinEnabled=Boolean.parseBoolean(storedSettings.get("pinEnabledKey"));
        // When "pinSetKey" is absent, pinSet copies pinEnabled. For example, a map holding only
        // "pinEnabledKey" = "true" yields pinSet = true.
        pinSet= (storedSettings.get("pinSetKey")==null) ? pinEnabled: Boolean.parseBoolean(storedSettings.get("pinSetKey"));

        if (gatewayURL ==null) {
            gatewayURL = "https://demo.gateway.example";
        }

        return save();
    }

    /**
     * Rewrites the whole map each time. If encrypt returns null, the file keeps what it held and
     * false is returned. Only IOException is caught.
     */
    private boolean save() {

        if (settingsMap==null) {
            settingsMap=new TreeMap<>();
        }

        // Null values such as an unset userBioId are accepted, because TreeMap rejects null keys
        // but not null values.
        settingsMap.put("pushIDKey", pushId);
        settingsMap.put("appActivatedKey",String.valueOf(appActivated));
        settingsMap.put(" appLockedKey",String.valueOf(appLocked));
        settingsMap.put("tiltEnabledKey",String.valueOf(tiltEnabled));
        settingsMap.put("tiltAttemptsKey",String.valueOf(tiltAttempts));
        settingsMap.put("maxTiltAttemptsKey",String.valueOf(maxTiltAttempts));
        settingsMap.put("tiltAngleKey",String.valueOf(tiltAngle));
        settingsMap.put("gatewayURLKey", gatewayURL);
        settingsMap.put("fingerScannerEnabledKey",String.valueOf(fingerScannerEnabled));
        settingsMap.put("hasFingerScannerKey",String.valueOf(hasFingerScanner));
        settingsMap.put("appVersionKey",appVersion);
        settingsMap.put("bioAuthEnabledKey",String.valueOf(bioAuthEnabled));
        settingsMap.put("userBioIdKey",userBioId);
        settingsMap.put("tiltSetBeforeKey",String.valueOf(tiltSetBefore));
        settingsMap.put("userBioHashKey",userBioHash);
        settingsMap.put("pinEnabledKey",String.valueOf(pinEnabled));
        settingsMap.put("pinSetKey", String.valueOf(pinSet));

        try {

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(settingsMap);
            oos.flush();

            byte[] bytes = baos.toByteArray();

            byte[] encrypted = BiometricHelper.getInstance(context).encrypt(context, bytes);
            if (encrypted==null) return false;

            // With MODE_PRIVATE the file's previous contents are replaced. The stream is closed
            // even if the write throws.
            try (FileOutputStream fos=context.openFileOutput("appData", Context.MODE_PRIVATE)) {
                fos.write(encrypted);
                fos.flush();
            }
            return  true;
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * The file, when it can be opened, is decrypted. Otherwise the Base64 preference copy is used,
     * and it has no encryption layer. Returns false when no data is found, when the file's
     * decryption yields nothing, or on I/O, class or number-parsing errors. After reading,
     * gatewayURL and tiltEnabled are set to fixed values rather than the stored ones.
     */
    public boolean load() {

        // The check is only posted. It runs on the calling thread's looper after load has
        // returned, and new Handler() throws if that thread has no Looper.
        verifyDeviceSecurity();

        FileInputStream stream=null;
        String preferenceData=null;
        try {

            stream=context.openFileInput("appData");

        }
        catch (IOException e) {
            e.printStackTrace();
            SharedPreferences sharedPref = context.getSharedPreferences("appName", Context.MODE_PRIVATE);
            String data = sharedPref.getString("appData", "");
            preferenceData=data;
            if (data.equals("") || data.length() == 0) {
                return  false;
            }
        }

        try {

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[512];
            int len;

            if (stream!=null) {
                while ((len = stream.read(buffer)) != -1) {
                    baos.write(buffer, 0, len);
                }
                stream.close();
            }

            byte[] fileBytes = null;

            if (baos!=null)
                fileBytes=baos.toByteArray();

            byte[] decryptedBytes = null;

            if (fileBytes != null && fileBytes.length > 0) {
                decryptedBytes = BiometricHelper.getInstance(context).decrypt(context, fileBytes);
            }

            // When the file is missing, decryptedBytes is null but preferenceData is set, so the
            // load continues. When the file exists but decryption fails, preferenceData is null
            // and the result is false.
            if (decryptedBytes==null || decryptedBytes.length==0) {
                if (preferenceData==null)
                  return false;
            }

            ByteArrayInputStream bais=null;
            // preferenceData is set only when the file could not be opened, so the file never
            // competes with it.
            if (preferenceData!=null&&preferenceData.length()>0) {
                bais = new ByteArrayInputStream(Base64.decode(preferenceData, Base64.DEFAULT));
            }
            else {
                bais = new ByteArrayInputStream(decryptedBytes);
            }


            ObjectInputStream ois = new ObjectInputStream(bais);
            // If the map lacks a numeric key, parseInt throws NumberFormatException, and the catch
            // below returns false after some fields have already been assigned.
            settingsMap = (TreeMap<String, String>) ois.readObject();
            pushId = settingsMap.get("pushIDKey");
            appActivated = Boolean.parseBoolean(settingsMap.get("appActivatedKey"));
            appLocked = Boolean.parseBoolean(settingsMap.get(" appLockedKey"));
            tiltEnabled = Boolean.parseBoolean(settingsMap.get("tiltEnabledKey"));
            tiltAttempts = Integer.parseInt(settingsMap.get("tiltAttemptsKey"));
            maxTiltAttempts = Integer.parseInt(settingsMap.get("maxTiltAttemptsKey"));
            tiltAngle = Integer.parseInt(settingsMap.get("tiltAngleKey"));
            gatewayURL = settingsMap.get("gatewayURLKey");
            fingerScannerEnabled = Boolean.parseBoolean(settingsMap.get("fingerScannerEnabledKey"));
            hasFingerScanner = Boolean.parseBoolean(settingsMap.get("hasFingerScannerKey"));
            appVersion=settingsMap.get("appVersionKey");
            bioAuthEnabled=Boolean.parseBoolean(settingsMap.get("bioAuthEnabledKey"));
            userBioId=settingsMap.get("userBioIdKey");
            tiltSetBefore=Boolean.parseBoolean(settingsMap.get("tiltSetBeforeKey"));
            userBioHash=settingsMap.get("userBioHashKey");
            pinEnabled=Boolean.parseBoolean(settingsMap.get("pinEnabledKey"));
            pinSet= (settingsMap.get("pinSetKey")==null) ? pinEnabled: Boolean.parseBoolean(settingsMap.get("pinSetKey"));

            gatewayURL= "https://demo.gateway.example";

            tiltEnabled = false;

            // The preference copy moves into the file: it is removed only once it is saved there.
            if (preferenceData!=null && save()) {
                context.getSharedPreferences("appName", Context.MODE_PRIVATE).edit().remove("appData").apply();
            }

            return  true;
        }
        catch (IOException | ClassNotFoundException| NumberFormatException e) {
          e.printStackTrace();
          return  false;
        }
    }

    /**
     * The push ID lives in the separate "appSettings" preferences under "appPushID", not in the
     * encrypted map. It is generated through EzTokenSDK on first use and stored there. Returns
     * null if generation throws. The field is updated but reaches the file only on the next save.
     */
    public String fetchPushId() {
        SharedPreferences preferences=context.getSharedPreferences("appSettings", Context.MODE_PRIVATE);
        pushId=preferences.getString("appPushID", "");
        if (pushId.length()==0) {
            //no stored push ID yet - generate one and store it in shared prefs
            try {
                pushId= EzTokenSDK.generatePushID();
                preferences.edit().putString("appPushID", pushId).apply();
            }
            catch (Exception e) {
                e.printStackTrace();
                return  null;
            }
        }

        return pushId;
    }

    /**
     * The exception thrown inside run is raised on the looper thread when the message is
     * processed, outside any try block in load, so it is not caught by load.
     */
    private void verifyDeviceSecurity() {
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                //abort when the device environment is not considered secure
                DeviceSecurityChecker checker = DeviceSecurityChecker.getInstance(context);
                if (!checker.isDeviceEnvironmentSecure(context)) {
                    throw new RuntimeException("The application has detected an unsecured device environment and will be closed.");

                }

            }
        });

    }

    /**
     * Same as resetDefaults, so the defaults are also written to the file.
     */
    public void reset() {
        resetDefaults();
    }

    /**
     * Only the in-memory flag is cleared, and nothing is saved.
     */
    public void resetSession() {
        sessionActive = false;
    }

    public void setSessionActive(boolean active) {
        sessionActive = active;
    }

    /**
     * Stored tokens compute their codes without a network, so only a device without tokens
     * needs one to get going.
     */
    public boolean canWorkOffline() {
        // TokenStore is obtained with this instance's context, which is the context from the first
        // getInstance call.
        return TokenStore.getInstance(context).getTokenCount() > 0;
    }
}
