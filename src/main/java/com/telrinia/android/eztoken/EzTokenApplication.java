/*
 * Runs once at process start and decides whether the app may run at all. It throws a
 * RuntimeException if the device security checker rejects the environment. It also throws if the
 * keystore key pair is missing and cannot be created, or if EzTokenSDK init fails. Once all three
 * steps pass, it resumes an unfinished setup by reading the "appSettings" preferences and
 * launching the matching screen. The static logging helpers depend on the instance field, which
 * onCreate sets, so they can be used only after that point.
 */
package com.telrinia.android.eztoken;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.app.AppCompatDelegate;

import com.telrinia.android.eztoken.activity.EzEnrollActivity;
import com.telrinia.android.eztoken.activity.HomeActivity;
import com.telrinia.android.eztoken.activity.SetPinActivity;
import com.telrinia.android.eztoken.sdk.BiometricHelper;
import com.telrinia.android.eztoken.sdk.DeviceSecurityChecker;
import com.telrinia.android.eztoken.sdk.LogManager;
import com.telrinia.sdk.eztoken.EzTokenSDK;
import com.telrinia.sdk.eztoken.exception.EzException;

import java.io.PrintWriter;
import java.io.StringWriter;

public class EzTokenApplication extends Application {

    static {
        // Runs once when the class loads, so AppCompat can inflate vector drawables from resources
        // before any activity needs them.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    public static Class storedClass;
    /**
     * Set in onCreate. logDebug and logException pass it to LogManager.getInstance, so calling
     * them before onCreate hands LogManager a null context.
     */
    public static EzTokenApplication instance;
    private static boolean keysInitialized = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before the checks below, so logging done from any later step already has a
        // context.
        instance = this;
        // security checks
        if(!DeviceSecurityChecker.getInstance(this).isDeviceEnvironmentSecure(this))
            throw new RuntimeException("The application has detected an unsecured device environment and will be closed.");
        // check if keys exist in keystore
        if(!BiometricHelper.getInstance(this).isKeystoreInitialized(this)) {
            // if not, then try to create the keys
            if(!BiometricHelper.getInstance(this).ensureKeyPair(this))
                throw new RuntimeException("Unable to initialize secure cryptographic keys, the application will not proceed further.");
        }
        // init the SDK
        try {
            // Runs only after the key pair is confirmed or created. The arguments are the alias
            // from resources and 2048. EzException is rethrown unchecked, which aborts onCreate.
            EzTokenSDK.init(getApplicationContext(), getString(R.string.sdkKeystoreAlias), 2048);
        }
        catch(EzException ex) {
            throw new RuntimeException("Unable to initialize the EzTokenSDK " + ex.getMessage());
        }
        // check if the previous setup couldn't be finished
        routeToStartScreen();
    }

    /**
     * An absent "accessCtrlForced" reads as -1 and nothing is launched. Value 6 opens
     * SetPinActivity, 1 to 4 open EzEnrollActivity, and 5 or any other value opens HomeActivity.
     * For example, a stored 3 opens enrollment with the saved uid and gid as extras.
     */
    private void routeToStartScreen() {
        SharedPreferences appPreferences = getSharedPreferences("appSettings", Context.MODE_PRIVATE);
        int accessCtrlForced = appPreferences.getInt("accessCtrlForced", -1);
        if(accessCtrlForced != -1) {
            String serviceName = appPreferences.getString("serviceName", null);
            String gatewayURL = appPreferences.getString("gatewayURL", null);
            String uid = appPreferences.getString("uid", null);
            String gid = appPreferences.getString("gid", null);
            // go to setup activation
            Intent intent = null;
            switch(accessCtrlForced) {
                case 6: intent = new Intent(this, SetPinActivity.class); break;
                case 1: case 2: case 3: case 4: intent = new Intent(this, EzEnrollActivity.class); break;
                case 5: default : intent = new Intent(this, HomeActivity.class); break;
            }
            // Required because this starts an activity from the Application context, not from an
            // activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("justFinishedActivation", true);
            intent.putExtra("serviceName", serviceName);
            intent.putExtra("gatewayURL", gatewayURL);
            // The same gateway URL goes under two keys. Keys missing from preferences arrive as
            // null extras.
            intent.putExtra("pushRegistrationGateway", gatewayURL);
            intent.putExtra("gid", gid);
            intent.putExtra("uid", uid);
            startActivity(intent);
        }
    }

    /**
     * Writes the local debug value into the static LogManager.enabled before every write. Whatever
     * another caller set is overwritten, so debug output is controlled only by editing this local.
     */
    public static void logDebug(String message) {
        boolean debug = false; // edit to debug
        LogManager logManager = LogManager.getInstance(instance);
        LogManager.enabled = debug;
        logManager.write("EzToken", message);
    }

    /**
     * Renders the full stack trace into one string, then writes it with LogManager.enabled forced
     * to false, the same as logDebug's default.
     */
    public static void logException(Exception ex) {
        StringWriter errorStringWriter = new StringWriter();
        ex.printStackTrace(new PrintWriter(errorStringWriter));
        LogManager logManager = LogManager.getInstance(instance);
        LogManager.enabled = false;
        logManager.write("EzToken", errorStringWriter.toString());
    }

}
