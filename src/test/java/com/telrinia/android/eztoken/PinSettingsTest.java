/*
 * Tests the PIN and fingerprint settings end to end: setting, refusing, changing and switching off
 * a PIN, the app reset after too many wrong PINs, the fingerprint unlock, and the settings
 * information. boot stores one account through HomeTest.addAccount, so every test has a token that
 * a PIN or finger can protect. The helpers play each screen in turn. Settings starts
 * SetPinActivity or PinActivity for a result, the test fills and submits that screen, and
 * returnResult hands its result back to the caller. codeWithPin then checks that Home opens the
 * code with SEED.
 */
package com.telrinia.android.eztoken;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.widget.TextView;

import com.telrinia.android.eztoken.activity.HomeActivity;
import com.telrinia.android.eztoken.activity.PinActivity;
import com.telrinia.android.eztoken.activity.SetPinActivity;
import com.telrinia.android.eztoken.activity.SettingsActivity;
import com.telrinia.android.eztoken.session.AppPreferences;
import com.telrinia.android.eztoken.session.TokenStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Setting, checking and changing the PIN, the reset after too many wrong PINs, and the fingerprint. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PinSettingsTest {

    private Application app;

    @Before
    public void boot() throws Exception {
        app = Device.boot();
        // Every test starts with one stored token, so there is always a key button to protect.
        HomeTest.addAccount(app, "Alice", "Bank", "1111222233334444");
    }

    /** Enters the PIN twice and presses Next; returns the dialog that answers. */
    static List<String> enterNewPin(SetPinActivity setPin, String pin, String confirmation) {
        ((TextView) setPin.findViewById(R.id.pinEditText)).setText(pin);
        ((TextView) setPin.findViewById(R.id.confirmEditText)).setText(confirmation);
        // The answer comes as a dialog; the wait skips the moment its processing view still shows
        // and returns only once the message is up. What comes back is the screen's text, not the
        // dialog itself.
        setPin.findViewById(R.id.nextButton).performClick();
        Device.waitFor(() -> ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.processing).getVisibility() != android.view.View.VISIBLE);
        return Device.screen(setPin);
    }

    static void pressOk() {
        // Accepts whatever dialog is newest; each call site below expects exactly one waiting.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnPositive).performClick();
        Device.waitFor(() -> true);
    }

    /** Switches the PIN on in Settings and sets it. */
    static SettingsActivity setPinInSettings(String pin) {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Switching the PIN on makes Settings start SetPinActivity for a result.
        settings.findViewById(R.id.secureToggle).performClick();
        ShadowActivity.IntentForResult request = shadowOf(settings).getNextStartedActivityForResult();
        SetPinActivity setPin = Robolectric.buildActivity(SetPinActivity.class, request.intent).setup().get();
        // SetPinActivity opens with a dialog that must be dismissed before the fields take input;
        // the second pressOk closes the success dialog.
        pressOk();
        enterNewPin(setPin, pin, pin);
        pressOk();
        returnResult(settings, request.intent, setPin);
        return settings;
    }

    static void returnResult(Activity caller, Intent request, Activity callee) {
        // The called screen must already be finishing, otherwise the result forwarded here would
        // not be the one it set.
        assertTrue(callee.isFinishing());
        shadowOf(caller).receiveResult(request, shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
    }

    /**
     * Taps the account's key button and answers the PIN screen it opens: what Home shows once the
     * code opens, or what the PIN screen shows when it stays.
     */
    static List<String> codeWithPin(HomeActivity home, String value) {
        HomeTest.row(home, 0).findViewById(R.id.optionsBtn).performClick();
        ShadowActivity.IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(PinActivity.class.getName(), request.intent.getComponent().getClassName());
        PinActivity pin = Robolectric.buildActivity(PinActivity.class, request.intent).setup().get();
        ((TextView) pin.findViewById(R.id.pinEntryTxt)).setText(value);
        pin.findViewById(R.id.okBtn).performClick();
        // A PinActivity still open means the PIN was refused, so its own screen is returned
        // instead of Home's.
        if (!pin.isFinishing()) {
            return Device.screen(pin);
        }
        returnResult(home, request.intent, pin);
        Device.waitFor(() -> Device.screen(home).contains(home.getString(R.string.otp_dlg_title)));
        return Device.screen(home);
    }

    @Test
    public void aPinSetInSettingsProtectsTheTokensSoTheCodeAsksForItUntilItIsSwitchedOff() throws Exception {
        SettingsActivity settings = setPinInSettings("2580");
        assertTrue(AppPreferences.getInstance(app).isPinEnabled());
        // Once a PIN is set, the toggle's title switches to the text for disabling it.
        assertEquals(app.getString(R.string.settings_disable_pin), ((TextView) settings.findViewById(R.id.settings_securetitle)).getText().toString());

        Device.shownCode(codeWithPin(HomeTest.openHome(), "2580"), HomeTest.SEED);

        settings.findViewById(R.id.secureToggle).performClick();
        // Switching the PIN off asks for the current one first; only after that result comes back
        // is the PIN disabled.
        ShadowActivity.IntentForResult check = shadowOf(settings).getNextStartedActivityForResult();
        PinActivity pin = Robolectric.buildActivity(PinActivity.class, check.intent).setup().get();
        ((TextView) pin.findViewById(R.id.pinEntryTxt)).setText("2580");
        pin.findViewById(R.id.okBtn).performClick();
        returnResult(settings, check.intent, pin);
        assertFalse(AppPreferences.getInstance(app).isPinEnabled());
        HomeActivity home = HomeTest.openHome();
        // Without the PIN, the same key button opens the code directly.
        HomeTest.row(home, 0).findViewById(R.id.optionsBtn).performClick();
        Device.waitFor(() -> Device.screen(home).contains(app.getString(R.string.otp_dlg_title)));
        Device.shownCode(Device.screen(home), HomeTest.SEED);
    }

    @Test
    public void eachRefusedPinShowsItsOwnDialog() {
        SetPinActivity setPin = Robolectric.buildActivity(SetPinActivity.class).setup().get();
        pressOk();
        // Each entry is the PIN, its confirmation and the name of the dialog title expected:
        // empty, 2 digits, 9 digits, a mismatched confirmation, and "1357", which is refused for
        // its pattern. Titles are looked up by resource name, so the assert message names the case
        // that failed.
        String[][] refusals = {{"", "", "alert_pin_entry_empty_title"}, {"12", "12", "alert_pin_entry_length_short_title"},
                {"123456789", "123456789", "alert_pin_entry_length_longer_title"},
                {"2580", "2581", "alert_pin_confirm_mismatch_title"}, {"1357", "1357", "alert_pin_not_random_enough_title"}};
        for (String[] refusal : refusals) {
            String title = app.getString(app.getResources().getIdentifier(refusal[2], "string", app.getPackageName()));
            assertTrue(refusal[2], enterNewPin(setPin, refusal[0], refusal[1]).contains(title));
            pressOk();
        }
        // After all these refusals no PIN may be recorded.
        assertFalse(AppPreferences.getInstance(app).isPinSet());
    }

    @Test
    public void withoutTheAppKeyThePinIsNotSetAndTheScreenReturnsCancelled() throws Exception {
        java.security.KeyStore keys = java.security.KeyStore.getInstance("AndroidKeyStore");
        keys.load(null);
        // Removing the keystore entry named by R.string.alias makes saving the PIN fail. The
        // screen must then finish with RESULT_CANCELED and leave the PIN unset.
        keys.deleteEntry(app.getString(R.string.alias));
        SetPinActivity setPin = Robolectric.buildActivity(SetPinActivity.class).setup().get();
        pressOk();
        ((TextView) setPin.findViewById(R.id.pinEditText)).setText("2580");
        ((TextView) setPin.findViewById(R.id.confirmEditText)).setText("2580");
        setPin.findViewById(R.id.nextButton).performClick();
        Device.waitFor(setPin::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(setPin).getResultCode());
        assertFalse(AppPreferences.getInstance(app).isPinSet());
    }

    @Test
    public void afterAChangeTheNewPinOpensTheCodeAndTheOldOneDoesNot() throws Exception {
        SettingsActivity settings = setPinInSettings("2580");
        settings.findViewById(R.id.settings_changepin).performClick();
        // Changing the PIN first asks for the current one, then moves on to SetPinActivity.
        PinActivity current = ActivationTest.next(settings, PinActivity.class);
        ((TextView) current.findViewById(R.id.pinEntryTxt)).setText("2580");
        current.findViewById(R.id.okBtn).performClick();
        SetPinActivity change = ActivationTest.next(current, SetPinActivity.class);
        // Reusing the current PIN as the new one is refused with its own title.
        assertTrue(enterNewPin(change, "2580", "2580").contains(app.getString(R.string.pin_used_b4_error_title)));
        pressOk();
        enterNewPin(change, "1397", "1397");
        pressOk();
        // Back in Settings, the change-PIN layer must no longer be visible.
        assertTrue(ActivationTest.next(change, SettingsActivity.class).findViewById(R.id.changePinLayer).getVisibility() != android.view.View.VISIBLE);

        // A fresh Home is opened for each try. The old PIN now gets the error title, and only the
        // new one opens the code.
        assertTrue(codeWithPin(HomeTest.openHome(), "2580").contains(app.getString(R.string.pin_error_title)));
        Device.shownCode(codeWithPin(HomeTest.openHome(), "1397"), HomeTest.SEED);
    }

    @Test
    public void theLastAllowedWrongPinResetsTheApp() throws Exception {
        setPinInSettings("2580");
        HomeActivity home = HomeTest.openHome();
        HomeTest.row(home, 0).findViewById(R.id.optionsBtn).performClick();
        PinActivity pin = Robolectric.buildActivity(PinActivity.class, shadowOf(home).getNextStartedActivityForResult().intent).setup().get();
        // Five wrong PINs in a row bring up the reset dialog here.
        for (int attempt = 1; attempt <= 5; attempt++) {
            ((TextView) pin.findViewById(R.id.pinEntryTxt)).setText("0000");
            pin.findViewById(R.id.okBtn).performClick();
        }
        assertTrue(Device.screen(pin).contains(app.getString(R.string.app_reset_title)));
        pressOk();
        // Confirming the reset empties the token store, switches the PIN off and starts Home from
        // the application context. It also closes the PIN screen.
        Device.waitFor(() -> TokenStore.getInstance(app).getTokenCount() == 0 && shadowOf(app).peekNextStartedActivity() != null);
        assertFalse(AppPreferences.getInstance(app).isPinEnabled());
        assertEquals(HomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(pin.isFinishing());
    }

    @Test
    public void aWrongPinAfterTheAppClosedOnTheResetDialogStillResetsIt() throws Exception {
        setPinInSettings("2580");
        // Sets the stored wrong-PIN count to its maximum, as it would stand if the app had closed
        // on the reset dialog. A single further wrong PIN must then reach the reset again.
        AppPreferences.getInstance(app).setTiltAttempts(AppPreferences.getInstance(app).getMaxTiltAttempts());
        HomeActivity home = HomeTest.openHome();
        assertTrue(codeWithPin(home, "0000").contains(app.getString(R.string.app_reset_title)));
    }

    @Test
    public void withTheFingerprintOnAMatchingFingerOpensTheCodeAndAWrongOneDoesNotUntilItIsSwitchedOff() throws Exception {
        // The shadow sensor is given hardware and one enrolled finger, and the app gets the
        // permission, so the fingerprint toggle can be switched on.
        ShadowFingerprintManager sensor = Shadow.extract(app.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.fingerToggle).performClick();
        assertTrue(AppPreferences.getInstance(app).isFingerScannerEnabled());

        HomeActivity home = HomeTest.openHome();
        HomeTest.row(home, 0).findViewById(R.id.optionsBtn).performClick();
        Device.waitFor(() -> Device.screen(home).contains(app.getString(R.string.fingerprint_dlg_title)));
        // A failed scan shows the wrong-finger message and keeps the code closed; a later success
        // still opens it.
        sensor.authenticationFails();
        Device.waitFor(() -> Device.screen(home).contains(app.getString(R.string.wrong_finger_scanned_msg)));
        assertFalse(Device.screen(home).contains(app.getString(R.string.otp_dlg_title)));
        sensor.authenticationSucceeds();
        Device.waitFor(() -> Device.screen(home).contains(app.getString(R.string.otp_dlg_title)));
        Device.shownCode(Device.screen(home), HomeTest.SEED);

        // Switching the fingerprint off also needs a matching finger, so the setting only turns
        // false after the successful scan.
        settings.findViewById(R.id.fingerToggle).performClick();
        sensor.authenticationSucceeds();
        Device.waitFor(() -> !AppPreferences.getInstance(app).isFingerScannerEnabled());
    }

    @Test
    public void settingsShowTheGatewayPushIdPushTokenFingerprintAndVersion() throws Exception {
        com.google.firebase.FirebaseApp.initializeApp(app);
        String token = com.google.firebase.iid.FirebaseInstanceId.getInstance().getToken(app.getString(R.string.gcm_project_number), "FCM");
        // The push token is stored under the key Settings reads in the "appSettings" preferences,
        // before Settings opens.
        app.getSharedPreferences("appSettings", 0).edit().putString("gcmToken", token).commit();
        // The fields are filled once the window has focus, so focus is given by hand.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().windowFocusChanged(true).get();
        // Settings shows the first 16 hex digits of the token's MD5. %032x keeps leading zeros so
        // the digest is always 32 characters long.
        String md5 = String.format("%032x", new java.math.BigInteger(1, java.security.MessageDigest.getInstance("MD5").digest(token.getBytes())));
        Device.waitFor(() -> Device.screen(settings).contains(md5.substring(0, 16)));
        assertTrue(Device.screen(settings).containsAll(Arrays.asList("https://demo.gateway.example",
                AppPreferences.getInstance(app).fetchPushId(), "1.2.1")));
        // The edit button on this screen closes Settings.
        settings.editButton.performClick();
        assertTrue(settings.isFinishing());
    }
}
