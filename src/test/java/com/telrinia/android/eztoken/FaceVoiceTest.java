/*
 * Tests face and voice enrollment, authentication and the related Settings switches end to end,
 * driving the app's own screens through Robolectric. The microphone is fed a synthetic voice by
 * speaking, and the camera is fed synthetic frames by showFace, where person 0 and person 1 differ
 * in brightness. enroll and authenticate run the real activities until they finish, and the
 * outcome is read from their result and from the status preferences they write. Each test starts
 * with its own test gateway and a booted device, and the audio source is cleared afterwards, so no
 * test sees another's voice.
 */
package com.telrinia.android.eztoken;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;

import com.telrinia.android.eztoken.activity.EzAuthenticationActivity;
import com.telrinia.android.eztoken.activity.EzEnrollActivity;
import com.telrinia.android.eztoken.activity.HomeActivity;
import com.telrinia.android.eztoken.activity.SettingsActivity;
import com.telrinia.android.eztoken.session.AppPreferences;
import com.telrinia.ezbio.android.sdk.EzBioSDK;
import com.veldenia.smma.session.RecognizerSession;
import com.veldenia.smma.session.dataprovider.CameraDataProvider;
import com.veldenia.smma.session.dataprovider.RecognizerDataProvider;
import com.veldenia.smma.session.state.Running;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import gateway.StandInGateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Face and voice: enrolling, authenticating, switching them on and off in Settings, deleting the profile. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class FaceVoiceTest {

    private Application app;
    /**
     * Started before the device boots, so the app can reach it as soon as it starts; it also
     * answers the token and hash queries in the assertions.
     */
    private StandInGateway gateway;

    @Before
    public void boot() throws Exception {
        // Started first, since activation and hash binding talk to it during the tests.
        gateway = new StandInGateway().start();
        app = Device.boot();
        // Granted at boot for every test; tests that need a refusal deny these again.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // A loudness of 1000 is the level the tests use for speech that counts as voice.
        speaking(1000);
    }

    @After
    public void stop() {
        gateway.stop();
        // Clearing the source keeps the next test from reading this one's synthetic audio.
        ShadowAudioRecord.clearSource();
    }

    /** The microphone hears a voice of this loudness in every other tenth of a second, silence between. */
    static void speaking(int loudness) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private int chunk;

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // chunk counts reads, so even reads are loud and odd reads are silent.
                boolean loud = chunk++ % 2 == 0;
                // Writes 16-bit samples two bytes at a time; a trailing odd byte is left as it
                // was.
                for (int i = offset; i + 1 < offset + size; i += 2) {
                    int sample = loud ? (int) (loudness * Math.sin(i / 7.0)) : 0;
                    // Low byte first, then the high byte from the shift: little-endian PCM.
                    data[i] = (byte) sample;
                    data[i + 1] = (byte) (sample >> 8);
                }
                try {
                    // The short sleep keeps reads from filling buffers faster than a real
                    // microphone would.
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    // An interrupted read returns 0 bytes, which lets the recording thread stop.
                    return 0;
                }
                return size;
            }
        });
    }

    /** A camera frame of the person: their face's brightness, with a little movement. */
    static byte[] face(Camera camera, int person, Random movement) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        // Width times height luma bytes plus half as much again for chroma, the 4:2:0 layout;
        // 640x480 gives 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // Person 0 gets a base of 60 and anyone else 180, so two people differ clearly in
        // brightness.
        int base = person == 0 ? 60 : 180;
        for (int i = 0; i < size.width * size.height; i++) {
            // i % 40 adds a repeating pattern and nextInt(3) adds 0 to 2 of noise; values over 127
            // wrap as signed bytes but keep their unsigned value.
            frame[i] = (byte) (base + (i % 40) + movement.nextInt(3));
        }
        // Chroma set to 128 is the neutral value, so the frame has no colour.
        Arrays.fill(frame, size.width * size.height, frame.length, (byte) 128);
        return frame;
    }

    /** Shows the person's face to the camera of the session until the activity finishes. */
    static void showFace(RecognizerSession session, Activity activity, int person) {
        // Frames sent before the session runs would be lost, so it waits for Running, or for an
        // activity that already ended.
        Device.waitFor(() -> session.getCurrentState() instanceof Running || activity.isFinishing());
        // Seeding with the person makes each person's frame sequence the same on every run.
        Random movement = new Random(person);
        // At most 40 frames, about 4 s of main-looper time in 100 ms steps, stopping early once
        // the activity finishes.
        for (int frame = 0; frame < 40 && !activity.isFinishing(); frame++) {
            for (RecognizerDataProvider provider : (java.util.List<RecognizerDataProvider>) session.getDataProviders()) {
                // Only providers that have opened their camera get frames; the field is read by
                // reflection.
                if (provider instanceof CameraDataProvider && ReflectionHelpers.getField(provider, "camera") != null) {
                    Camera camera = ReflectionHelpers.getField(provider, "camera");
                    shadowOf(camera).invokePreviewCallback(face(camera, person, movement));
                }
            }
            // Each step runs the UI work the frame caused before the next frame is sent.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }

    /** Enrolls the person's face and voice through the app's enrollment screen; returns its result. */
    static EzEnrollActivity enroll(Intent request, int person) {
        EzEnrollActivity enrollment = Robolectric.buildActivity(EzEnrollActivity.class, request).setup().get();
        // The session is read from the activity's session field, so the face goes to the exact
        // session it started.
        showFace(ReflectionHelpers.getField(enrollment, "session"), enrollment, person);
        Device.waitFor(enrollment::isFinishing);
        return enrollment;
    }

    /** Authenticates the person through the app's authentication screen, which stores the code. */
    static EzAuthenticationActivity authenticate(Intent request, int person) {
        EzAuthenticationActivity authentication = Robolectric.buildActivity(EzAuthenticationActivity.class, request).setup().get();
        // Waits for the recognition fragment, or for the screen to end by itself when there is
        // nothing to check.
        Device.waitFor(() -> authentication.getSupportFragmentManager().getFragments().size() > 0 || authentication.isFinishing());
        if (!authentication.isFinishing()) {
            // The session sits in the first fragment's _recognitionSession field.
            RecognizerSession session = ReflectionHelpers.getField(authentication.getSupportFragmentManager().getFragments().get(0), "_recognitionSession");
            showFace(session, authentication, person);
            // Moves the main looper 31 s ahead, so delayed tasks in that span run before waiting
            // for the screen to finish.
            ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
            Device.waitFor(authentication::isFinishing);
        }
        return authentication;
    }

    static int authCode() {
        // -99 is returned when no authCode has been stored, so a missing result is not read as
        // success.
        return org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("authStatus", 0).getInt("authCode", -99);
    }

    @Test
    public void anEnrolledFaceAuthenticatesAndAnotherFaceDoesNot() {
        String user = AppPreferences.getInstance(app).getUserBioId();
        Intent enrollRequest = new Intent(app, EzEnrollActivity.class).putExtra("user_id", user).putExtra("enrollment_type", 8961);
        EzEnrollActivity enrollment = enroll(enrollRequest, 0);
        // A result code of 0 and an arg0 status of 0 both mark a finished enrollment.
        assertEquals(0, shadowOf(enrollment).getResultCode());
        assertEquals(0, app.getSharedPreferences("enrollmentStatus", 0).getInt("arg0", -1));
        assertTrue(EzBioSDK.isUserEnrolled(user, 8961));

        Intent face = new Intent(app, EzAuthenticationActivity.class).putExtra("user_id", user).putExtra("auth_mode", 12291);
        // Liveness is switched on before authenticating, so the moving frames from showFace are
        // needed to pass.
        EzBioSDK.setUseLiveness(true);
        authenticate(face, 0);
        assertEquals(0, authCode());
        // Person 1's brighter face must not match, so any code other than 0 counts as refused.
        authenticate(face, 1);
        assertFalse(authCode() == 0);
    }

    @Test
    public void anEnrollmentWhosePermissionRequestIsInterruptedEndsAsRefused() {
        // Both permissions are refused, so enrollment has to ask for them through its permissions
        // fragment.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        EzEnrollActivity enrollment = Robolectric.buildActivity(EzEnrollActivity.class, new Intent(app, EzEnrollActivity.class)
                .putExtra("user_id", AppPreferences.getInstance(app).getUserBioId()).putExtra("enrollment_type", 8961)).setup().get();
        Device.waitFor(() -> enrollment.getSupportFragmentManager().findFragmentByTag("com.veldenia.perms") != null);
        // Empty permission and result arrays are what an interrupted request delivers; 0x7e1 is
        // the request code the fragment expects.
        enrollment.getSupportFragmentManager().findFragmentByTag("com.veldenia.perms").onRequestPermissionsResult(0x7e1, new String[0], new int[0]);
        Device.waitFor(enrollment::isFinishing);
        // The refusal is recorded as "Perms" in arg1 of the enrollment status.
        assertEquals("Perms", app.getSharedPreferences("enrollmentStatus", 0).getString("arg1", null));
    }

    /** Switches face and voice on in Settings, enrolling the first person, and waits for the gateway's answer. */
    private SettingsActivity switchOnInSettings() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().windowFocusChanged(true).get();
        // The toggle asks first, and only after the user confirms does it start enrollment for a
        // result.
        settings.findViewById(R.id.bioToggle).performClick();
        Device.waitFor(() -> Device.screen(settings).contains(app.getString(R.string.start_enroll_msg)));
        // Confirms the prompt, after which Settings starts the enrollment activity.
        PinSettingsTest.pressOk();
        // The enrollment Settings started is run with person 0, and its result is handed back to
        // Settings.
        ShadowActivity.IntentForResult request = shadowOf(settings).getNextStartedActivityForResult();
        PinSettingsTest.returnResult(settings, request.intent, enroll(request.intent, 0));
        // Waits both for the setting and for an entry in sendBioHashStatus, which shows the
        // gateway has answered.
        Device.waitFor(() -> AppPreferences.getInstance(app).isBioAuthEnabled()
                && !app.getSharedPreferences("sendBioHashStatus", 0).getAll().isEmpty());
        return settings;
    }

    /** Answers the face check the screen asked for with the person's face. */
    private static void answerFaceCheck(Activity caller, int person) {
        // Takes the authentication request the screen started for a result, runs it with the
        // person and returns its result.
        ShadowActivity.IntentForResult request = shadowOf(caller).getNextStartedActivityForResult();
        PinSettingsTest.returnResult(caller, request.intent, authenticate(request.intent, person));
    }

    @Test
    public void settingsSwitchFaceAndVoiceOnBindingTheHashAtTheGatewayAndOffAfterAFaceCheck() throws Exception {
        // The account must be activated first, so the gateway holds a token the hash can be bound
        // to.
        ActivationTest.process(ActivationTest.activationRequest(gateway.issueActivation("Alice", "BANK", "Bank", 1, -1), 0));
        SettingsActivity settings = switchOnInSettings();
        // The same hash has to be in the preferences, at the gateway and in the SDK for the
        // binding to be consistent.
        String hash = AppPreferences.getInstance(app).getUserBioHash();
        assertEquals(hash, gateway.tokensOf("Alice", "BANK").get(0).bioHash);
        assertEquals(hash, EzBioSDK.getBiometricHash(AppPreferences.getInstance(app).getUserBioId(), 8961));

        // Switching off asks for a face check first, and the face of person 0 passes it.
        settings.findViewById(R.id.bioToggle).performClick();
        answerFaceCheck(settings, 0);
        assertFalse(AppPreferences.getInstance(app).isBioAuthEnabled());
    }

    @Test
    public void switchingFaceAndVoiceOnWhileThePinIsOnMakesThemTheOnlyMethod() throws Exception {
        ActivationTest.process(ActivationTest.activationRequest(gateway.issueActivation("Alice", "BANK", "Bank", 1, -1), 0));
        SettingsActivity settings = PinSettingsTest.setPinInSettings("2580");
        // With the PIN on, the toggle asks for the PIN before it offers to enroll.
        settings.findViewById(R.id.bioToggle).performClick();
        // The PIN set above is entered into the prompt that the toggle opened.
        TransactionTest.enterPin(settings, "2580");
        Device.waitFor(() -> Device.screen(settings).contains(app.getString(R.string.start_enroll_msg)));
        PinSettingsTest.pressOk();
        ShadowActivity.IntentForResult request = shadowOf(settings).getNextStartedActivityForResult();
        PinSettingsTest.returnResult(settings, request.intent, enroll(request.intent, 0));
        Device.waitFor(() -> gateway.tokensOf("Alice", "BANK").get(0).bioHash != null);
        Device.waitFor(() -> AppPreferences.getInstance(app).isBioAuthEnabled());
        // Once face and voice are on, the PIN is switched off and Settings stays open.
        assertFalse(AppPreferences.getInstance(app).isPinEnabled());
        assertFalse(settings.isFinishing());
    }

    @Test
    public void deletingTheProfileRemovesTheTemplateAndUnbindsTheHash() throws Exception {
        ActivationTest.process(ActivationTest.activationRequest(gateway.issueActivation("Alice", "BANK", "Bank", 1, -1), 0));
        SettingsActivity settings = switchOnInSettings();
        // Deletion asks for confirmation, then for a face check, before anything is removed.
        settings.findViewById(R.id.deletelayout).performClick();
        Device.waitFor(() -> Device.screen(settings).contains(app.getString(R.string.user_delete_prompt)));
        PinSettingsTest.pressOk();
        answerFaceCheck(settings, 0);
        Device.waitFor(() -> !EzBioSDK.isUserEnrolled(AppPreferences.getInstance(app).getUserBioId(), 8961));
        // Deleting the profile clears the bound hash both at the gateway and in the preferences.
        assertEquals(null, gateway.tokensOf("Alice", "BANK").get(0).bioHash);
        assertEquals(null, AppPreferences.getInstance(app).getUserBioHash());
    }

    @Test
    public void aCodeBehindFaceAndVoiceOpensAfterAMatchAndTheCameraAndMicrophoneGranted() throws Exception {
        ActivationTest.process(ActivationTest.activationRequest(gateway.issueActivation("Alice", "BANK", "Bank", 1, -1), 0));
        HomeActivity home = HomeTest.openHome();
        HomeTest.row(home, 0);
        switchOnInSettings();
        // The permissions are taken back after enrolling, so opening a code has to ask for them
        // again.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        HomeTest.row(home, 0).findViewById(R.id.optionsBtn).performClick();
        // The camera is requested first, then the microphone, each in its own request; the loop
        // checks that order.
        for (String permission : new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}) {
            ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
            assertEquals(permission, request.requestedPermissions[0]);
            shadowOf(app).grantPermissions(permission);
            // The grant goes to the shadow first and then to the activity's callback, so a later
            // permission check agrees with the result.
            home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        }
        // Only after both grants does Home start the face check that opens the code.
        answerFaceCheck(home, 0);
        Device.waitFor(() -> Device.screen(home).contains(app.getString(R.string.otp_dlg_title)));
        // Fails unless the dialog shows the token seed's code for this step or the step before.
        Device.shownCode(Device.screen(home), gateway.tokensOf("Alice", "BANK").get(0).seed);
    }

    @Test
    public void homeAsksToEnrollAgainAfterTheEngineChangeAndRemovesTheOldTemplate() throws Exception {
        String user = AppPreferences.getInstance(app).getUserBioId();
        // Enrolls without an enrollment_type, so a template exists before the engine-change check
        // runs.
        enroll(new Intent(app, EzEnrollActivity.class).putExtra("user_id", user), 0);
        AppPreferences.getInstance(app).setUserBioHash("old-hash");
        // These flags, together with an older hash, are what Home treats as data from before the
        // engine change.
        app.getSharedPreferences("pre86", 0).edit().putBoolean("isPre86", true).putBoolean("userBioExists", true).commit();
        HomeTest.addAccount(app, "Alice", "Bank", "1111222233334444");
        HomeActivity home = HomeTest.openHome();
        Device.waitFor(() -> Device.screen(home).contains(app.getString(R.string.repeat_face_voice_registration)));
        PinSettingsTest.pressOk();
        // Pressing OK on the prompt removes the old template and hash, and records ezbioCheck so
        // the check is done.
        assertFalse(EzBioSDK.isUserEnrolled(user, 8961));
        assertEquals(null, AppPreferences.getInstance(app).getUserBioHash());
        assertTrue(app.getSharedPreferences("appSettings", 0).getBoolean("ezbioCheck", false));
    }
}
