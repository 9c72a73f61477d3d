/*
 * Holds the session paused until unPause(), dropping recognition data meanwhile. Aborted and Perms
 * reasons pass straight through. With autoAdvance set, any other reason except TimedOut passes
 * through as well. In the remaining cases onPaused is called. unPause() and abortAuthentication()
 * leave with the stored or the given reason.
 */
package com.veldenia.smma.session.state;

import com.veldenia.smma.MultiRecognizer;
import com.veldenia.smma.param.SmmaParams;
import com.veldenia.smma.session.ExitReason;
import com.veldenia.smma.session.RecognizerSession;

public class Paused<T extends MultiRecognizer, P extends SmmaParams<T>, C extends RecognizerSession<T, P, ?, C>> extends RecognizerSessionState<T, P, C> 
{
	protected boolean _autoAdvance;

	public Paused(C recognitionSession, boolean autoAdvance)
	{
		super(recognitionSession);
		_autoAdvance = autoAdvance;
	}
	
	@Override
	public void entered() 
	{
		if (_lastExitReason == ExitReason.Aborted 
			|| _lastExitReason == ExitReason.Perms)
		{
			exit(_lastExitReason);
			return;
		}
		
		// For example, with autoAdvance true, None exits at once, while TimedOut stays paused.
		if (_autoAdvance && _lastExitReason != ExitReason.TimedOut)
		{
			exit(_lastExitReason);
			return;
		}
		
		_recognitionSession.onPaused();
	}
	
	public void abortAuthentication(ExitReason reason)
	{
		_logger.debug("Aborted {}", reason);
		exit(reason);
	}
	
	@Override
	public void onRecognitionData(byte[] data, int sourceMode) 
	{
		// ignore any data received while paused
	}
	
	@Override
	public void unPause()
	{
		exit(_lastExitReason);
	}
}
