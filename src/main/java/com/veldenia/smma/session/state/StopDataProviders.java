/*
 * Stops every data provider and waits until each reports released, detaching the session as data
 * listener from each, before passing the entry reason on. A Perms reason or an empty list exits at
 * once. A provider whose stop() throws does not keep the others from being stopped. After the loop
 * the state exits with the last exception caught, and later release callbacks then find the task
 * already completed.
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

public class StopDataProviders<T extends MultiRecognizer, P extends SmmaParams<T>, C extends  RecognizerSession<T, P, ?, C>> extends RecognizerSessionState<T, P, C> 
{
	Set<RecognizerDataProvider> releasedDataProviders = new HashSet<RecognizerDataProvider>();

    public StopDataProviders(C recognitionSession, List<RecognizerDataProvider> dataProviders)
    {
        super(recognitionSession, dataProviders);
    }
	
	@Override
	public void entered()
	{
		// Only Perms skips stopping; reasons such as Aborted or Error still stop the providers.
		if (_lastExitReason == ExitReason.Perms || _dataProviders.size() == 0)
		{
		    exit(_lastExitReason);
			return;
		}
		
		Exception lastException = null; 
		for (RecognizerDataProvider dataProvider : _dataProviders)
		{
			try {
				_logger.debug("Stopping " + dataProvider.getClass().getSimpleName());
				dataProvider.stop();
			} 
			catch (Exception e) 
			{
				lastException = e;
				_logger.debug("{}", e);
			}
		}
		
		if (lastException != null)
			exit(lastException);
	}
	
	@Override
    public void onDataProviderReleased(RecognizerDataProvider dataProvider)
    {    
    	// A set, so a repeated release callback from one provider is counted once.
    	releasedDataProviders.add(dataProvider);
    	dataProvider.removeDataListener(_recognitionSession);
        if (releasedDataProviders.size() == _dataProviders.size())
        	exit(_lastExitReason);
    }
}
