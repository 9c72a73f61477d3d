/*
 * Loads the user's decrypted template and hands it, with the mode and the liveness flag, to an
 * AuthFragment hosted in a generated container view. The fragment's session-finished event or a
 * back press becomes one callback. The reported flag makes report take effect only once, so
 * whichever of a late session event and a back press comes second is ignored. The callback has to
 * be set before a result arrives; otherwise the result is dropped and the activity still finishes.
 */
package com.telrinia.ezbio.android.sdk.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.FrameLayout;

import com.telrinia.ezbio.android.sdk.EzBioSDK;
import com.veldenia.smma.MultiAuthenticator;
import com.veldenia.smma.fragment.AuthFragment;
import com.veldenia.smma.param.AuthParams;
import com.veldenia.smma.session.AuthListener;
import com.veldenia.smma.session.ExitReason;

/**
 * Authenticates the user named by the "user_id" extra by face and/or voice ("auth_mode" 12289
 * face or voice, 12290 face and voice, 12291 face, 12292 voice) in an {@link AuthFragment}. It
 * reports exactly once to its callback, code 0 when the user was recognised and -1 otherwise
 * (also when cancelled or timed out), then finishes.
 */
public class AuthenticationActivity extends AppCompatActivity implements AuthListener {

    public interface AuthenticationActivityCallback {
        void onAuthenticationDone(int code, String message, boolean[] params);
    }

    private AuthenticationActivityCallback callback;
    private boolean useLiveness;
    private boolean reported;

    public void setAuthenticationCallback(AuthenticationActivityCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String userId = getIntent().getStringExtra("user_id");
        // The flag is read once here, and the same value goes to the fragment and back in the
        // report's params array.
        useLiveness = EzBioSDK.getUseLiveness();
        byte[] enrollment;
        try {
            enrollment = EzBioSDK.loadEnrollment(userId);
        } catch (Exception e) {
            // Any failure to load, including a decryption error, is reported as not enrolled, and
            // the activity finishes without setting up a view.
            report(-1, "not enrolled");
            return;
        }
        FrameLayout container = new FrameLayout(this);
        // A generated id is needed because the fragment transaction attaches the fragment by its
        // container id.
        container.setId(View.generateViewId());
        setContentView(container);
        // After recreation the fragment manager restores the existing fragment, so adding a new
        // one here would create a second.
        if (savedInstanceState == null) {
            AuthParams params = new AuthParams(userId, getIntent().getIntExtra("auth_mode", 12289), useLiveness, enrollment);
            getSupportFragmentManager().beginTransaction().add(container.getId(), AuthFragment.newInstance(params)).commit();
        }
    }

    @Override
    public void onRecognitionSessionFinished(ExitReason exitReason, MultiAuthenticator authenticator) {
        // Recognition needs a completed session, an authenticator and a non-empty user in its
        // result. Anything else reports -1, including Completed with an empty user.
        boolean recognised = exitReason == ExitReason.Completed && authenticator != null
                && !authenticator.getAuthenticationResult().getUser().isEmpty();
        report(recognised ? 0 : -1, exitReason.name());
    }

    @Override
    public void onBackPressed() {
        report(-1, ExitReason.Aborted.name());
    }

    private void report(int code, String message) {
        if (reported) {
            return;
        }
        reported = true;
        if (callback != null) {
            // The array carries the liveness setting used for this session.
            callback.onAuthenticationDone(code, message, new boolean[]{useLiveness});
        }
        finish();
    }

    @Override
    public void onRecognitionSessionInit(AuthParams params) {
    }

    @Override
    public void onRecognitionSessionLoaded(AuthParams params, MultiAuthenticator authenticator) {
    }

    @Override
    public void onRecognitionSessionStarted(AuthParams params, MultiAuthenticator authenticator) {
    }

    @Override
    public void onRecognitionSessionPaused() {
    }

    @Override
    public void onRegeneration() {
    }
}
