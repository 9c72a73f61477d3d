/*
 * Builds the enrollment parameters and a preview view in onCreate, starts an enrollment session
 * fed by the camera and microphone in onStart, and aborts it in onPause. When the session ends as
 * Completed, the template it produced is saved encrypted through EzBioSDK. Every other exit, and a
 * failed save, reports -1. The session is created at most once per activity instance and never
 * after a report, so coming back to the foreground after an abort does not start it again.
 */
package com.telrinia.ezbio.android.sdk.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.telrinia.ezbio.android.sdk.EzBioSDK;
import com.veldenia.smma.MultiEnroller;
import com.veldenia.smma.param.EnrollParams;
import com.veldenia.smma.session.EnrollListener;
import com.veldenia.smma.session.EnrollSession;
import com.veldenia.smma.session.ExitReason;
import com.veldenia.smma.session.dataprovider.CameraDataProvider;
import com.veldenia.smma.session.dataprovider.MicrophoneDataProvider;
import com.veldenia.smma.session.dataprovider.RecognizerDataProvider;
import com.veldenia.smma.session.time.TimeoutProvider;
import com.veldenia.smma.view.AuthView;

import java.util.Arrays;

/**
 * Enrolls the face and voice of the user named by the "user_id" extra ("uid" when that is absent)
 * with the "enrollment_type" extra (8961, face and voice). It reports once to its callback,
 * status 0 on success and -1 otherwise, sets that status as its result and finishes.
 */
public class EnrollmentActivity extends AppCompatActivity implements EnrollListener {

    public interface EnrollmentActivityCallback {
        void onEnrollmentDone(int status, String message);
    }

    /** How long an enrollment may take, and how long the user may stay silent. */
    static final long TIMEOUT_MS = 60000;
    static final long SILENCE_TIMEOUT_MS = 15000;

    private EnrollmentActivityCallback callback;
    private EnrollParams params;
    private EnrollSession session;
    private AuthView preview;
    /**
     * Set by the first report; later finish events and lifecycle calls do nothing after it.
     */
    private boolean reported;

    public void setEnrollmentCallback(EnrollmentActivityCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String userId = getIntent().getStringExtra("user_id");
        if (userId == null) {
            userId = getIntent().getStringExtra("uid");
        }
        params = new EnrollParams(this, userId, getIntent().getIntExtra("enrollment_type", 8961));
        preview = new AuthView(this);
        setContentView(preview);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The null check keeps a second onStart from creating a second session, and the reported
        // check keeps a finished activity from starting one.
        if (session == null && !reported) {
            // The camera provider draws on the surface holder of the preview created in onCreate,
            // so that view must exist before this runs.
            session = new EnrollSession(this, params,
                    Arrays.<RecognizerDataProvider>asList(new CameraDataProvider(preview.getHolder()), new MicrophoneDataProvider()),
                    new TimeoutProvider(TIMEOUT_MS), new TimeoutProvider(SILENCE_TIMEOUT_MS));
            session.addListener(this);
            session.start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (session != null && !reported) {
            // Aborting leaves the session field set, so the enrollment ends when the activity
            // leaves the foreground instead of resuming later.
            session.abort();
        }
    }

    @Override
    public void onRecognitionSessionFinished(ExitReason exitReason, MultiEnroller enroller) {
        if (exitReason != ExitReason.Completed) {
            report(-1, exitReason.name());
            return;
        }
        try {
            // The template is taken from the params object the session filled, and saving it
            // replaces any earlier template of the user.
            EzBioSDK.saveEnrollment(params.getUserId(), params.getEnrollmentStore().getBytes());
            report(0, exitReason.name());
        } catch (Exception e) {
            // A save failure reports the exception's message, which may be null.
            report(-1, e.getMessage());
        }
    }

    private void report(int status, String message) {
        if (reported) {
            return;
        }
        reported = true;
        if (callback != null) {
            callback.onEnrollmentDone(status, message);
        }
        // The status also becomes the activity result code, so a caller that started this activity
        // for a result sees 0 or -1 there.
        setResult(status);
        finish();
    }

    @Override
    public void onSavingEnrollment(EnrollSession session) {
    }

    @Override
    public void onRecognitionSessionInit(EnrollParams params) {
    }

    @Override
    public void onRecognitionSessionLoaded(EnrollParams params, MultiEnroller enroller) {
    }

    @Override
    public void onRecognitionSessionStarted(EnrollParams params, MultiEnroller enroller) {
    }

    @Override
    public void onRecognitionSessionPaused() {
    }

    @Override
    public void onRegeneration() {
    }
}
