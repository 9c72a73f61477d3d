/*
 * Ties a recognition session to the fragment lifecycle. onCreateView inflates the subclass layout
 * and keeps its root as the camera view when it is an AuthView. onStart builds the session from
 * the params that setArguments parcelled and registers the fragment as both session and state
 * listener; onPause aborts the session. The finished flag, set when the session reports its end,
 * stops both of these from acting on an ended session. Most listener callbacks are empty hooks for
 * subclasses.
 */
package com.veldenia.smma.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.veldenia.smma.FaceRecognizerState;
import com.veldenia.smma.MultiRecognizer;
import com.veldenia.smma.VoiceRecognizerState;
import com.veldenia.smma.param.SmmaParams;
import com.veldenia.smma.session.ExitReason;
import com.veldenia.smma.session.RecognizerSession;
import com.veldenia.smma.view.AuthView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs a recognition session while it is shown: the session starts once the view exists, is
 * aborted when the fragment pauses, and its end is reported to the activity when that listens
 * for sessions (RecognitionSessionListener).
 */
public abstract class RecognizerFragment<T extends MultiRecognizer, P extends SmmaParams<T>> extends Fragment
        implements RecognizerSession.RecognitionSessionListener<T, P>, RecognizerSession.RecognitionStateListener {

    /**
     * Key of the params in the argument bundle; setArguments writes it and onStart reads it.
     */
    private static final String PARAMS = "params";

    protected AuthView _cameraView;
    protected RecognizerSession _recognitionSession;
    protected Logger _logger = LoggerFactory.getLogger(getClass());
    private boolean finished;

    /**
     * Puts the params in a fresh bundle, replacing any arguments the fragment had, and returns the
     * same fragment for chaining.
     */
    public static Fragment setArguments(Fragment fragment, SmmaParams params) {
        Bundle arguments = new Bundle();
        arguments.putParcelable(PARAMS, params);
        fragment.setArguments(arguments);
        return fragment;
    }

    protected abstract RecognizerSession makeRecognitionSession(P params);

    protected abstract int getLayoutId();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutId(), container, false);
        // Null when the layout's root is not an AuthView, so subclasses must allow for a missing
        // camera view.
        _cameraView = view instanceof AuthView ? (AuthView) view : null;
        return view;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onStart() {
        super.onStart();
        // The session is built at most once per fragment instance; a later onStart after a stop
        // keeps the existing session and does not call start again.
        if (_recognitionSession == null && !finished) {
            // getArguments is null if setArguments was never called, so it must be called before
            // the fragment is shown.
            P params = getArguments().getParcelable(PARAMS);
            _recognitionSession = makeRecognitionSession(params);
            _recognitionSession.addListener(this);
            _recognitionSession.addStateListener(this);
            _recognitionSession.start();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // abort is sent only while the session has not reported its end, and the session reference
        // is kept afterwards.
        if (_recognitionSession != null && !finished) {
            _recognitionSession.abort();
        }
    }

    @Override
    public void onRecognitionSessionInit(P params) {
    }

    @Override
    public void onRecognitionSessionLoaded(P params, T recognizer) {
    }

    @Override
    public void onRecognitionSessionStarted(P params, T recognizer) {
    }

    @Override
    public void onRecognitionSessionPaused() {
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onRecognitionSessionFinished(ExitReason exitReason, T recognizer) {
        // Set before forwarding, so a later onPause or onStart leaves the ended session alone.
        finished = true;
        _logger.debug("session finished: {}", exitReason);
        // The activity is told only when it implements the listener; the unchecked cast assumes
        // its type parameters match.
        if (getActivity() instanceof RecognizerSession.RecognitionSessionListener) {
            ((RecognizerSession.RecognitionSessionListener<T, P>) getActivity()).onRecognitionSessionFinished(exitReason, recognizer);
        }
    }

    @Override
    public void onRegeneration() {
    }

    @Override
    public void onFaceStateUpdated(FaceRecognizerState state) {
    }

    @Override
    public void onVoiceStateUpdated(VoiceRecognizerState state) {
    }

    @Override
    public void onFaceUnavailable() {
    }

    @Override
    public void onVoiceUnavailable() {
    }
}
