/*
 * Runs pushed and offline transactions through the app against the local gateway. Every test
 * starts with Alice activated at BANK. push has the gateway send a two-line payment and runs the
 * push service on it. A test then follows that payment by notification action or details screen,
 * through the PIN screen and processing, to the result, and checks the decision stored under the
 * transaction's ref. The offline tests instead scan a transaction QR from an account's options and
 * compare the code shown with one computed from the gateway's seed.
 */
package com.telrinia.android.eztoken;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.util.Base64;
import android.widget.TextView;

import com.telrinia.android.eztoken.activity.HomeActivity;
import com.telrinia.android.eztoken.activity.PinActivity;
import com.telrinia.android.eztoken.activity.ResultActivity;
import com.telrinia.android.eztoken.activity.TransactionDetailsActivity;
import com.telrinia.android.eztoken.barcode.BarcodeCaptureActivity;
import com.telrinia.android.eztoken.push.EzPushService;
import com.telrinia.android.eztoken.widgets.OtpProgressDialog;
import com.telrinia.sdk.eztoken.EzTokenSDK;
import com.telrinia.sdk.eztoken.OneTimePassword;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import gateway.StandInGateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Pushed transactions approved or denied, and offline transaction QR codes. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class TransactionTest {

    /**
     * All three are set afresh by boot before each test, and the gateway is stopped after each
     * one.
     */
    private Application app;
    private StandInGateway gateway;
    private NotificationManager notifications;

    /**
     * The account is activated last, once gateway and app are both up, so each test opens with one
     * activated token for Alice at BANK.
     */
    @Before
    public void boot() throws Exception {
        gateway = new StandInGateway().start();
        app = Device.boot();
        notifications = app.getSystemService(NotificationManager.class);
        ActivationTest.process(ActivationTest.activationRequest(gateway.issueActivation("Alice", "BANK", "Bank", 1, -1), 0));
    }

    @After
    public void stopGateway() {
        gateway.stop();
    }

    /**
     * LinkedHashMap keeps Payee ahead of Amount, in insertion order; ACME Ltd is the text that
     * open waits for on screen.
     */
    static Map<String, String> payment() {
        Map<String, String> details = new LinkedHashMap<>();
        details.put("Payee", "ACME Ltd");
        details.put("Amount", "120.00 EUR");
        return details;
    }

    /** Delivers the push as Google's service would, then runs the service it starts. */
    private String push(int authType) throws Exception {
        // Robolectric only records the service start that the broadcast asks for, so the test
        // waits for that intent and runs the service itself: create, then startCommand with flags
        // 0 and start id 1. The ref is read back from the pushed JSON so tests can look it up in
        // gateway.decisions.
        String message = gateway.pushTransaction("Alice", "BANK", authType, 2, payment());
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName()).putExtra("message", message));
        Device.waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        Robolectric.buildService(EzPushService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        return new JSONObject(message).getString("ref");
    }

    private Notification posted() {
        // Each test pushes once, so the first notification posted is that transaction's.
        Device.waitFor(() -> shadowOf(notifications).getAllNotifications().size() > 0);
        return shadowOf(notifications).getAllNotifications().get(0);
    }

    /** Answers the PIN screen the activity opened with the PIN and hands the result back. */
    static void enterPin(Activity caller, String value) {
        // The caller must already have asked for PinActivity with a result, or the assert fails.
        // After the PIN is typed and OK pressed, PinSettingsTest.returnResult hands the PIN
        // screen's outcome back to the caller.
        ShadowActivity.IntentForResult request = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(PinActivity.class.getName(), request.intent.getComponent().getClassName());
        PinActivity pin = Robolectric.buildActivity(PinActivity.class, request.intent).setup().get();
        ((TextView) pin.findViewById(R.id.pinEntryTxt)).setText(value);
        pin.findViewById(R.id.okBtn).performClick();
        PinSettingsTest.returnResult(caller, request.intent, pin);
    }

    static TransactionDetailsActivity open(Intent intent) {
        // Waiting for the payee text means the transaction's details are loaded, whichever intent
        // opened the screen.
        TransactionDetailsActivity details = Robolectric.buildActivity(TransactionDetailsActivity.class, intent).setup().windowFocusChanged(true).get();
        Device.waitFor(() -> Device.screen(details).contains("ACME Ltd"));
        return details;
    }

    /** Runs the signed answer through processing; returns what the next screen shows. */
    private java.util.List<String> answer(TransactionDetailsActivity details) {
        // ActivationTest.process runs the activity the details screen started; when it gives null,
        // nothing followed and null is returned instead of a result screen.
        Intent next = ActivationTest.process(shadowOf(details).getNextStartedActivity());
        if (next == null) {
            return null;
        }
        ResultActivity result = Robolectric.buildActivity(ResultActivity.class, next).setup().get();
        return Device.screen(result);
    }

    /**
     * The first notification action carries the allow title, and its saved intent opens the
     * details screen. The PIN set in settings is entered there, and the gateway then stores 1 for
     * the ref.
     */
    @Test
    public void aPushApprovedWithThePinReachesRcZeroAtTheGatewayAndShowsAllowed() throws Exception {
        PinSettingsTest.setPinInSettings("2580");
        String ref = push(0);
        Notification notification = posted();
        assertEquals(app.getString(R.string.tx_status_allow), notification.actions[0].title.toString());
        TransactionDetailsActivity details = open(shadowOf(notification.actions[0].actionIntent).getSavedIntent());
        enterPin(details, "2580");
        assertTrue(answer(details).contains(app.getString(R.string.tx_status_msg, app.getString(R.string.tx_status_allow))));
        assertEquals(Integer.valueOf(1), gateway.decisions.get(ref));
    }

    /**
     * With Home open and focused, the pushed transaction is taken as the next started details
     * screen rather than from a notification. The user id shows as alice, though it was activated
     * as Alice. Rejecting stores 2, against 1 for approval.
     */
    @Test
    public void aPushDeniedOnTheScreenHomeOpensShowsDenied() throws Exception {
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup().windowFocusChanged(true);
        String ref = push(0);
        TransactionDetailsActivity details = open(Device.nextStarted(TransactionDetailsActivity.class));
        assertTrue(Device.screen(details).containsAll(Arrays.asList("Bank", "alice", "Amount", "120.00 EUR")));
        details.findViewById(R.id.rejectBtn).performClick();
        assertTrue(answer(details).contains(app.getString(R.string.tx_status_msg, app.getString(R.string.tx_status_deny))));
        assertEquals(Integer.valueOf(2), gateway.decisions.get(ref));
    }

    /**
     * Sending the action's PendingIntent, with no activity built, must still record a decision at
     * the gateway and leave a notification whose text is the allow message.
     */
    @Test
    public void allowFromTheNotificationApprovesWithoutOpeningTheApp() throws Exception {
        String ref = push(0);
        Notification notification = posted();
        notification.actions[0].actionIntent.send();
        Device.waitFor(() -> gateway.decisions.containsKey(ref));
        String allowed = app.getString(R.string.tx_status_msg, app.getString(R.string.tx_status_allow));
        Device.waitFor(() -> shadowOf(notifications).getAllNotifications().stream()
                .anyMatch(shown -> allowed.equals(String.valueOf(shown.extras.get(Notification.EXTRA_TEXT)))));
        assertEquals(Integer.valueOf(1), gateway.decisions.get(ref));
    }

    /**
     * Thread.getAllStackTraces lists only live threads, so an overlay thread that has finished
     * drops out of this count.
     */
    private static long overlayThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread.getName().equals("OverlayHandlerThread")).count();
    }

    /**
     * The baseline is taken after the push is posted but before Home opens, so the wait ends only
     * once the overlay threads started while opening the transaction are gone.
     */
    @Test
    public void homeOpensATransactionThatJustArrivedAndItsProgressOverlayEnds() throws Exception {
        push(0);
        posted();
        long overlays = overlayThreads();
        Robolectric.buildActivity(HomeActivity.class).setup();
        open(Device.nextStarted(TransactionDetailsActivity.class));
        Device.waitFor(() -> overlayThreads() <= overlays);
    }

    /**
     * Flipping the low bit of the gateway's first seed byte leaves the app's copy as it was, so
     * the app's approval no longer matches. Processing then shows the generic error with code -5,
     * and no decision is stored for the ref.
     */
    @Test
    public void aSignatureTheGatewayRefusesEndsInTheAppsError() throws Exception {
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup().windowFocusChanged(true);
        String ref = push(0);
        TransactionDetailsActivity details = open(Device.nextStarted(TransactionDetailsActivity.class));
        gateway.tokensOf("Alice", "BANK").get(0).seed[0] ^= 1;
        details.findViewById(R.id.acceptBtn).performClick();
        Intent toProcessing = shadowOf(details).getNextStartedActivity();
        com.telrinia.android.eztoken.activity.ProcessingActivity processing =
                Robolectric.buildActivity(com.telrinia.android.eztoken.activity.ProcessingActivity.class, toProcessing).setup().get();
        Device.waitFor(() -> Device.screen(processing).contains(app.getString(R.string.alert_generic_error_code, -5)));
        assertNull(gateway.decisions.get(ref));
    }

    /** An offline transaction QR for the user: Base64 of the transaction message. */
    static String offlineQr(String uid, String gid) throws Exception {
        // The payment map becomes the single object of the details array; NO_WRAP keeps the Base64
        // on one line.
        JSONObject transaction = new JSONObject().put("uid", uid).put("gid", gid).put("ref", "OFF-1").put("authType", 0)
                .put("reqType", 2).put("details", new JSONArray().put(new JSONObject(payment())));
        return Base64.encodeToString(transaction.toString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /** Scans the QR from the account's options, as Home starts the scanner in mode 2. */
    private Activity scanForAccount(String qr) throws Exception {
        // The options dialog is the first fragment that Home's fragment manager holds, so waiting
        // for any fragment is waiting for that dialog. Clearing the started activities once the
        // scanner is found leaves only what the scan starts to be read next.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        HomeActivity home = HomeTest.openHome();
        HomeTest.row(home, 0).findViewById(R.id.rowTxtLayout).performClick();
        Device.waitFor(() -> home.getSupportFragmentManager().getFragments().size() > 0);
        ((android.support.v4.app.DialogFragment) home.getSupportFragmentManager().getFragments().get(0))
                .getDialog().findViewById(R.id.scanQRBtn).performClick();
        BarcodeCaptureActivity scanner = ActivationTest.next(home, BarcodeCaptureActivity.class);
        shadowOf(app).clearNextStartedActivities();
        ActivationTest.showToCamera(scanner, qr, false);
        return scanner;
    }

    /**
     * The expected code is OCRA under the transaction suite, keyed with the gateway's seed, over
     * the challenge the SDK builds from offline and the QR's details. The app must show that exact
     * code, and then OtpProgressDialog is checked as showing.
     */
    @Test
    public void theOfflineCodeIsTheOcraOfTheScannedTransactionUnderTheTokensSecret() throws Exception {
        Activity scanner = scanForAccount(offlineQr("alice", "BANK"));
        TransactionDetailsActivity details = open(shadowOf(scanner).getNextStartedActivity());
        details.findViewById(R.id.otpBtn).performClick();
        Device.waitFor(() -> Device.screen(details).contains(app.getString(R.string.otp_dlg_title)));
        String expected = OneTimePassword.ocra(OneTimePassword.TRANSACTION_SUITE, gateway.tokensOf("Alice", "BANK").get(0).seed,
                EzTokenSDK.transactionChallenge("offline", EzTokenSDK.getOfflineTransactionDetails(offlineQr("alice", "BANK"), true), null));
        assertTrue(Device.screen(details).contains(expected));
        Device.dialogShowing(OtpProgressDialog.class);
    }

    /**
     * The QR names mallory while the account belongs to alice, so the scanner must show the alert
     * and start nothing.
     */
    @Test
    public void aTransactionQrForAnotherAccountShowsTheWrongAccountAlert() throws Exception {
        Activity scanner = scanForAccount(offlineQr("mallory", "BANK"));
        Device.waitFor(() -> Device.screen(scanner).contains(app.getString(R.string.scan_qr_wrong_account_alert_msg)));
        assertNull(shadowOf(scanner).getNextStartedActivity());
    }
}
