/*
 * Checks for free disk space before enrolling by sizing a reserve file in the app cache directory
 * to about 25 MB. Success passes the entry reason on, and an IOException exits with DiskSpace. A
 * non-None entry reason skips the check.
 */
package com.veldenia.smma.session.state;

import android.content.Context;

import com.veldenia.smma.MultiEnroller;
import com.veldenia.smma.param.EnrollParams;
import com.veldenia.smma.session.EnrollSession;
import com.veldenia.smma.session.ExitReason;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class ReserveEnrollmentSpace extends RecognizerSessionState<MultiEnroller, EnrollParams, EnrollSession> 
{
	public ReserveEnrollmentSpace(EnrollSession recognitionSession)
	{
		super(recognitionSession);
	}

	public static File getEnrollmentReserveFile(Context context)
	{
		return new File(context.getCacheDir(), "enrollment_reserve" + ".dat");
	}

	public long getApproximateAdditionalUserEnrollmentSize()
    {
		// 25 * 1024 * 1024 = 26214400 bytes, which fits in an int and is returned unchanged as a
		// long after the float multiply and round.
		return Math.round(25 * 1024 * 1024 * 1.0f);   // reserve approximately 25 MB
    }
	
	@Override
	public void entered() 
	{
		if (_lastExitReason != ExitReason.None)
		{
			exit(_lastExitReason);
			return;
		}
		
		try 
		{
			// Mode "rws" makes each update to content and metadata be written synchronously to the
			// device.
			RandomAccessFile file = new RandomAccessFile(getEnrollmentReserveFile(_recognitionSession.getContext()), "rws");
			file.setLength(getApproximateAdditionalUserEnrollmentSize());
			// setLength leaves the file pointer at 0, so this writes one zero byte at the start
			// without changing the length.
			file.write(0);
			file.close();
			
			exit(_lastExitReason);
		}
		catch (IOException e)
		{
			_logger.debug("{}", e);
			exit(ExitReason.DiskSpace);
		}
	}
}
