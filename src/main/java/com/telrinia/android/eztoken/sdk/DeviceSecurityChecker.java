/*
 * Reports whether the device passes three EzRASP checks (debugger, emulator and root), with one
 * shared instance created through an enum holder.
 */
package com.telrinia.android.eztoken.sdk;

import android.content.Context;

import com.telrinia.ezrasp.EzRASP;

public class DeviceSecurityChecker {

    /**
     * The context is ignored, and the instance comes from the enum holder.
     */
    public static DeviceSecurityChecker getInstance(Context context) {
        return DeviceSecurityCheckerHolder.DeviceSecurityCheckerEnum.INSTANCE.instance;
    }

    private DeviceSecurityChecker() {
    }


    /**
     * Returns true only when none of the checks reports true. A null context returns false before
     * any check runs. Otherwise all three checks run on every call, and their results are printed
     * before being combined.
     */
    public boolean isDeviceEnvironmentSecure(Context context) {

        if(context == null) {
            System.out.println(">> isDeviceEnviromentSecure:: context is null, returning false");
            return false;
        } else {

            boolean isDebuggerAttached = EzRASP.isDebuggerAttached(context);
            boolean isEmulator = EzRASP.isEmulator(context);
            boolean isDeviceRooted = EzRASP.isDeviceRooted(context);
            System.out.println(">> isDebuggerAttached ? " + isDebuggerAttached);
            System.out.println(">> isEmulator ? " + isEmulator);
            System.out.println(">> isDeviceRooted ? " + isDeviceRooted);
            if(isDebuggerAttached || isEmulator || isDeviceRooted) {
                return false;
            } else {
                return true;
            }

        }

    }



    private static class DeviceSecurityCheckerHolder {

        private enum DeviceSecurityCheckerEnum {
            INSTANCE;

            private final DeviceSecurityChecker instance;

            DeviceSecurityCheckerEnum() {
                instance = new DeviceSecurityChecker();
            }

        }


    }

}
