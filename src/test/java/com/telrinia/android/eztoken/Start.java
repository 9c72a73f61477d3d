/*
 * Boots the app as a launcher tap would and prints every text on its first screen, checking only
 * that there is at least one. The gateway is started before anything else and stopped in the
 * finally block, so a failing step still shuts it down.
 */
package com.telrinia.android.eztoken;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import gateway.StandInGateway;

import static org.junit.Assert.assertFalse;

/**
 * The start: the stand-in gateway on 127.0.0.1, then the app as a device opens it (the
 * Application from the manifest, then the launcher activity), then what its screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class Start {

    @Test
    public void start() throws Exception {
        StandInGateway gateway = new StandInGateway().start();
        try {
            Application app = Device.boot();
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            // The launcher class is read by name from the launch intent's component, so this
            // follows whatever the manifest declares; setup runs create, start and resume before
            // any view is looked up.
            Activity screen = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
            Device.waitFor(() -> screen.findViewById(R.id.addAccountBtn) != null);
            System.out.println("Gateway stand-in: " + gateway.url());
            System.out.println(screen.getClass().getSimpleName() + " shows:");
            for (String text : Device.screen(screen)) {
                System.out.println("  " + text);
            }
            assertFalse(Device.screen(screen).isEmpty());
        } finally {
            gateway.stop();
        }
    }
}
