/*
 * Enrollment session built on the generic session's state chain. ReserveEnrollmentSpace is
 * inserted, and optionally a Paused state, before the recognizer starts. The running state is
 * Enrolling, and SaveEnrollment is added before the final Stopped state. Enrolling finishes on a
 * data callback once the recognizer reports enrollment done. Without voice mode it also waits
 * until the timeout provider shows at least FACE_ONLY_MIN_MS elapsed. Unlike authentication, a
 * separate silence timeout provider can end the session with SilenceTimedOut.
 */
package com.veldenia.smma.session;

import android.app.Activity;

import bolts.Task;

import com.veldenia.smma.MultiEnroller;
import com.veldenia.smma.MultiRecognizer;
import com.veldenia.smma.param.EnrollParams;
import com.veldenia.smma.result.EnrollSessionResult;
import com.veldenia.smma.session.dataprovider.RecognizerDataProvider;
import com.veldenia.smma.session.state.Paused;
import com.veldenia.smma.session.state.ReserveEnrollmentSpace;
import com.veldenia.smma.session.state.Running;
import com.veldenia.smma.session.state.SaveEnrollment;
import com.veldenia.smma.session.time.TimeoutProvider;

import java.util.List;
import java.util.concurrent.Executor;

@SuppressWarnings("WeakerAccess")
public class EnrollSession extends RecognizerSession<MultiEnroller, EnrollParams, EnrollListener, EnrollSession> {
    // Instance Vars
    protected boolean _pauseBeforeRecognition;

    // Constructor
    public EnrollSession(Activity context,
                         EnrollParams params,
                         List<RecognizerDataProvider> dataProviders,
                         TimeoutProvider timeoutProvider,
                         TimeoutProvider silenceTimeoutProvider) {
        // Null executors select the base defaults for the main and background executors.
        this(context, params, dataProviders, timeoutProvider, silenceTimeoutProvider, null, null);
    }

    public EnrollSession(Activity context,
                         EnrollParams params,
                         List<RecognizerDataProvider> dataProviders,
                         TimeoutProvider enrollmentTimeoutProvider,
                         TimeoutProvider silenceTimeoutProvider,
                         Executor executor,
                         Executor backgroundExecutor) {
        // The silence provider is kept by the base class. When it fires, onTimeout maps it to
        // SilenceTimedOut instead of TimedOut.
        super(context, params, dataProviders, enrollmentTimeoutProvider, silenceTimeoutProvider, executor, backgroundExecutor);
        _sessionResult = new EnrollSessionResult(params);
        // By default, recognition starts straight after space is reserved, with no pause.
        _pauseBeforeRecognition = false;
    }

    // Instance Methods (this...)

    public void savingEnrollment() {
        // Notifies every registered listener in registration order; a listener added twice is
        // called twice.
        for (EnrollListener l : _listeners) {
            l.onSavingEnrollment(this);
        }
    }

    public void setPauseBeforeRecognition(boolean _pauseBeforeRecognition) {
        // Must be set before start(); the flag is read only while createStartRecognizerState
        // assembles the chain.
        this._pauseBeforeRecognition = _pauseBeforeRecognition;
    }

    @Override
    public Task<ExitReason> createStartRecognizerState(Task<ExitReason> transition, EnrollSession session) {
        // The resulting order is ReserveEnrollmentSpace, then an optional Paused (flag false),
        // then the base StartRecognizer. Each step is attached with onSuccessTask, so a failed
        // reservation skips the rest.
        transition = transition.onSuccessTask(new ReserveEnrollmentSpace(session), getExecutor());

        if (_pauseBeforeRecognition) {
            transition = transition.onSuccessTask(new Paused(session, false), getExecutor());
        }

        return super.createStartRecognizerState(transition, session);
    }

    @Override
    public Task<ExitReason> createRunningState(Task<ExitReason> transition, EnrollSession session) {
        return transition.onSuccessTask(new Enrolling(session), getExecutor());
    }

    @Override
    public Task<ExitReason> createStoppedState(Task<ExitReason> transition, EnrollSession session) {
        // SaveEnrollment uses onSuccessTask, so it runs only if the stop steps before it
        // succeeded. A fault or cancel skips the save, while Stopped still runs because the base
        // attaches it with continueWithTask.
        transition = transition.onSuccessTask(new SaveEnrollment(session), getExecutor());
        return super.createStoppedState(transition, session);
    }

    // Inner Classes
    protected class Enrolling extends Running<MultiEnroller, EnrollParams, EnrollSession> {
        /**
         * 6000 ms, i.e. six seconds of session time as reported by the main timeout provider.
         */
        public static final int FACE_ONLY_MIN_MS = 6000;

        public Enrolling(EnrollSession recognitionSession) {
            super(recognitionSession);
        }

        // Unless the recognizer uses voice, enrollment only counts as done
        // once FACE_ONLY_MIN_MS have also elapsed.
        protected boolean isEnrollmentDoneLongEnough() {
            // Voice mode defers entirely to the recognizer's done flag. Example for face only:
            // done at 4500 ms elapsed gives false; the same done flag at 6200 ms gives true.
            if (EnrollSession.this._recognizer.usesMode(MultiRecognizer.VOICE)) {
                return _recognitionSession.getRecognizer().isEnrollmentDone();
            } else if (!_recognitionSession.getRecognizer().isEnrollmentDone()) {
                return false;
            } else if (EnrollSession.this._timeoutProvider.getElapsedTimeMS() < FACE_ONLY_MIN_MS) {
                return false;
            } else {
                return true;
            }
        }

        @Override
        protected void onRecognitionDataReceived(int dataProviderType) {
            // The check runs only when data arrives, so a face-only enrollment that is done early
            // completes on the first data callback after 6000 ms.
            if (isEnrollmentDoneLongEnough()) {
                _recognitionSession.getExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        exit(ExitReason.Completed);
                    }
                });
            }
        }
    }
}
