/*
 * Authentication session built on the generic session's state chain. It swaps in an Authenticating
 * running state, optionally followed by a Paused state, and starts data providers with an extra
 * false flag. The result object is an AuthSessionResult built from the same params. Authenticating
 * ignores each data callback until the recognizer's authentication result names a non-empty user,
 * then exits with Completed. No silence timeout provider is given, so every timeout ends the
 * session as TimedOut.
 */
package com.veldenia.smma.session;

import android.app.Activity;

import bolts.Task;

import com.veldenia.smma.MultiAuthenticator;
import com.veldenia.smma.param.AuthParams;
import com.veldenia.smma.result.AuthSessionResult;
import com.veldenia.smma.session.dataprovider.RecognizerDataProvider;
import com.veldenia.smma.session.state.Paused;
import com.veldenia.smma.session.state.RecognizerSessionState;
import com.veldenia.smma.session.state.Running;
import com.veldenia.smma.session.state.StartDataProviders;
import com.veldenia.smma.session.time.TimeoutProvider;

import java.util.List;
import java.util.concurrent.Executor;

@SuppressWarnings("WeakerAccess")
public class AuthSession extends RecognizerSession<MultiAuthenticator, AuthParams, AuthListener, AuthSession> {
    // Instance Vars
    protected boolean _pauseAfterRecognition = false;

    // Construction
    public AuthSession(Activity context,
                       AuthParams params,
                       List<RecognizerDataProvider> dataProviders,
                       TimeoutProvider timeoutProvider) {
        // Null executors fall through to the base defaults: a main-looper handler executor and
        // Task.BACKGROUND_EXECUTOR.
        this(context, params, dataProviders, timeoutProvider, null, null);
    }

    public AuthSession(Activity context,
                       AuthParams params,
                       List<RecognizerDataProvider> dataProviders,
                       TimeoutProvider timeoutProvider,
                       Executor executor,
                       Executor backgroundExecutor) {
        // The silence timeout provider is passed as null, so the base onTimeout can never choose
        // SilenceTimedOut here.
        super(context, params, dataProviders, timeoutProvider, null, executor, backgroundExecutor);
        // The result must be set here because the base class reads _sessionResult in
        // setRecognizer, abort and recognitionFinished.
        _sessionResult = new AuthSessionResult(params);
    }

    // Instance Methods
    public void setPauseAfterRecognition(boolean pauseAfterRecognition) {
        // Call this before start(); createRunningState reads the flag only once, while start()
        // assembles the chain.
        this._pauseAfterRecognition = pauseAfterRecognition;
    }

    @Override
    public Task<ExitReason> createRunningState(Task<ExitReason> transition, AuthSession session) {
        // onSuccessTask runs Authenticating only if every earlier step succeeded; a fault or
        // cancel skips it and reaches the stop states.
        Task<ExitReason> runningState = transition.onSuccessTask(new Authenticating(session), getExecutor());
        if (_pauseAfterRecognition) {
            // With the flag set, a successful authentication is followed by Paused (flag true)
            // before the stop states run.
            runningState = runningState.onSuccessTask(new Paused(session, true), getExecutor());
        }
        return runningState;
    }

    @Override
    protected RecognizerSessionState<MultiAuthenticator, AuthParams, AuthSession> createStartDataProvidersState() {
        // Unlike the base factory, StartDataProviders gets a third argument, false.
        return new StartDataProviders<>(getRecognitionSession(), _dataProviders, false);
    }

    // Inner Classes
    protected class Authenticating extends Running<MultiAuthenticator, AuthParams, AuthSession> {
        public Authenticating(AuthSession recognitionSession) {
            super(recognitionSession);
        }

        @Override
        protected void onRecognitionDataReceived(int dataProviderType) {
            // An empty user means no match yet, so the state keeps waiting for the next data
            // callback.
            if (_recognitionSession.getRecognizer().getAuthenticationResult().getUser().isEmpty()) {
                return;
            }

            authenticated();
        }

        protected void authenticated() {
            // The exit is posted to the session executor (the main looper by default) instead of
            // running on the thread that delivered the data.
            _recognitionSession.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    exit(ExitReason.Completed);
                }
            });
        }
    }
}
