/*
 * Authentication screen built on RecognizerFragment. It builds the auth session from AuthParams,
 * can show a button that aborts the session for an external authenticator, and watches face
 * liveness-challenge state. The layout and the button are found by resource name at runtime, not
 * by compiled ids. While the fragment lives, its activity sits in the static AuthView.ctx;
 * onDestroy clears that field only if it still points at this fragment's activity.
 */
package com.veldenia.smma.fragment;

import android.view.View;
import android.widget.ImageButton;

import com.veldenia.smma.FaceLivenessChallengeState;
import com.veldenia.smma.FaceRecognizerState;
import com.veldenia.smma.MultiAuthenticator;
import com.veldenia.smma.param.AuthParams;
import com.veldenia.smma.session.AuthListener;
import com.veldenia.smma.session.AuthSession;
import com.veldenia.smma.session.ExitReason;
import com.veldenia.smma.session.RecognizerSession;
import com.veldenia.smma.view.AuthView;
import com.veldenia.util.ResourceUtil;

public class AuthFragment extends RecognizerFragment<MultiAuthenticator, AuthParams>
        implements AuthListener {

    public static AuthFragment newInstance(AuthParams authParams) {
        return (AuthFragment) setArguments(new AuthFragment(), authParams);
    }

    /**
     * Null until makeRecognitionSession runs, and still null afterwards if the layout has no view
     * with that id.
     */
    public ImageButton externalAuthButton;

    @Override
    protected RecognizerSession makeRecognitionSession(AuthParams authParams) {
        AuthSession session = authParams.makeRecognitionSession(_cameraView);

        // external auth
        int altAuthId = ResourceUtil.getResourceID(getResources(), getActivity()
                .getPackageName(), "external_authenticator_btn",
                "id");
        // getView() must already be non-null here, so the session may be built only after the
        // fragment's view exists; findViewById gives null when no view has the id.
        externalAuthButton = (ImageButton) getView()
                .findViewById(altAuthId);
        // The button is shown only when both the view and an alternate icon exist; otherwise its
        // visibility stays as the layout set it.
        if (externalAuthButton != null &&
                authParams.getAltAuthIcon() != null) {
            externalAuthButton.setImageDrawable(authParams.getIconDrawable
                    (getContext(), authParams.getAltAuthIcon()));
            externalAuthButton.setVisibility(View.VISIBLE);
            externalAuthButton.setOnClickListener(new View
                    .OnClickListener() {
                public void onClick(View view) {
                    // The click reads _recognitionSession when it fires, not the local session,
                    // and does nothing if no session is current.
                    if (_recognitionSession != null) {
                        _recognitionSession
                                .abort(ExitReason.ExternalAuth);
                    }
                }
            });
        }

        return session;
    }

    @Override
    protected int getLayoutId() {
        // Each request for the layout id refreshes the static context to the current activity;
        // onDestroy later clears it.
        AuthView.ctx = getActivity();

        return ResourceUtil.getResourceID(getResources(), getActivity()
                .getPackageName(), "fragment_auth", "layout");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The static field lets go of this activity once its screen is gone.
        if (AuthView.ctx == getActivity()) {
            AuthView.ctx = null;
        }
    }


    /**
     * Pausing needs no handling in this fragment.
     */
    @Override
    public void onRecognitionSessionPaused() {

    }


    public void onRecognitionSessionFinished(ExitReason exitReason,
                                             MultiAuthenticator multiAuthenticator) {
        super.onRecognitionSessionFinished(exitReason, multiAuthenticator);
    }

    @Override
    public void onFaceStateUpdated(FaceRecognizerState faceRecognizerState) {
        // Base handling runs first, then the liveness-challenge check.
        super.onFaceStateUpdated(faceRecognizerState);

        // Challenge state is read only when liveness is in use.
        if (faceRecognizerState.getUseLivenessChallenge()) {
            final FaceLivenessChallengeState faceLivenessChallengeState = faceRecognizerState.getFaceLivenessChallengeState();

            this._logger.debug("________FLC___________");
            this._logger.debug("getChallengeStatus {}", faceLivenessChallengeState.getChallengeStatusString());
            this._logger.debug("getChallengeTarget {}", faceLivenessChallengeState.getChallengeTargetString());
            this._logger.debug("getChallengeFeedback {}", faceLivenessChallengeState.getChallengeFeedbackString());
            this._logger.debug("getFailureStatus {}", faceLivenessChallengeState.getChallengeFailureStatusString());

            // A challenge status of 2 aborts the session with ChallengeFail; any other status is
            // only logged.
            if (faceLivenessChallengeState.getChallengeStatus() == 2) {
            	_recognitionSession.abort(ExitReason.ChallengeFail);
            }
        }
    }
}
