/*
 * Active recognition: each data buffer goes to the session's recognizer, and the face or voice
 * recognizer state is then handed to the session on its executor. entered() calls onRunning and
 * starts the main and silence timeout providers with the session as listener; exited() stops them.
 * Each change in the voice endpoint count restarts the silence timer, and once voice is done that
 * timer is stopped and dropped. A failed face liveness result shortens the main timeout to
 * SPOOF_TIMEOUT_MS. The recognizer state objects and their runnables are created on the first
 * frame of each mode, from the recognizer an earlier state set on the session.
 */
package com.veldenia.smma.session.state;

import com.veldenia.smma.FaceRecognizerState;
import com.veldenia.smma.MultiRecognizer;
import com.veldenia.smma.VoiceRecognizerState;
import com.veldenia.smma.param.SmmaParams;
import com.veldenia.smma.session.ExitReason;
import com.veldenia.smma.session.RecognizerSession;
import com.veldenia.smma.session.time.TimeoutProvider;

import java.util.concurrent.Executor;

public class Running<T extends MultiRecognizer, P extends SmmaParams<T>, C extends RecognizerSession<T, P, ?, C>> extends RecognizerSessionState<T, P, C> 
{
	public Running(C recognitionSession)
	{
		super(recognitionSession);
	}
	
	VoiceRecognizerState _voiceRecognizerState;
	Runnable _voiceStatusUpdatedRunnable;
	/**
	 * Endpoint count from the previous voice frame; a different count restarts the silence timer.
	 */
	protected long _lastNumEndpoints = 0;
	FaceRecognizerState _faceRecognizerState;
	Runnable _faceStateUpdatedRunnable;
	/**
	 * Fetched from the session on the first frame, not at construction.
	 */
	Executor _executor;
	TimeoutProvider _silenceTimeoutProvider;
	final long SPOOF_TIMEOUT_MS = 5000;
    /**
     * Stays false when entered() exits early, so exited() leaves timers alone for a state that
     * never started them.
     */
    protected boolean _startedTimeout = false;
	
	@Override
	protected void entered() 
	{
		if (_lastExitReason != ExitReason.None)
		{
		    exit(_lastExitReason);
		    return;
		}

		_recognitionSession.onRunning();
		
		_startedTimeout = true;
		
		// Kept in a field because manageSilenceTimer may set it to null; exited() then stops only
		// a timer still held, and stopTimer ignores null.
		_silenceTimeoutProvider = _recognitionSession.getSilenceTimeoutProvider();
		startTimer(_recognitionSession.getTimeoutProvider());
		startTimer(_silenceTimeoutProvider);
	}

	@Override
	protected void exited()
    {
        if (_startedTimeout)
        {
            stopTimer(_recognitionSession.getTimeoutProvider());
            stopTimer(_silenceTimeoutProvider);
        }
    }
	
	@Override
	public final void onRecognitionData(byte[] data, int sourceMode) 
	{
		// Data is stamped with the wall-clock time of arrival, not of capture.
		_recognitionSession.getRecognizer().processData(sourceMode, System.currentTimeMillis(), data);
		stateUpdated(sourceMode);
		// Subclass hook, called after the state update has been handed to the executor.
		onRecognitionDataReceived(sourceMode);
	}
	
	protected void onRecognitionDataReceived(int sourceMode) {}
	
	public void abortAuthentication(ExitReason reason)
	{
		_logger.debug("Aborted {}", reason);
		exit(reason);
	}

	protected void setupFaceRecognizerState(MultiRecognizer recognizer)
	{
	    // Built once; the same runnable is posted for every face frame.
	    _faceRecognizerState = recognizer.getFaceRecognizerState();
	    _faceStateUpdatedRunnable = new Runnable() 
        {
            @Override
            public void run()
            {
                _recognitionSession.onFaceStateUpdated(_faceRecognizerState);
            }
        };
	}
	
    protected void setupVoiceRecognizerState(MultiRecognizer recognizer)
    {
        _voiceRecognizerState = recognizer.getVoiceRecognizerState();
        _voiceStatusUpdatedRunnable = new Runnable() 
        {
            @Override
            public void run()
            {
                _recognitionSession.onVoiceStateUpdated(_voiceRecognizerState);
            }
        };
    }
	
	protected void startTimer(TimeoutProvider timer)
	{
		if (timer == null)
			return;

		timer.addListener(_recognitionSession);
		timer.start();
	}
	
	protected void stopTimer(TimeoutProvider timer)
	{
		if (timer == null)
			return;

		timer.removeListener(_recognitionSession);
		timer.stop();
	}
	
	protected void manageSilenceTimer(long numEndpoints)
    {
        // Once voice is done, the timer is stopped and forgotten, so the null check in
        // stateUpdated skips this method for later voice frames.
        if (_voiceRecognizerState.isDone())
        {
            stopTimer(_silenceTimeoutProvider);
            _silenceTimeoutProvider = null;
        }
        else if (numEndpoints != _lastNumEndpoints)
        {
            // For example, a count going from 2 to 3 restarts the silence timer, so silence is
            // measured from the newest endpoint. The listener stays attached because only stop and
            // start are called.
            _lastNumEndpoints =  numEndpoints;
            _silenceTimeoutProvider.stop();
            _silenceTimeoutProvider.start();
        }
    }
	
	protected void stateUpdated(int mode)
	{
        // The first frame of either mode sets the executor, and the same one is used for both
        // modes.
        if (_executor == null)
            _executor = _recognitionSession.getExecutor();

        if (mode == MultiRecognizer.FACE)
        {
            if (_faceStateUpdatedRunnable == null)
                setupFaceRecognizerState(_recognitionSession.getRecognizer());

            TimeoutProvider timer = _recognitionSession.getTimeoutProvider();
            // A session liveness result of 0 with over 5000 ms left shortens the main timeout. For
            // example, 20000 ms left becomes 5000 ms. Once 5000 ms or less remains, later frames
            // leave it alone.
            // Without a main timeout provider there is no timeout to shorten.
            if ( timer != null
                    && _faceRecognizerState.getUseLiveness() 
                    && _faceRecognizerState.getSessionLivenessResult() == 0
                    && (timer.getRemainingTimeMS() > SPOOF_TIMEOUT_MS) )
            {
                // On a detected liveness spoof, cut the remaining timeout down to 5 seconds.
                _logger.debug("got liveness spoof");
                timer.start(SPOOF_TIMEOUT_MS);
            }
            
            // The face state goes to the session on its executor after any timeout change.
            _executor.execute(_faceStateUpdatedRunnable);
        }
        else if (mode == MultiRecognizer.VOICE)
        {
            if (_voiceStatusUpdatedRunnable == null)
                setupVoiceRecognizerState(_recognitionSession.getRecognizer());

            if (_silenceTimeoutProvider != null)
                manageSilenceTimer(_voiceRecognizerState.getNumEndpoints());

            // The voice state is posted after the silence timer has been handled.
            _executor.execute(_voiceStatusUpdatedRunnable);
        }
	}
}
