/*
 * Checks and, if needed, requests the runtime permission each data provider's mode needs, then
 * exits with the reason this state entered with, or with Perms when the grant results do not all
 * come back granted. entered() builds one permission per provider (RECORD_AUDIO for voice, CAMERA
 * for face) and checks each against the session's context. If every check passes, it feeds those
 * results straight into onRequestPermissionsResult. Otherwise it hands the request to
 * PermissionsFragment, which calls that same method back. The request path needs the session's
 * context to be a FragmentActivity.
 */
package com.veldenia.smma.session.state;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;

import com.veldenia.perms.PermissionsFragment;
import com.veldenia.smma.MultiRecognizer;
import com.veldenia.smma.param.SmmaParams;
import com.veldenia.smma.session.ExitReason;
import com.veldenia.smma.session.RecognizerSession;
import com.veldenia.smma.session.dataprovider.RecognizerDataProvider;

import java.util.ArrayList;
import java.util.List;

public class GetPermissions<T extends MultiRecognizer, P extends SmmaParams<T>, C extends RecognizerSession<T, P, ?, C>> extends RecognizerSessionState<T, P, C> implements PermissionsFragment.PermissionsCallback {

	public GetPermissions(C recognitionSession, List<RecognizerDataProvider> dataProviders) {
		super(recognitionSession, dataProviders);
	}
	
	@Override
	public void entered()
	{
		System.out.println(">>GetPermissions entered..");
		
		String[] perms = getPermissions();
		int[] results = checkSelfPermission(_recognitionSession.getContext(), perms);
        if (allGranted(results)) {
        System.out.println(">>all permissions granted..");
        
            // requestCode is ignored by the callback, so 0 just lets the already-granted case
            // share the one completion path with the fragment's answer.
            this.onRequestPermissionsResult(0, perms, results);
        }
        else{
            System.out.println(">>not all permissions granted..");
            // The cast throws ClassCastException when the session's context is not a
            // FragmentActivity.
            PermissionsFragment.requestPermissions((FragmentActivity) _recognitionSession.getContext(), perms, this);
        }
	}

	public void abortAuthentication(ExitReason reason)
	{
		System.out.println(">>GetPermissions abortAuthentication..");
		
		_logger.debug("Aborted {}", reason);
		exit(reason);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		
		System.out.println(">>GetPermissions onRequestPermissionsResult..");
		
		int grantResult = 0;
		for (int i = 0; i < permissions.length; i++)
		{
			System.out.println(">>permission["+i+"], result ["+ grantResults[grantResult++]);
		}
		
		// A late callback, for example after abortAuthentication ended this state during the
		// request, is dropped here.
		if (_task.isCancelled() || _task.isCompleted() || _task.isFaulted())
			return;
		
		// An interrupted request delivers empty arrays, which counts as not granted, unless this
		// state asked for nothing.
		if (grantResults.length == _dataProviders.size() && allGranted(grantResults))
		{
			System.out.println(">>all permissions granted, exiting..");
			// Everything was granted, so the reason this state was entered with is passed on
			// unchanged.
			exit(_lastExitReason);
		}
			
		else
		{
			System.out.println(">>not all permissions granted, exiting perms..");
			exit(ExitReason.Perms);
		}
	}

	protected boolean allGranted(int[] grantResults)
	{
		int total = 0;
		for (int i : grantResults)
		{
			if (i == PackageManager.PERMISSION_GRANTED)
				total++;
		}
		// An empty array gives 0 == 0 and so counts as all granted.
		return total == grantResults.length;
	}

	protected String[] getPermissions()
	{
		ArrayList<String> perms = new ArrayList<>();
		for (RecognizerDataProvider dataProvider : _dataProviders)
		{
			// Each provider adds exactly one entry, duplicates included, so the count matches
			// _dataProviders.size(), which the size check in onRequestPermissionsResult relies on.
			perms.add(getPermissionFromMode(dataProvider.getMode()));
		}
		return perms.toArray(new String[perms.size()]);
	}
	
	protected String getPermissionFromMode(int mode)
	{
		switch (mode)
		{
			case MultiRecognizer.VOICE: return Manifest.permission.RECORD_AUDIO;
			case MultiRecognizer.FACE: return Manifest.permission.CAMERA;
			// An unknown mode throws out of entered() before any exit() is called.
			default: throw new IllegalArgumentException("Unknown mode " + mode);
		}
	}
	
	protected int[] checkSelfPermission(Context context, String[] perms)
	{
		int[] res = new int[perms.length];
		for (int i = 0; i < perms.length; i++)
		{
			// Each entry is PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED.
			res[i] = ContextCompat.checkSelfPermission(context, perms[i]);
		}
		return res;
	}
}
