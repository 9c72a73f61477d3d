/*
 * Detects a desktop mode by reading, through reflection, two int fields that the Configuration
 * class is not guaranteed to have.
 */
package com.telrinia.android.eztoken.sdk;

import android.content.Context;
import android.content.res.Configuration;

public class SetupChecker {


    /**
     * Returns true when the class constant SEM_DESKTOP_MODE_ENABLED equals the current
     * configuration's semDesktopModeEnabled. Reading the static constant ignores the object
     * argument passed to getInt. A missing or inaccessible field gives false.
     */
    public static boolean isDexEnabled(Context context) {

        System.out.println(">> checkDeXEnabled enters...");

        boolean result =  false;
        Configuration conf =  context.getResources().getConfiguration();
        Class configClass = conf.getClass();

        try {

            int SEM_DESKTOP_MODE_ENABLED = configClass.getField("SEM_DESKTOP_MODE_ENABLED").getInt(configClass);
            int semDesktopModeEnabled = configClass.getField("semDesktopModeEnabled").getInt(conf);
            if(SEM_DESKTOP_MODE_ENABLED == semDesktopModeEnabled) {
                result =  true;
            } else {
                result =  false;
            }

            System.out.println(">> is Dex detected ? " + result);

        } catch(NoSuchFieldException | IllegalAccessException | IllegalArgumentException ex) {
            System.out.println(">> dex not detected ");
            result =  false;
        }

        return result;

    }


}
