/*
 * Starts each data provider with the session as data listener, then waits for every one to report
 * ready before passing the entry reason on. A non-None entry reason or an empty provider list
 * exits at once without starting anything. An UNAVAILABLE provider tells the session that face or
 * voice is unavailable. It then either ends the state with MediaUnavailable or, when
 * errorOnDataProviderUnavailable is false, counts as ready so the others can proceed. Other errors
 * go to the base handling, which sets the session error code and exits with Error through the
 * session's executor.
 */
package com.veldenia.smma.session.state;

import com.veldenia.smma.MultiRecognizer;
import com.veldenia.smma.param.SmmaParams;
import com.veldenia.smma.session.ExitReason;
import com.veldenia.smma.session.RecognizerSession;
import com.veldenia.smma.session.dataprovider.RecognizerDataProvider;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class StartDataProviders<T extends MultiRecognizer, P extends SmmaParams<T>, C extends  RecognizerSession<T, P, ?, C>> extends RecognizerSessionState<T, P, C>
{ 
    private boolean _errorOnDataProviderUnavailable;
	/**
	 * A set, so a provider reporting ready twice is counted once.
	 */
	Set<RecognizerDataProvider> readyDataProviders = new HashSet<RecognizerDataProvider>();
	
	public StartDataProviders(C recognitionSession, List<RecognizerDataProvider> dataProviders)
	{
		// By default an unavailable provider ends the state with MediaUnavailable.
		this(recognitionSession, dataProviders, true);
	}

	public StartDataProviders(C recognitionSession, List<RecognizerDataProvider> dataProviders, boolean errorOnDataProviderUnavailable)
	{
		super(recognitionSession, dataProviders);
		_errorOnDataProviderUnavailable = errorOnDataProviderUnavailable;
	}

	@Override
	public void entered()
	{
		// Cleared on every entry, so a reused instance starts counting from zero.
		readyDataProviders.clear();
		
		if (_lastExitReason != ExitReason.None || _dataProviders.size() == 0)
		{
			exit(_lastExitReason);
			return;
		}
		
		for (RecognizerDataProvider dataProvider : _dataProviders)
		{
			// Data goes to the session as listener, not to this state.
			dataProvider.addDataListener(_recognitionSession);
			dataProvider.start();
		}
	}
	
    @Override
    public void onDataProviderReady(RecognizerDataProvider dataProvider)
    {    
    	readyDataProviders.add(dataProvider);
        // For example, with two providers the first ready leaves 1 of 2, and the second brings it
        // to 2 and exits.
        if (readyDataProviders.size() == _dataProviders.size())
        	exit(_lastExitReason);
    }
    
    @Override
    public void onDataProviderErrored(RecognizerDataProvider dataProvider, RecognizerDataProvider.DataProviderError error)
    {    
    	if (error == RecognizerDataProvider.DataProviderError.UNAVAILABLE)
    	{
    	    if (dataProvider.getMode() == MultiRecognizer.FACE)
                _recognitionSession.onFaceUnavailable();
    	    else if (dataProvider.getMode() == MultiRecognizer.VOICE)
                _recognitionSession.onVoiceUnavailable();
    	    
    	    if (_errorOnDataProviderUnavailable)
    	    {
    	        // The session records FAILED, not UNAVAILABLE, as its error code.
    	        _recognitionSession.setErrorCode(RecognizerDataProvider.DataProviderError.FAILED);
    	        _logger.warn("{} exiting", _recognitionSession.getErrorCode());
    	        exit(ExitReason.MediaUnavailable);
    	    }
    	    else
    	    {
    	        // Counted as ready; if it was the last outstanding provider, the state exits
    	        // normally.
    	        onDataProviderReady(dataProvider);
    	    }
    	}
    	else
    	{
    	    super.onDataProviderErrored(dataProvider, error);
    	}
    }
}
