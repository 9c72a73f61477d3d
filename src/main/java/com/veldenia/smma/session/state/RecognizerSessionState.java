package com.veldenia.smma.session.state;

import bolts.Continuation;
import bolts.Task;
import bolts.TaskCompletionSource;

import com.veldenia.smma.MultiRecognizer;
import com.veldenia.smma.param.SmmaParams;
import com.veldenia.smma.session.ExitReason;
import com.veldenia.smma.session.RecognizerSession;
import com.veldenia.smma.session.dataprovider.RecognizerDataProvider;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

/**
 * Base class for states of the recognition session state machine
 * 
 * Each state is entered as a continuation of the previous state's task:
 * - entered() executes upon entering
 * - onRecognitionData() notifies of data (subclasses may override)
 * - exited() executes when exiting
 *
 * After exiting the state supplies the exit reason for the machine's next transition
 * by completing _task.
 */
public abstract class RecognizerSessionState<T extends MultiRecognizer, P extends SmmaParams<T>, C extends  RecognizerSession<T, P, ?, C>> implements Continuation<ExitReason, Task<ExitReason>>, RecognizerDataProvider.RecognitionDataListener
{
	protected Logger _logger;
	protected C _recognitionSession;
	protected List<RecognizerDataProvider> _dataProviders;

	protected Task<ExitReason> _task;
	protected TaskCompletionSource<ExitReason> _taskCompletionSource;
	protected ExitReason _lastExitReason;
	protected Exception _lastError;
	
	/**
	 * State for which no data providers are of interest
	 */
	public RecognizerSessionState(C recognitionSession)
	{
		_recognitionSession = recognitionSession;
		
	    _logger = _recognitionSession.getLogger();
		
		// _dataProviders is never null. The list-taking constructor copies the given references
		// into this list, so later changes to the caller's list don't affect the state.
		_dataProviders = new ArrayList<>();	
	}

	/**
	 * State for possibly more than one data provider
	 */
	public RecognizerSessionState(C recognitionSession, List<RecognizerDataProvider> dataProviders)
	{
	    this(recognitionSession);
		
	    _dataProviders.addAll(dataProviders);
	}

	/** Continuation of the previous state's task; enters this state with its result */
	public Task<ExitReason> then(Task<ExitReason> task) 
	{
		// Every entry builds a new completion source and task, and _task is replaced before exit()
		// can read it.
		_taskCompletionSource = new TaskCompletionSource<>();
		_task = _taskCompletionSource.getTask();
		
		// The incoming task's outcome becomes _lastExitReason before entered() runs, because
		// subclasses decide in entered() whether to pass it on.
		if (task.isFaulted())
		{
			_lastExitReason = ExitReason.Error;
			_lastError = task.getError();
			
			if (_lastError != null)
				_recognitionSession.setLastException(_lastError);
		}
		else if (task.isCancelled())
			_lastExitReason = ExitReason.Error;
		else
			_lastExitReason = task.getResult();
		
		if (_lastExitReason == ExitReason.Error && _lastError != null)
			_logger.debug("Error", _lastError);

		if (shouldLogExecution())
			_logger.debug("Entered {} ({})", getClass().getSimpleName(), Thread.currentThread().getName());

		// The session is told about this state before entered(), because entered() may call exit()
		// at once, and exit() calls _recognitionSession.exit(this).
		_recognitionSession.enter(this);
		
		entered();

		return _task;
	}
	
	/** 
	 * Entered state, do work or exit(reason)
	 * 
	 * Use the session's background executor if processing is lengthy.
	 **/ 
	protected void entered() {}
	
	/** Exiting state */
	protected void exited() {}
	
	/** 
	 * Return true if the state runs in the foreground, false if it does its work on the
	 * background executor.
	 **/
	public boolean isForeground()
	{
		return true;
	}
	
	/** 
	 * Override to disable automatic logging of entered state
	 **/
	protected boolean shouldLogExecution()
	{
		return true;
	}

	/** Default behavior is to not handle recognition data */ 
	public void onRecognitionData(byte[] data, int sourceMode) 
	{
		// Any sourceMode other than VOICE is logged as FACE.
		_logger.debug("Unexpected onRecognitionData {} ({}) {}", getClass().getSimpleName(), Thread.currentThread().getName(), sourceMode == MultiRecognizer.VOICE ? "VOICE" : "FACE");
	}
	
    /** Exit the state machine's current state with reason */
	public synchronized final void exit(ExitReason reason)
	{
		// Both exit overloads share this check and are synchronized, so a second exit racing in
		// from another callback sees the same _task and returns without completing it again.
		if (_task.isCancelled() || _task.isCompleted() || _task.isFaulted())
			return;
		
        _recognitionSession.exit(this);
        exited();

        ExitReason sessionResult = _recognitionSession.getSessionResult().getExitReason();
        // A None exit picks up the session's own result. For example, exit(None) while the session
        // result holds TimedOut completes with TimedOut.
        if (reason == ExitReason.None && sessionResult != ExitReason.None)
            reason = sessionResult;
        _logger.debug("Exit {} ({}) {}", getClass().getSimpleName(), Thread.currentThread().getName(), reason);

        if (reason == ExitReason.Error)
            _taskCompletionSource.setCancelled();
        else
            _taskCompletionSource.setResult(reason);
	}
	
	/** Exit with an error */
	public synchronized final void exit(Exception e)
	{
		if (_task.isCancelled() || _task.isCompleted() || _task.isFaulted())
			return;
		
		// A failure during cleanup is only logged, so the task still completes with the original
		// exception e.
		try
		{
			_recognitionSession.exit(this);
			exited();
		}
		catch (Exception ee)
		{
			_logger.debug("Additional exception encountered while exiting due to error", ee);
		}
		
		_logger.debug("Exit with error " + getClass().getSimpleName());
		_taskCompletionSource.setError(e);
		return;
	}
	
    public void onDataProviderReady(RecognizerDataProvider dataProvider)
    {    
        _logger.debug("Unexpected onDataProviderReady {} ({})", getClass().getSimpleName(), Thread.currentThread().getName());
    }
    
    public void onDataProviderReleased(RecognizerDataProvider dataProvider)
    {    
        _logger.debug("Unexpected onDataProviderReleased {} ({})", getClass().getSimpleName(), Thread.currentThread().getName());
    }

	public void onDataProviderErrored(final RecognizerDataProvider dataProvider, final RecognizerDataProvider.DataProviderError error) {
		// The error code is set on the session executor before exiting, so it is in place when the
		// next state reads the session.
		_recognitionSession.getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				_recognitionSession.setErrorCode(error);
				exit(ExitReason.Error);
			}
		});
	}
	
	public void abortAuthentication(ExitReason reason)
	{
		_logger.warn("Unexpected abortAuthentication()");
	}
	
	public void unPause()
	{
		_logger.warn("Unexpected unPause()");
	}
}
