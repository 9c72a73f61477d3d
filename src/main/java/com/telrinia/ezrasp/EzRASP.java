/*
 * Three independent static checks, each returning true when its sign is found. None of them keeps
 * state, and the Context arguments are not used. They only report conditions and leave any
 * response to the caller.
 */
package com.telrinia.ezrasp;

import android.content.Context;
import android.os.Build;
import android.os.Debug;

import java.io.File;

/**
 * Runtime checks of the Android device the app runs on: an attached debugger, an emulator build
 * and signs of root.
 */
public class EzRASP {

    /** Where rooting tools put the su binary or its manager on an Android device. */
    private static final String[] ROOT_PATHS = {
            "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sd/xbin/su",
            "/system/bin/failsafe/su", "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su",
            "/system/app/Superuser.apk"
    };

    public static boolean isDebuggerAttached(Context context) {
        // Covers both a debugger that is already attached and a process that is waiting for one.
        return Debug.isDebuggerConnected() || Debug.waitingForDebugger();
    }

    public static boolean isEmulator(Context context) {
        // Either checker returning 5 is enough; the second is not consulted once the first
        // matches.
        return BrandChecker.checkBrand() == 5 || ManufacturerChecker.checkManufacturer() == 5;
    }

    public static boolean isDeviceRooted(Context context) {
        // A build signed with test keys counts as rooted before any file is checked. Build.TAGS
        // can be null, hence the null test.
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            return true;
        }
        for (String path : ROOT_PATHS) {
            // The first path found ends the search.
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }
}
