/*
 * Gives every test the same emulated device: boot installs a software key store and hands out the
 * lazily created application, and restart empties the app's singletons and static state the way a
 * new process would. waitFor drives the main looper and lets background threads run until a
 * condition holds, and nextStarted, dialogShowing, screen and shownCode read what the app started
 * or shows through that loop.
 */
package com.telrinia.android.eztoken;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telrinia.android.eztoken.appdata.AccountStore;
import com.telrinia.android.eztoken.appdata.AppSettings;
import com.telrinia.android.eztoken.sdk.LogManager;
import com.telrinia.android.eztoken.session.AppPreferences;
import com.telrinia.android.eztoken.session.TokenStore;
import com.telrinia.sdk.eztoken.EzTokenSDK;
import com.telrinia.sdk.eztoken.OneTimePassword;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import keystore.SoftwareKeyStoreProvider;

/**
 * The device the tests and the start run the app on: Robolectric, a fresh key store, and the
 * app's process-wide singletons cleared as a new process has them (Robolectric keeps classes
 * loaded between tests). Test classes using it are annotated @LazyApplication(ON), so the app is
 * created by {@link #boot()}, after the key store exists.
 */
public final class Device {

    private Device() {
    }

    public static Application boot() {
        // Has to come before getApplication below, because under LazyApplication that call creates
        // the application, and its start may use keys.
        SoftwareKeyStoreProvider.install();
        return restart();
    }

    /** A new process of the app on the same device: its singletons are gone, its data and keys stay. */
    public static Application restart() {
        // Each class keeps its singleton in a static field named instance; setting it to null
        // forces the next getInstance to reload from stored data.
        for (Class<?> singleton : new Class<?>[]{AppPreferences.class, TokenStore.class, LogManager.class,
                AccountStore.class, AppSettings.class}) {
            ReflectionHelpers.setStaticField(singleton, "instance", null);
        }
        // The SDK's static accounts map is cleared in place, so a new process starts with no
        // accounts loaded in memory.
        ReflectionHelpers.<Map<?, ?>>getStaticField(EzTokenSDK.class, "accounts").clear();
        // storedClass is reset too, so a new start has to work it out again from the stored data.
        EzTokenApplication.storedClass = null;
        // The first call builds the lazily loaded application, and later calls return that same
        // instance.
        return RuntimeEnvironment.getApplication();
    }

    /** Lets the main looper and the background threads run until the condition holds (10 s at most). */
    public static void waitFor(BooleanSupplier condition) {
        // Uses System.nanoTime for the deadline, so changes to the wall clock can't cut the wait
        // short or stretch it.
        long deadline = System.nanoTime() + Duration.ofSeconds(10).toNanos();
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > deadline) {
                throw new AssertionError("condition not reached");
            }
            // Moves the main looper's clock forward by 50 ms, running the tasks that fall due, so
            // delayed UI work happens in fake time.
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            try {
                // Real sleep lets background threads, which the looper doesn't drive, make
                // progress between checks.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A final idle runs whatever the step that met the condition posted without a delay.
        ShadowLooper.idleMainLooper();
    }

    /** The next activity the app starts of the type, passing over any others started before it. */
    public static Intent nextStarted(Class<? extends Activity> type) {
        // A one-element array, because a lambda can't assign to a local variable.
        Intent[] found = new Intent[1];
        waitFor(() -> {
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // Reads the queue until an intent of the type turns up; intents of other types are
            // taken off and lost.
            while (intent != null && found[0] == null) {
                if (intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName())) {
                    found[0] = intent;
                } else {
                    // An intent whose component is null is passed over like one of another type.
                    intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The showing dialog of the type. */
    public static <T extends Dialog> T dialogShowing(Class<T> type) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (type.isInstance(dialog) && dialog.isShowing()) {
                return type.cast(dialog);
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " showing");
    }

    /**
     * The one-time password of the secret among the texts: the code of this 30 s step, or of the
     * step before when the code was made just before the step changed.
     */
    public static String shownCode(List<String> texts, byte[] secret) throws Exception {
        long now = System.currentTimeMillis();
        // Checks this step and the one 30 s before: for a code made at 59.9 s and checked at 60.1
        // s, only the earlier time gives it.
        for (long time : new long[]{now, now - 30000}) {
            // Six digits, a 30 s step and HmacSHA1, the TOTP settings the screens are expected to
            // use.
            String code = OneTimePassword.totp(secret, time, 6, 30, "HmacSHA1");
            if (texts.contains(code)) {
                return code;
            }
        }
        throw new AssertionError("no current code among " + texts);
    }

    /** The texts of the visible views of the activity and of the dialogs showing over it. */
    public static List<String> screen(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.getWindow() != null) {
                collect(dialog.getWindow().getDecorView(), texts);
            }
        }
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A view that is not VISIBLE is left out together with all its children, even if they are
        // visible.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty text views add nothing, so the list holds only text a user could read.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        // Depth-first in child order, so texts come in layout order, the activity's before those
        // of its dialogs.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
