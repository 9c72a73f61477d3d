/*
 * Drives the home screen under Robolectric through real taps and checks what it shows and stores.
 * The static helpers addAccount, openHome and row are also called from PinSettingsTest. addAccount
 * feeds the SDK an activation reply built with SEED, so any code on screen can be checked against
 * that known secret. openHome and row wait for the activity and its list rows to exist before a
 * test touches them. Clicks that start another activity get their results handed back by hand
 * through the shadow, since each test plays both sides of that exchange.
 */
package com.telrinia.android.eztoken;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.telrinia.android.eztoken.activity.HomeActivity;
import com.telrinia.android.eztoken.activity.PinActivity;
import com.telrinia.android.eztoken.sdk.BiometricHelper;
import com.telrinia.android.eztoken.session.AppPreferences;
import com.telrinia.android.eztoken.session.TokenStore;
import com.telrinia.android.eztoken.widgets.OtpProgressDialog;
import com.telrinia.sdk.eztoken.EzAccount;
import com.telrinia.sdk.eztoken.EzTokenSDK;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Home: the account list, one-time passwords, token info, removal and the logs menu. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class HomeTest {

    /**
     * Known token secret for every account these tests add; it goes into the activation reply
     * base64-encoded, and Device.shownCode is given it to check a displayed code.
     */
    static final byte[] SEED = "12345678901234567890".getBytes(StandardCharsets.US_ASCII);

    private Application app;

    @Before
    public void boot() {
        app = Device.boot();
    }

    /** Stores a token as an online activation does, with a known secret. */
    static String addAccount(Context app, String uid, String serviceName, String serial) throws Exception {
        // Uses type 2, which gives an account whose key button works, unlike type 0 as the next
        // test shows.
        return addAccount(app, uid, serviceName, serial, 2);
    }

    /** The same with the account type that ends its key: 0 for a token of a batch without a code of its own. */
    static String addAccount(Context app, String uid, String serviceName, String serial, int type) throws Exception {
        // The reply carries rc 0, the user, the service name both upper-cased as gid and as given
        // as gnm, and one token with its serial and the base64 SEED; the same upper-cased gid is
        // passed again to saveEzAccount.
        String reply = new JSONObject().put("rc", 0).put("uid", uid).put("gid", serviceName.toUpperCase()).put("gnm", serviceName)
                .put("tokens", new JSONArray().put(new JSONObject().put("sn", serial)
                        .put("seed", Base64.encodeToString(SEED, Base64.NO_WRAP)))).toString();
        String alias = app.getString(R.string.sdkKeystoreAlias);
        // The reply must go through the SDK first so the account for this serial can be read back
        // under the keystore alias on the next line.
        EzTokenSDK.getActivationTSN(reply);
        EzAccount account = EzTokenSDK.loadEncryptedEzTokenAccount(EzTokenSDK.getEzTokenAccount(serial, alias), alias);
        account.setGatewayURL("https://gateway.example");
        EzTokenSDK.setEzAccount(account);
        // Numbers the new token one past those already stored, so the first call saves token 1 and
        // a second call token 2.
        int count = TokenStore.getInstance(app).getTokenCount() + 1;
        return TokenStore.getInstance(app).saveEzAccount(count, uid, serviceName.toUpperCase(), serviceName, serial,
                EzTokenSDK.getEzTokenAccount(serial, alias), type);
    }

    static HomeActivity openHome() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // setup() alone does not guarantee the layout has its add button yet, so tests wait for it
        // before clicking anything.
        Device.waitFor(() -> home.findViewById(R.id.addAccountBtn) != null);
        return home;
    }

    static View row(HomeActivity home, int index) {
        ListView list = home.findViewById(R.id.account_list);
        // Rows are filled in after the activity starts; waiting for more than index children keeps
        // getChildAt from returning null.
        Device.waitFor(() -> list.getChildCount() > index);
        return list.getChildAt(index);
    }

    @Test
    public void listsStoredAccountsAndShowsTheEmptyScreenWithoutThem() throws Exception {
        // With nothing stored the first open must show only the empty-list text.
        assertTrue(Device.screen(openHome()).contains(app.getString(R.string.no_account_txt)));

        addAccount(app, "Alice", "Bank", "1111222233334444");
        addAccount(app, "bob", "Shop", "5555666677778888");
        HomeActivity home = openHome();
        // Waiting for the second row makes sure both stored accounts are drawn before the screen
        // text is read.
        row(home, 1);
        assertTrue(Device.screen(home).containsAll(java.util.Arrays.asList("Bank", "Alice", "Shop", "bob")));
        assertFalse(Device.screen(home).contains(app.getString(R.string.no_account_txt)));
    }

    @Test
    public void keyButtonShowsTheAccountsTimeBasedCodeAndCopiesIt() throws Exception {
        addAccount(app, "Alice", "Bank", "1111222233334444");
        HomeActivity home = openHome();
        row(home, 0).findViewById(R.id.optionsBtn).performClick();
        Device.waitFor(() -> Device.screen(home).contains(app.getString(R.string.otp_dlg_title)));
        // The text read back becomes the expected clipboard content, so the copy button is checked
        // against exactly what was displayed.
        String code = Device.shownCode(Device.screen(home), SEED);

        Device.dialogShowing(OtpProgressDialog.class).findViewById(R.id.btnPositive).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(code, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    /** Taps the key button; returns the code dialogs shown so far. */
    private static long tapKey(HomeActivity home) {
        row(home, 0).findViewById(R.id.optionsBtn).performClick();
        Device.waitFor(() -> true);
        // Counts every OtpProgressDialog shown during the test, not only the one on screen, so a
        // caller can tell whether a tap opened a new one.
        return ShadowDialog.getShownDialogs().stream().filter(OtpProgressDialog.class::isInstance).count();
    }

    @Test
    public void aCodeClosedByCancelOrCopyLetsTheNextOneOpenAndItsTimeoutDoesNotReleaseTheKeyButtonAgain() throws Exception {
        addAccount(app, "Alice", "Bank", "1111222233334444");
        HomeActivity home = openHome();
        // Runs once closing with cancel and once with copy, because both paths must let the key
        // button open another code.
        for (int button : new int[]{R.id.btnNegative, R.id.btnPositive}) {
            long shown = tapKey(home);
            OtpProgressDialog closed = Device.dialogShowing(OtpProgressDialog.class);
            closed.findViewById(button).performClick();
            // Exactly one new dialog after the tap proves the closed one released the button.
            assertEquals(shown + 1, tapKey(home));
            OtpProgressDialog next = Device.dialogShowing(OtpProgressDialog.class);

            // Setting the closed dialog's startTime to 0 makes its timeout look long past. The 300
            // ms wait then gives that stale timeout a chance to fire while the next code is still
            // open.
            ReflectionHelpers.setField(closed, "startTime", 0L);
            long later = System.currentTimeMillis() + 300;
            Device.waitFor(() -> System.currentTimeMillis() > later);
            assertEquals("a tap while the next code shows is ignored", shown + 1, tapKey(home));
            // Closing the second dialog leaves the button free for the loop's next pass.
            next.findViewById(R.id.btnNegative).performClick();
        }
    }

    @Test
    public void behindAPinTheRightPinOpensTheCodeAndAWrongOneDoesNot() throws Exception {
        addAccount(app, "Alice", "Bank", "1111222233334444");
        // The PIN is stored as the base64 SHA-256 of its digits, so "2580" here must match what
        // PinActivity checks. Both flags are set by hand in place of the Settings flow.
        String pinHash = Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest("2580".getBytes()), Base64.NO_WRAP);
        assertTrue(TokenStore.getInstance(app).secureAllAccounts(null, pinHash, app.getString(R.string.sdkKeystoreAlias)));
        AppPreferences.getInstance(app).setPinSet(true);
        AppPreferences.getInstance(app).setPinEnabled(true);

        HomeActivity home = openHome();
        row(home, 0).findViewById(R.id.optionsBtn).performClick();
        // A protected account does not open the code directly; it starts PinActivity for a result.
        Intent pinRequest = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(PinActivity.class.getName(), pinRequest.getComponent().getClassName());

        ActivityController<PinActivity> pin = Robolectric.buildActivity(PinActivity.class, pinRequest).setup();
        ((TextView) pin.get().findViewById(R.id.pinEntryTxt)).setText("1111");
        pin.get().findViewById(R.id.okBtn).performClick();
        assertFalse(pin.get().isFinishing());
        // A wrong PIN keeps the screen open and shows the error message built with the argument 4.
        assertTrue(Device.screen(pin.get()).contains(app.getString(R.string.pin_error_msg, 4)));

        ((TextView) pin.get().findViewById(R.id.pinEntryTxt)).setText("2580");
        pin.get().findViewById(R.id.okBtn).performClick();
        assertTrue(pin.get().isFinishing());
        // The right PIN finishes PinActivity, and its result is passed back to Home by hand, which
        // then opens the code.
        shadowOf(home).receiveResult(pinRequest, shadowOf(pin.get()).getResultCode(), shadowOf(pin.get()).getResultIntent());
        Device.waitFor(() -> Device.screen(home).contains(app.getString(R.string.otp_dlg_title)));
        Device.shownCode(Device.screen(home), SEED);
    }

    @Test
    public void cancellingThePinLetsTheKeyButtonAskAgain() throws Exception {
        addAccount(app, "Alice", "Bank", "1111222233334444");
        // Only the enabled flag is set, which is enough for the key button to ask for a PIN.
        AppPreferences.getInstance(app).setPinEnabled(true);
        HomeActivity home = openHome();
        row(home, 0).findViewById(R.id.optionsBtn).performClick();
        Intent pinRequest = shadowOf(home).getNextStartedActivityForResult().intent;
        // A cancelled result with no data must not leave the button blocked; the second click has
        // to start PinActivity again.
        shadowOf(home).receiveResult(pinRequest, android.app.Activity.RESULT_CANCELED, null);

        row(home, 0).findViewById(R.id.optionsBtn).performClick();
        assertNotNull(shadowOf(home).getNextStartedActivityForResult());
    }

    @Test
    public void tokenInfoShowsTheSerialInGroupsTheGatewayAndTheDate() throws Exception {
        addAccount(app, "Alice", "Bank", "1111222233334444");
        HomeActivity home = openHome();
        // Tapping the row's text rather than its key button opens a sheet, which is read as the
        // first fragment of the support manager.
        row(home, 0).findViewById(R.id.rowTxtLayout).performClick();
        Device.waitFor(() -> home.getSupportFragmentManager().getFragments().size() > 0);
        android.support.v4.app.DialogFragment sheet = (android.support.v4.app.DialogFragment) home.getSupportFragmentManager().getFragments().get(0);
        sheet.getDialog().findViewById(R.id.tokenInfoBtn).performClick();
        // The 16-digit serial is shown in groups of four, so 1111222233334444 appears as
        // 1111-2222-3333-4444.
        Device.waitFor(() -> Device.screen(home).contains("1111-2222-3333-4444"));
        assertTrue(Device.screen(home).contains("https://gateway.example"));
        assertTrue(Device.screen(home).contains(app.getString(R.string.token_dialog_date)));
    }

    @Test
    public void deletingRemovesTheRowAndTheStoredToken() throws Exception {
        String aliceKey = addAccount(app, "Alice", "Bank", "1111222233334444");
        addAccount(app, "bob", "Shop", "5555666677778888");
        HomeActivity home = openHome();
        row(home, 1);
        // The edit button puts rows into delete mode; the test waits until the first row's delete
        // button is visible.
        home.editButton.performClick();
        Device.waitFor(() -> row(home, 0).findViewById(R.id.deleteBtn).getVisibility() == View.VISIBLE);
        View removed = row(home, 0);
        removed.findViewById(R.id.deleteBtn).performClick();
        Device.waitFor(() -> Device.screen(home).contains(app.getString(R.string.remove_account)));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnPositive).performClick();

        // Confirming removes the stored token under the key addAccount returned, not just the row.
        assertNull(TokenStore.getInstance(app).getEzAccountString(aliceKey));
        ListView list = home.findViewById(R.id.account_list);
        // The list is expected to be disabled while the removal runs, so waiting until it is
        // enabled again with one item means the update is over.
        Device.waitFor(() -> list.getAdapter().getCount() == 1 && list.isEnabled());
        assertFalse(Device.screen(home).contains("Alice"));
        assertTrue(Device.screen(home).contains("bob"));
        // The removed row's view is kept for reuse and must come back with its foreground slid
        // back to 0.
        assertEquals("the removed row's view is reused", 0f, removed.findViewById(R.id.rowForeground).getTranslationX(), 0f);
    }

    @Test
    public void aRowScrolledInOnTheViewOfATokenWithoutACodeGetsAWorkingKeyButton() throws Exception {
        // Type 0 gives Alice a token with no code of its own, so her row's key button is disabled.
        // Three normal accounts follow, with serials ending in 1, 2 and 3.
        addAccount(app, "Alice", "Bank", "1111222233334444", 0);
        for (int user = 1; user <= 3; user++) {
            addAccount(app, "user" + user, "Shop", "555566667777000" + user);
        }
        HomeActivity home = openHome();
        ListView list = home.findViewById(R.id.account_list);
        View alice = row(home, 0);
        assertFalse(alice.findViewById(R.id.optionsBtn).isEnabled());
        // Scrolling by Alice's row height plus the divider pushes her row off the top, so its view
        // can be reused for position 3. That reused row must then have its key button enabled
        // again.
        list.scrollListBy(alice.getBottom() + list.getDividerHeight());
        Device.waitFor(() -> list.getLastVisiblePosition() == 3);
        assertTrue(list.getChildAt(list.getChildCount() - 1).findViewById(R.id.optionsBtn).isEnabled());
    }

    @Test
    public void logsMenuSendsTheLogFileAndDeletesItsEntries() throws Exception {
        HomeActivity home = openHome();
        java.io.File log = new java.io.File(app.getFilesDir(), "eztoken_logs/EzToken_logs.txt");
        // Starts from an empty log file so the length checks below see only the line written here.
        new java.io.FileOutputStream(log).close();
        EzTokenApplication.logDebug("a line to send");
        assertTrue(log.length() > 30);
        // Each entry's first line must parse as a long, otherwise this throws and the test fails.
        Long.parseLong(java.nio.file.Files.readAllLines(log.toPath()).get(0));

        ((View) home.findViewById(R.id.title_text)).performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        menu.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(home).getNextStartedActivity();
        // The share goes through a chooser, so the actual send intent sits inside it as
        // EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("content://com.telrinia.android.eztoken/logs/EzToken_logs.txt",
                send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0).toString());

        ((View) home.findViewById(R.id.title_text)).performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Clearing truncates the file below 20 bytes but leaves one line.
        Device.waitFor(() -> log.length() < 20);
        assertEquals(1, java.nio.file.Files.readAllLines(log.toPath()).size());
    }

    @Test
    public void theMenuButtonOpensSettings() throws Exception {
        addAccount(app, "Alice", "Bank", "1111222233334444");
        HomeActivity home = openHome();
        row(home, 0);
        home.findViewById(R.id.menuBtn).performClick();
        // The settings screen must be the next activity started.
        Device.nextStarted(com.telrinia.android.eztoken.activity.SettingsActivity.class);
    }

    @Test
    public void withAccountsHomeAsksForNotificationsAndExplainsARefusal() throws Exception {
        addAccount(app, "Alice", "Bank", "1111222233334444");
        HomeActivity home = openHome();
        row(home, 0);
        ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        // Once there are accounts, Home asks for the notification permission with request code
        // 9006. A denial is delivered by hand and must bring up the rationale text.
        assertEquals(9006, request.requestCode);
        assertEquals(android.Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
        home.onRequestPermissionsResult(9006, request.requestedPermissions, new int[]{android.content.pm.PackageManager.PERMISSION_DENIED});
        Device.waitFor(() -> Device.screen(home).contains(app.getString(R.string.permission_post_notifications_rationale)));
    }
}
