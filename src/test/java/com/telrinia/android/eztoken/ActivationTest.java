/*
 * Drives activation end to end under Robolectric against a local gateway. Each test boots device
 * state, grants camera and phone-state permissions, and sends a generated QR code either through
 * the scanner's fake camera or straight to ProcessingActivity. It then checks the next screen, the
 * token store and the gateway's records. The static helpers do the shared plumbing: frameShowing
 * renders a code into a preview frame, showToCamera pushes it through the scanner, and process
 * runs processing to its end.
 */
package com.telrinia.android.eztoken;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.util.Base64;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.telrinia.android.eztoken.activity.HomeActivity;
import com.telrinia.android.eztoken.activity.ProcessingActivity;
import com.telrinia.android.eztoken.activity.SettingsActivity;
import com.telrinia.android.eztoken.barcode.BarcodeCaptureActivity;
import com.telrinia.android.eztoken.session.AppPreferences;
import com.telrinia.android.eztoken.session.TokenStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import gateway.StandInGateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Activation by QR code: online (one and several tokens), offline, OATH, refused and repeated. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ActivationTest {

    private Application app;
    private StandInGateway gateway;

    @Before
    public void boot() throws Exception {
        // A fresh gateway per test, so issued activations and registrations never carry over
        // between tests.
        gateway = new StandInGateway().start();
        app = Device.boot();
        // Granted up front so the scanner and processing never stop at a permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE);
    }

    @After
    public void stopGateway() {
        gateway.stop();
    }

    /** An NV21 preview frame of the camera's size showing the QR code in its middle. */
    static byte[] frameShowing(String text, Camera camera) throws Exception {
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The matrix is at least 150 pixels square, so the preview must be larger than that for
        // the centring below to stay inside the frame.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 150, 150);
        // NV21 is a full-size luma plane followed by a half-size interleaved chroma plane, so a
        // 640x480 preview needs 640*480*3/2 = 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // Every byte starts at 0xff, which makes the luma plane a white background around the
        // code.
        Arrays.fill(frame, (byte) 0xff);
        // Centres the code; for example, a 640-wide frame with a 150-wide code gives left =
        // (640-150)/2 = 245.
        int left = (size.width - code.getWidth()) / 2;
        int top = (size.height - code.getHeight()) / 2;
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                // Writes only into the luma plane, row-major with a stride of size.width; dark
                // modules become 0, which is black.
                frame[(top + y) * size.width + left + x] = code.get(x, y) ? 0 : (byte) 0xff;
            }
        }
        return frame;
    }

    /** Shows the QR code to the scanner, choosing online or offline first in activation mode. */
    static void showToCamera(BarcodeCaptureActivity scanner, String text, boolean offline) throws Exception {
        // The preview SurfaceView is the first child of the scanner's top layout.
        SurfaceView preview = (SurfaceView) ((ViewGroup) scanner.findViewById(R.id.topLayout)).getChildAt(0);
        SurfaceHolder holder = preview.getHolder();
        // Robolectric never creates a real surface, so the callbacks are fired by hand to let the
        // scanner open its camera.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // In scanMode 0 the scanner shows an online-or-offline dialog before scanning, and the
        // matching radio button is checked in it.
        if (ReflectionHelpers.<Integer>getField(scanner, "scanMode") == 0) {
            ((RadioButton) ShadowDialog.getLatestDialog().findViewById(offline ? R.id.offlineRadioBtn : R.id.onlineRadioBtn)).setChecked(true);
        }
        // The camera is held privately inside the scanner's camera source, so it is read by
        // reflection.
        Camera camera = ReflectionHelpers.getField(ReflectionHelpers.getField(scanner, "cameraSource"), "camera");
        // Delivers the frame as if the camera had produced it, which sets off decoding in the
        // scanner.
        shadowOf(camera).invokePreviewCallback(frameShowing(text, camera));
    }

    /** The activity the screen started next, created and shown. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails unless the screen started exactly the expected activity class.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup drives the activity through create, start and resume, so it is ready for clicks.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Runs processing to its end and returns what it opened next. */
    static Intent process(Intent request) {
        ProcessingActivity processing = Robolectric.buildActivity(ProcessingActivity.class, request).setup().get();
        // Processing completes asynchronously, so the test waits until the activity finishes
        // instead of asserting at once.
        Device.waitFor(() -> processing.isFinishing());
        // Null when processing finished without starting another screen.
        return shadowOf(processing).getNextStartedActivity();
    }

    static Intent activationRequest(String qr, int qrType) {
        // Builds the intent processing is opened with; the offline and OATH tests pass type 1, the
        // others 0.
        return new Intent(org.robolectric.RuntimeEnvironment.getApplication(), ProcessingActivity.class)
                .putExtra("processAction", 100).putExtra("qrData", qr).putExtra("activationQRTypeScanned", qrType);
    }

    /**
     * Walks the whole online path: the home screen, the QR alert, the scanner, processing, back to
     * home, and push registration.
     */
    @Test
    public void anOnlineQrShownToTheCameraEndsOnHomeWithThePushTokenRegistered() throws Exception {
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        Device.waitFor(() -> home.get().findViewById(R.id.addAccountBtn) != null);
        ViewGroup root = home.get().findViewById(R.id.root);
        // The add-account button is taken from the root's last child.
        root.getChildAt(root.getChildCount() - 1).findViewById(R.id.addAccountBtn).performClick();
        // The click first brings up the QR-code alert, and its positive button opens the scanner.
        Device.waitFor(() -> Device.screen(home.get()).contains(app.getString(R.string.alert_qrcode_msg)));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnPositive).performClick();

        BarcodeCaptureActivity scanner = next(home.get(), BarcodeCaptureActivity.class);
        // As twoTokensInOneQrGiveTwoRows shows, the fourth argument sets how many tokens the code
        // holds.
        showToCamera(scanner, gateway.issueActivation("Alice", "BANK", "Bank", 1, -1), false);
        Intent processing = shadowOf(scanner).getNextStartedActivity();
        // Once it has passed the code on to processing, the scanner finishes itself.
        assertTrue(scanner.isFinishing());
        Intent toHome = process(processing);
        // The intent back to home names the gateway, and after newIntent home registers the push
        // id there, which the wait below checks.
        assertEquals(gateway.url(), toHome.getStringExtra("pushRegistrationGateway"));

        home.newIntent(toHome);
        String pushId = AppPreferences.getInstance(app).fetchPushId();
        Device.waitFor(() -> gateway.registrations.containsKey(pushId));
        // Here the user name is looked up in lower case, while the QR was issued with a capital.
        assertEquals(1, gateway.tokensOf("alice", "BANK").size());
        assertTrue(Device.screen(home.get()).containsAll(Arrays.asList("Bank", "Alice")));
    }

    /**
     * Two checks on one scanner: a decodable but foreign QR text is refused, and the preview's
     * measured size keeps the camera's aspect on a tall screen.
     */
    @Test
    public void theScannerFillsATallScreenAndRefusesAQrThatIsNotAnActivationCode() throws Exception {
        BarcodeCaptureActivity scanner = Robolectric.buildActivity(BarcodeCaptureActivity.class,
                new Intent(app, BarcodeCaptureActivity.class).putExtra("scanMode", 0)).setup().get();
        // The text decodes as a QR code but is not activation data, so the invalid-QR alert has to
        // appear.
        showToCamera(scanner, "hello", false);
        Device.waitFor(() -> Device.screen(scanner).contains(app.getString(R.string.scan_invalid_qr_alert_title)));

        Camera.Size size = ((Camera) ReflectionHelpers.getField(ReflectionHelpers.getField(scanner, "cameraSource"), "camera"))
                .getParameters().getPreviewSize();
        // A tall portrait screen of 1080 by 2400 pixels.
        int width = 1080;
        int height = 2400;
        SurfaceView preview = (SurfaceView) ((ViewGroup) scanner.findViewById(R.id.topLayout)).getChildAt(0);
        preview.measure(android.view.View.MeasureSpec.makeMeasureSpec(width, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(height, android.view.View.MeasureSpec.EXACTLY));
        // The height fills the screen, to within 1 pixel.
        assertEquals(height, preview.getMeasuredHeight(), 1);
        // The width keeps the camera aspect turned to portrait; for example, a 640x480 preview
        // gives 2400*480/640 = 1800, which overflows the 1080 screen and must match to within 2
        // pixels.
        assertEquals((float) height * Math.min(size.width, size.height) / Math.max(size.width, size.height), preview.getMeasuredWidth(), 2);
    }

    @Test
    public void twoTokensInOneQrGiveTwoRows() throws Exception {
        // Goes straight to processing, with no scanner involved.
        process(activationRequest(gateway.issueActivation("Alice", "BANK", "Bank", 2, -1), 0));
        assertEquals(2, TokenStore.getInstance(app).getTokenCount());
        HomeActivity home = HomeTest.openHome();
        // The second row, at index 1, must exist on the home screen.
        HomeTest.row(home, 1);
        assertEquals(2, gateway.tokensOf("Alice", "BANK").size());
        // Both serials are listed under this gateway's URL and the SDK keystore alias.
        assertEquals(2, TokenStore.getInstance(app).listSerialNumbersByGateway(gateway.url(), app.getString(R.string.sdkKeystoreAlias)).size());
    }

    @Test
    public void offlineActivationShowsSerialAndCodeAndSavesOnlyOnConfirm() throws Exception {
        String qr = gateway.issueActivation("Carol", "SHOP", "Shop", 1, -1);
        // The same code is processed twice: cancelling first stores nothing, then confirming
        // stores one token, which also shows the cancelled attempt did not use up the code.
        for (boolean confirm : new boolean[]{false, true}) {
            ProcessingActivity processing = Robolectric.buildActivity(ProcessingActivity.class, activationRequest(qr, 1)).setup().get();
            // The registration-code view appears only once offline processing has produced it.
            Device.waitFor(() -> processing.findViewById(R.id.regTxt) != null);
            String serial = ((android.widget.TextView) processing.findViewById(R.id.snTxt)).getText().toString();
            // The serial has 16 digits, and the registration code below it has 8.
            assertTrue(serial.matches("\\d{16}"));
            assertTrue(((android.widget.TextView) processing.findViewById(R.id.regTxt)).getText().toString().matches("\\d{8}"));

            processing.findViewById(confirm ? R.id.okBtn : R.id.cancelBtn).performClick();
            // Both buttons lead to a yes/no confirmation, and it is answered yes.
            Device.waitFor(() -> Device.screen(processing).contains(app.getString(R.string.btn_yes)));
            ShadowDialog.getLatestDialog().findViewById(R.id.btnPositive).performClick();
            Device.waitFor(() -> processing.isFinishing());
            assertEquals(confirm ? 1 : 0, TokenStore.getInstance(app).getTokenCount());
        }
        // The only stored key ends with the activated user name followed by ::2.
        assertTrue(TokenStore.getInstance(app).listTokenDataKeys().get(0).endsWith("::Carol::2"));
    }

    @Test
    public void anOtpauthQrAddsAnOathTokenWithItsRfc6238Code() throws Exception {
        // A standard otpauth TOTP URI, Base64-encoded below just as the gateway's activation codes
        // are.
        String uri = "otpauth://totp/Example:dave@example.com?secret=GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ&issuer=Example";
        String qr = Base64.encodeToString(uri.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        // The isOAuthQRData extra marks this code as OATH data rather than gateway activation
        // data.
        Intent request = activationRequest(qr, 1).putExtra("isOAuthQRData", true);
        // Processing must end on home, with no settings step in between.
        assertEquals(HomeActivity.class.getName(), process(request).getComponent().getClassName());

        HomeActivity home = HomeTest.openHome();
        // Row 0 holds the only token, and its options button opens the OTP dialog.
        HomeTest.row(home, 0).findViewById(R.id.optionsBtn).performClick();
        Device.waitFor(() -> Device.screen(home).contains(app.getString(R.string.otp_dlg_title)));
        assertTrue(Device.screen(home).containsAll(Arrays.asList("Example", "dave@example.com")));
        // Device.shownCode checks the code on screen against the ASCII key bytes given.
        Device.shownCode(Device.screen(home), "12345678901234567890".getBytes(StandardCharsets.US_ASCII));
    }

    @Test
    public void aRefusedActivationEndsInItsErrorDialog() throws Exception {
        String qr = gateway.issueActivation("Alice", "BANK", "Bank", 1, -1);
        // Decodes the activation JSON, replaces its tac value with a made-up one while keeping
        // everything else, and re-encodes it.
        String forged = Base64.encodeToString(new String(Base64.decode(qr, Base64.DEFAULT), StandardCharsets.UTF_8)
                .replaceFirst("\"tac\":\"[^\"]+\"", "\"tac\":\"guessed\"").getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        ProcessingActivity processing = Robolectric.buildActivity(ProcessingActivity.class, activationRequest(forged, 0)).setup().get();
        // The failure message may carry a detail after it, so only its start is matched.
        Device.waitFor(() -> Device.screen(processing).stream().anyMatch(text -> text.startsWith(app.getString(R.string.activation_failed_msg))));
        assertEquals(0, TokenStore.getInstance(app).getTokenCount());
        // Nothing is stored on either side: not in the app and not at the gateway.
        assertTrue(gateway.tokensOf("Alice", "BANK").isEmpty());
    }

    @Test
    public void aQrForAnExistingAccountShowsTheExistsAlert() throws Exception {
        // The first activation stores one token.
        process(activationRequest(gateway.issueActivation("Alice", "BANK", "Bank", 1, -1), 0));
        // The second code differs only in the case of the user name, yet it counts as the same
        // account.
        ProcessingActivity again = Robolectric.buildActivity(ProcessingActivity.class,
                activationRequest(gateway.issueActivation("alice", "BANK", "Bank", 1, -1), 0)).setup().get();
        Device.waitFor(() -> Device.screen(again).contains(app.getString(R.string.alert_account_exits_msg)));
        // The repeated activation adds nothing.
        assertEquals(1, TokenStore.getInstance(app).getTokenCount());
    }

    @Test
    public void anActivationRequiringAPinGoesThroughSettingsToSetPin() throws Exception {
        // With 6 as the last argument, processing leads to settings instead of home, carrying the
        // gateway URL.
        Intent settings = process(activationRequest(gateway.issueActivation("Alice", "BANK", "Bank", 1, 6), 0));
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals(gateway.url(), settings.getStringExtra("pushRegistrationGateway"));
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
        // Settings goes on to SetPinActivity for a result.
        assertEquals("com.telrinia.android.eztoken.activity.SetPinActivity",
                shadowOf(screen).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // The token is already stored before any PIN has been set.
        assertFalse(TokenStore.getInstance(app).listTokenDataKeys().isEmpty());
        // The appSettings preferences hold the new account's user and group ids.
        android.content.SharedPreferences startRoute = app.getSharedPreferences("appSettings", 0);
        assertEquals("Alice", startRoute.getString("uid", null));
        assertEquals("BANK", startRoute.getString("gid", null));
    }

    @Test
    public void aQrWithoutAnAccessControlTypeEndsOnHome() throws Exception {
        // Removes the accessControlType field, together with its leading comma when there is one,
        // so the JSON stays valid.
        String qr = new String(Base64.decode(gateway.issueActivation("Alice", "BANK", "Bank", 1, -1), Base64.DEFAULT), StandardCharsets.UTF_8)
                .replaceFirst(",?\"accessControlType\":\"-1\"", "");
        Intent home = process(activationRequest(Base64.encodeToString(qr.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP), 0));
        // Without the field, processing goes home, as it does for -1.
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(1, TokenStore.getInstance(app).getTokenCount());
    }

    @Test
    public void anActivationRequiringAFingerprintGoesHomeWhenOneIsRegistered() throws Exception {
        // The Robolectric shadow reports hardware with one enrolled fingerprint.
        android.hardware.fingerprint.FingerprintManager sensor = app.getSystemService(android.hardware.fingerprint.FingerprintManager.class);
        org.robolectric.shadows.ShadowFingerprintManager shadowSensor = org.robolectric.shadow.api.Shadow.extract(sensor);
        shadowSensor.setIsHardwareDetected(true);
        shadowSensor.setDefaultFingerprints(1);
        // With 5 as the last argument, processing also leads to settings.
        Intent request = activationRequest(gateway.issueActivation("Alice", "BANK", "Bank", 1, 5), 0);
        Intent settings = process(request);
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
        // Settings goes on to home by itself, passing the gateway URL along, and then finishes.
        Intent home = Device.nextStarted(HomeActivity.class);
        assertEquals(gateway.url(), home.getStringExtra("pushRegistrationGateway"));
        assertTrue(screen.isFinishing());
    }
}
