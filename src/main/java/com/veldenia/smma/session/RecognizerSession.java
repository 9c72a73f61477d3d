/*
 * Drives one recognition session as a chain of Bolts tasks, one state per step. start() builds
 * Inited, then a foreground chain (permissions, data providers) in parallel with a background
 * chain (load recognizer), then StartRecognizer and Running. After these come StopDataProviders,
 * StopRecognizer and Stopped, which run even after a failure. States report themselves through
 * enter/exit. Provider callbacks, timeouts, abort and unPause are forwarded to the current
 * foreground state, and exceptions from them become a state exit posted to the executor.
 * Subclasses reshape the chain through the create* hooks and fan events out through the notifier
 * methods.
 */
package com.veldenia.smma.session;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import bolts.Continuation;
import bolts.Task;
import bolts.TaskCompletionSource;

import com.veldenia.smma.FaceRecognizerState;
import com.veldenia.smma.MultiRecognizer;
import com.veldenia.smma.VoiceRecognizerState;
import com.veldenia.smma.param.EnrollParams;
import com.veldenia.smma.param.SmmaParams;
import com.veldenia.smma.result.RecognizerSessionResult;
import com.veldenia.smma.session.dataprovider.RecognizerDataProvider;
import com.veldenia.smma.session.executors.HandlerExecutor;
import com.veldenia.smma.session.state.GetPermissions;
import com.veldenia.smma.session.state.Inited;
import com.veldenia.smma.session.state.LoadRecognizer;
import com.veldenia.smma.session.state.Paused;
import com.veldenia.smma.session.state.RecognizerSessionState;
import com.veldenia.smma.session.state.Running;
import com.veldenia.smma.session.state.StartDataProviders;
import com.veldenia.smma.session.state.StartRecognizer;
import com.veldenia.smma.session.state.StopDataProviders;
import com.veldenia.smma.session.state.StopRecognizer;
import com.veldenia.smma.session.state.Stopped;
import com.veldenia.smma.session.time.TimeoutProvider;
import com.veldenia.util.BoltsUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.json.JSONException;

/**
 * C is the concrete session type itself, so hooks and states receive, for example, an AuthSession
 * without casting.
 */
@SuppressWarnings("TryWithIdenticalCatches")
public class RecognizerSession<T extends MultiRecognizer,
        P extends SmmaParams<T>,
        U extends RecognizerSession.RecognitionSessionListener<T,P>,
        C extends RecognizerSession<T,P,U,C>>
        implements
        RecognizerDataProvider.RecognitionDataListener,
        TimeoutProvider.TimeoutListener {

    // Static Constants
    public static final String FIELD_NAME = "session";

    // Instance Vars
    protected Activity _context;
    protected Logger _logger = LoggerFactory.getLogger(getClass());
    protected P _params;
    protected T _recognizer;
    protected List<RecognizerDataProvider> _dataProviders;
    protected Executor _executor;
    protected Executor _backgroundExecutor;
    /**
     * Current foreground state, set by enter(). It is not cleared by exit(), so it keeps receiving
     * callbacks until the next foreground state enters.
     */
    protected RecognizerSessionState<T, P, C> _state;
    /**
     * Background state (LoadRecognizer in the default chain); set on enter and cleared on exit.
     */
    protected RecognizerSessionState<T, P, C> _backgroundState;
    protected List<U> _listeners;
    protected File _sessionLogDir;
    protected RecognizerSessionResult<T, P> _sessionResult;
    protected Exception _lastException;
    /**
     * Provider error recorded by states through setErrorCode; this class only stores and returns
     * it.
     */
    protected RecognizerDataProvider.DataProviderError _errorCode;
    protected TimeoutProvider _timeoutProvider;
    /**
     * Compared by identity in onTimeout to tell a silence timeout from the main one.
     */
    protected TimeoutProvider _silenceTimeoutProvider;
    protected List<RecognitionStateListener> _stateListeners;

    // Construction
    public RecognizerSession(Activity context,
                             P params,
                             List<RecognizerDataProvider> dataProviders,
                             TimeoutProvider timeoutProvider,
                             TimeoutProvider silenceTimeoutProvider,
                             Executor executor,
                             Executor backgroundExecutor) {
        System.out.println(">>RecognizerSession constructor enters...");
        _context = context;
        _params = params;
        _dataProviders = new ArrayList<>();
        // The providers go into a new list, so later changes to the caller's list do not alter the
        // session's list; a null list throws here.
        _dataProviders.addAll(dataProviders);
        // Default foreground executor wraps a Handler on the main looper.
        _executor = executor == null ? new HandlerExecutor(new Handler(Looper.getMainLooper())) : executor;
        // Without a background executor, Task.BACKGROUND_EXECUTOR is used.
        _backgroundExecutor = backgroundExecutor == null ? Task.BACKGROUND_EXECUTOR : backgroundExecutor;
        _listeners = new ArrayList<>();
        _stateListeners = new ArrayList<>();
        _timeoutProvider = timeoutProvider;
        _silenceTimeoutProvider = silenceTimeoutProvider;
        // No state is current until the chain's first state calls enter().
        _state = null;
        System.out.println(">>RecognizerSession constructor exits...");
    }

    // Accessors
    public RecognizerSessionResult getSessionResult() { return _sessionResult; }

    public Activity getContext() { return _context; }

    public List<RecognizerDataProvider> getDataProviders() { return _dataProviders; }

    public void start() {
        System.out.println(">>RecognizerSession start enters...");
        // The whole chain is assembled first. transition.setResult(ExitReason.None) is called only
        // after every state has been attached.
        TaskCompletionSource<ExitReason> transition = new TaskCompletionSource<>();

        // This task stays incomplete until the setResult call below, so no state runs while the
        // chain is being built.
        Task<ExitReason> sessionStatus = transition.getTask();

        // These instances serve directly as the Continuations of the parallel chains; each array
        // runs in order inside its chain.
        RecognizerSessionState[] foreground = {createGetPermissionsState(), createStartDataProvidersState()};

        RecognizerSessionState[] background = {createLoadRecognizerState()};

        // The order Inited, parallel start, StartRecognizer, Running is fixed here; subclasses
        // change steps only through the create* hooks.
        sessionStatus = createInitState(sessionStatus, getRecognitionSession());
        sessionStatus = createParallelStates(sessionStatus, foreground, background);
        sessionStatus = createStartRecognizerState(sessionStatus, getRecognitionSession());
        sessionStatus = createRunningState(sessionStatus, getRecognitionSession());
        // The stop states are attached with continueWithTask, not onSuccessTask, as Stopped is in
        // createStoppedState.
        sessionStatus = sessionStatus.continueWithTask(createStopDataProvidersState(), getExecutor());
        sessionStatus = sessionStatus.continueWithTask(createStopRecognizerState(), getExecutor());
        // The returned task is not kept; Stopped is the end of the chain.
        createStoppedState(sessionStatus, getRecognitionSession());
        // From here the states run asynchronously on their executors, and start() returns before
        // any of them finishes.
        transition.setResult(ExitReason.None);
        System.out.println(">>RecognizerSession start exits...");
    }

    /**
     * After teardown, every forwarding method and the posted error runnable see a null _state and
     * do nothing.
     */
    public void teardown() {
        _listeners.clear();
        _stateListeners.clear();
        _context = null;
        _recognizer = null;
        _dataProviders = null;
        _timeoutProvider = null;
        _silenceTimeoutProvider = null;
        _sessionResult = null;
        _state = null;
        _backgroundState = null;
    }

    public void addListener(U listener) {
        // Null listeners are dropped, but duplicates are kept and notified once per registration.
        if(listener != null) {
            _listeners.add(listener);
        }
    }

    @SuppressWarnings("unused")
    public void removeListener(U listener) {
        // Removes only the first matching registration.
        _listeners.remove(listener);
    }

    public void addStateListener(RecognitionStateListener stateListener) {
        _stateListeners.add(stateListener);
    }

    public void removeStateListener(RecognitionStateListener stateListener) {
        _stateListeners.remove(stateListener);
    }

    public RecognizerDataProvider.DataProviderError getErrorCode() { return _errorCode; }

    public byte[] regenerate() {
        EnrollParams cloneParams;
        try {
            // A fresh EnrollParams is filled from the JSON of the session params, and regenerate
            // is called on that instance, not on getParams().
            cloneParams = new EnrollParams(getContext());
            cloneParams.fromJSON(getParams().toJSON());
            return cloneParams.regenerate();
        }
        catch (JSONException e)
        {
            // JSONException is checked, so it is wrapped as an unchecked exception for callers.
            throw new RuntimeException(e);
        }
    }

    // RecognitionDataListener
    @Override
    public void onRecognitionData(byte[] data, int dataProviderType) {
        // Provider callbacks reach only the foreground state, and only once one has entered. Any
        // exception is rerouted to the executor as a state exit instead of being thrown back to
        // the provider.
        if (_state != null) {
            try {
                _state.onRecognitionData(data, dataProviderType);
            }
            catch (Exception e) {
                reportErrorOnMainThread(e);
            }
        }
    }

    @Override
    public void onDataProviderReady(RecognizerDataProvider dataProvider) {
        if (_state != null) {
            try {
                _state.onDataProviderReady(dataProvider);
            }
            catch (Exception e) {
                reportErrorOnMainThread(e);
            }
        }
    }

    @Override
    public void onDataProviderReleased(RecognizerDataProvider dataProvider) {
        if (_state != null) {
            try {
                _state.onDataProviderReleased(dataProvider);
            }
            catch (Exception e) {
                reportErrorOnMainThread(e);
            }
        }
    }

    @Override
    public void onDataProviderErrored(RecognizerDataProvider dataProvider, RecognizerDataProvider.DataProviderError error) {
        if (_state != null) {
            try {
                _state.onDataProviderErrored(dataProvider, error);
            }
            catch (Exception e)
            {
                reportErrorOnMainThread(e);
            }
        }
    }

    public void onTimeout() {
        // A null provider never equals the silence provider, so this overload always reports
        // TimedOut.
        onTimeout(null);
    }

    @Override
    public void onTimeout(TimeoutProvider timeoutProvider) {
        if (_state != null) {
            try {
                // Example: with a silence provider S set, onTimeout(S) gives SilenceTimedOut.
                // onTimeout of the main provider, or of null, gives TimedOut. When S is null,
                // every call gives TimedOut.
                ExitReason exitReason =
                        (timeoutProvider != null &&
                                timeoutProvider == _silenceTimeoutProvider)
                                ? ExitReason.SilenceTimedOut : ExitReason.TimedOut;
                _logger.debug("onTimeout {}", exitReason);
                _state.exit(exitReason);
            }
            catch (Exception e) {
                reportErrorOnMainThread(e);
            }
        }
    }

    public void abort() {
        abort(ExitReason.Aborted);
    }

    public void abort(ExitReason exitReason) {
        _logger.debug("abort: {}", exitReason);
        if(_sessionResult != null) {
            // An abort during GetPermissions is recorded as Perms, while the states still receive
            // the given reason. A later recognitionFinished overwrites the recorded reason.
            _sessionResult.setExitReason( (_state instanceof GetPermissions) ? ExitReason.Perms : exitReason);
        }
        if (_state != null) {
            // The background state is aborted only when a foreground state exists, and after it.
            try {
                _state.abortAuthentication(exitReason);
                if (_backgroundState != null) {
                    _backgroundState.abortAuthentication(exitReason);
                }
            }
            catch (Exception e) {
                reportErrorOnMainThread(e);
            }
        }
    }

    public boolean isPaused() {
        // True only while the current foreground state is a Paused instance.
        return _state instanceof Paused;
    }

    public void unPause() {
        if (_state != null) {
            try {
                _state.unPause();
            }
            catch (Exception e) {
                reportErrorOnMainThread(e);
            }
        }
    }

    @SuppressWarnings("unused")
    public Exception getLastException() {
        return _lastException;
    }

    public Logger getLogger() {
        return _logger;
    }

    public P getParams() {
        return _params;
    }

    public T getRecognizer() {
        return _recognizer;
    }

    public void setRecognizer(T recognizer) {
        this._recognizer = recognizer;
        // Also stores the recognizer in the result, so _sessionResult must already be set, as the
        // subclass constructors do.
        _sessionResult.setRecognizer(recognizer);
    }

    @SuppressWarnings("WeakerAccess")
    public Executor getExecutor() {
        return _executor;
    }

    @SuppressWarnings("WeakerAccess")
    public Executor getBackgroundExecutor() {
        return _backgroundExecutor;
    }

    public RecognizerSessionState<T, P, C> getCurrentState() { return _state; }

    public TimeoutProvider getTimeoutProvider() {
        return _timeoutProvider;
    }

    public TimeoutProvider getSilenceTimeoutProvider() { return _silenceTimeoutProvider; }
    // RecognizerSessionState Callbacks
    public void enter(RecognizerSessionState<T, P, C> state) {
        // A foreground state replaces _state; a background state gets its own slot, so both can be
        // active during the parallel steps.
        if (state.isForeground()) {
            _state = state;
        }
        else {
            _backgroundState = state;
        }
    }

    public void exit(RecognizerSessionState<T, P, C> state) {
        // Only the background slot is cleared; a foreground exit leaves _state in place for the
        // next enter().
        if (!state.isForeground()) {
            _backgroundState = null;
        }
    }

    public void setErrorCode(RecognizerDataProvider.DataProviderError errorCode) {
        _errorCode = errorCode;
    }

    public void setLastException(Exception lastException) {
        _lastException = lastException;
    }


    // Notifiers
    public void recognitionFinished(ExitReason exitReason) {
        _logger.debug("recognitionFinished: {}", exitReason);
        System.out.println(">>RecognizerSession recognitionFinished  " + exitReason.toString());
        System.out.println(">>RecognizerSession lastException  "+((getLastException() == null) ? "none" : getLastException().getMessage()));

        // The reason is stored before listeners run, so they and any later reader of the result
        // see the same value.
        _sessionResult.setExitReason(exitReason);
        for (U l : _listeners) {
            // Listeners receive the reason read back from the result, not the argument directly.
            l.onRecognitionSessionFinished(
                    _sessionResult.getExitReason(),
                    _recognizer);
        }
    }

    public void onRunning() {
        for (U l : _listeners) {
            l.onRecognitionSessionStarted(_params, _recognizer);
        }
    }

    public void onInit() {
        for (U l : _listeners) {
            l.onRecognitionSessionInit(_params);
        }
    }

    public void onLoaded() {
        for (U l : _listeners) {
            l.onRecognitionSessionLoaded(_params, _recognizer);
        }
    }

    public void onPaused() {
        for (U l : _listeners) {
            l.onRecognitionSessionPaused();
        }
    }

    public void onRegeneration() {
        for (U l : _listeners) {
            l.onRegeneration();
        }
    }

    public void onFaceStateUpdated(FaceRecognizerState state) {
        for (RecognitionStateListener l : _stateListeners) {
            l.onFaceStateUpdated(state);
        }
    }

    public void onVoiceStateUpdated(VoiceRecognizerState state) {
        for (RecognitionStateListener l : _stateListeners) {
            l.onVoiceStateUpdated(state);
        }
    }

    public void onFaceUnavailable() {
        for (RecognitionStateListener l : _stateListeners) {
            l.onFaceUnavailable();
        }
    }

    public void onVoiceUnavailable() {
        for (RecognitionStateListener l : _stateListeners) {
            l.onVoiceUnavailable();
        }

    }


    // Protected Methods

    // Allow subclasses to create their own internal error-reporting rules
    protected void reportErrorOnMainThread(Exception e) {
        // A final copy lets the anonymous Runnable capture the exception.
        final Exception fe = e;
        // Errors are posted, so the state exit always happens on the session executor, whatever
        // thread raised the exception.
        getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // A session torn down in the meantime has no state left to exit.
                if (_state != null)
                    _state.exit(fe);
            }
        });
    }

    protected Task<ExitReason> createInitState(Task<ExitReason> transition, C recognitionSession) {
        return transition.onSuccessTask(new Inited<>(recognitionSession), getExecutor());
    }

    protected Task<ExitReason> createRunningState(Task<ExitReason> transition, C recognitionSession) {
        return transition.onSuccessTask(new Running<>(recognitionSession), getExecutor());
    }

    // Allow subclasses to modify the state creation rules
    protected Task<ExitReason> createParallelStates(Task<ExitReason> transition,
                                                 final Continuation[] foreground,
                                                 final Continuation[] background) {

        List<Task<ExitReason>> parallelStates = new ArrayList<>();
        // Both chains branch from the same transition and run on Task.UI_THREAD_EXECUTOR, not on
        // the session executor. The background chain is added first.
        parallelStates.add(BoltsUtils.onSuccessChain(transition, Arrays.asList(background), Task.UI_THREAD_EXECUTOR));
        parallelStates.add(BoltsUtils.onSuccessChain(transition, Arrays.asList(foreground), Task.UI_THREAD_EXECUTOR));

        // Waits for both chains and reduces their exit reasons to one, the highest, via the
        // aggregator below.
        return BoltsUtils.whenAll(parallelStates, new BoltsUtils.ResultAggregator<ExitReason, ExitReason>() {
            @Override
            public ExitReason getResult(List<ExitReason> tasks) {
                return pickHighestExitReason(tasks);
            }

            public ExitReason pickHighestExitReason(List<ExitReason> exitReasons) {
                // Sorts the list in place in descending natural order of ExitReason, so element 0
                // is the greatest reason reported by either chain.
                Collections.sort(exitReasons, Collections.reverseOrder());
                return exitReasons.get(0);
            }
        });
    }

    protected RecognizerSessionState<T, P, C> createGetPermissionsState() {
        // Permission checking covers every data provider the session was built with.
        return new GetPermissions<>(getRecognitionSession(), _dataProviders);
    }

    protected RecognizerSessionState<T, P, C> createStartDataProvidersState() {
        return new StartDataProviders<>(getRecognitionSession(), _dataProviders);
    }

    protected RecognizerSessionState<T, P, C> createLoadRecognizerState() {
        return new LoadRecognizer<>(getRecognitionSession());
    }

    protected Task<ExitReason> createStartRecognizerState(Task<ExitReason> transition, C recognitionSession) {
        // The state is built with getRecognitionSession() rather than the parameter; start()
        // passes the same object for both.
        return transition.onSuccessTask(new StartRecognizer<>(getRecognitionSession()), getExecutor());
    }

    protected RecognizerSessionState<T, P, C> createStopRecognizerState() {
        return new StopRecognizer<>(getRecognitionSession());
    }

    protected RecognizerSessionState<T, P, C> createStopDataProvidersState() {
        return new StopDataProviders<>(getRecognitionSession(), _dataProviders);
    }

    protected Task<ExitReason> createStoppedState(Task<ExitReason> transition, C recognitionSession) {
        // continueWithTask runs Stopped whether the chain before it succeeded, faulted or was
        // cancelled, so the session always reaches its final state.
        return transition.continueWithTask(new Stopped<>(recognitionSession), getExecutor());
    }

    @SuppressWarnings("unchecked")
    protected C getRecognitionSession() {
        // Safe only when C is the subclass itself, as AuthSession and EnrollSession declare it.
        return (C) this;
    }

    // Inner Classes
    public interface RecognitionSessionListener<T extends MultiRecognizer, P extends SmmaParams<T>> {
        /**
         * Session-level events, fired by onInit, onLoaded, onRunning, onPaused,
         * recognitionFinished and onRegeneration.
         */
        void onRecognitionSessionInit(P params);
        void onRecognitionSessionLoaded(P params, T recognizer);
        void onRecognitionSessionStarted(P params, T recognizer);
        void onRecognitionSessionPaused();
        void onRecognitionSessionFinished(ExitReason exitReason, T recognizer);
        void onRegeneration();
    }

    public interface RecognitionStateListener {
        /**
         * Per-modality updates, fanned out by the face/voice notifier methods to every registered
         * state listener.
         */
        void onFaceStateUpdated(FaceRecognizerState state);
        void onVoiceStateUpdated(VoiceRecognizerState state);
        void onFaceUnavailable();
        void onVoiceUnavailable();
    }
}
