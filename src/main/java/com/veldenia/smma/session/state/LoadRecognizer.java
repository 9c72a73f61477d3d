/*
 * Builds the recognizer from the session's params on the background executor, stores it on the
 * session, calls onLoaded and passes the entry reason on. A non-None entry reason skips loading
 * entirely. A failed build exits with the exception. abortAuthentication exits with Aborted at
 * once. A build that finishes afterwards still stores the recognizer, but it skips onLoaded and
 * the exit.
 */
package com.veldenia.smma.session.state;

import com.veldenia.smma.MultiRecognizer;
import com.veldenia.smma.param.SmmaParams;
import com.veldenia.smma.session.ExitReason;
import com.veldenia.smma.session.RecognizerSession;

import java.util.concurrent.atomic.AtomicBoolean;

public class LoadRecognizer<T extends MultiRecognizer, P extends SmmaParams<T>, C extends RecognizerSession<T, P, ?, C>> extends RecognizerSessionState<T, P, C> 
{
	/**
	 * Written by the aborting thread and read by the background runnable, hence atomic.
	 */
	AtomicBoolean _aborted = new AtomicBoolean(false);
	
	public LoadRecognizer(C recognitionSession)
	{
		super(recognitionSession);
	}
	
	@Override
	public void entered() 
	{
		if (_lastExitReason != ExitReason.None)
		{
			exit(_lastExitReason);
			return;
		}
		
		_recognitionSession.getBackgroundExecutor().execute(new Runnable()
		{
			@Override
			public void run() 
			{
				try 
				{
					T recognizer = _recognitionSession.getParams().makeRecognizer();
					_recognitionSession.setRecognizer(recognizer);
					
					// Listeners hear of the load only when it was not aborted, before the next
					// state starts.
					if (!_aborted.get())
					{
						_recognitionSession.onLoaded();
						// The guard in entered() means _lastExitReason is None here, so exit()
						// takes the session result's reason if that one is not None.
						exit(_lastExitReason);
					}
				}
				catch (Exception e)
				{
					_logger.debug("{}", e);
					exit(e);
				}
			}
		});
	}
	
	public void abortAuthentication()
	{
		_logger.warn("Aborted");
		_aborted.set(true);
		exit(ExitReason.Aborted);
	}

	@Override
	public boolean isForeground() 
	{
		return false;
	}
}
