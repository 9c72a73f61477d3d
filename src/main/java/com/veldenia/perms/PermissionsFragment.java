/*
 * Requests runtime permissions through a headless fragment. The static entry point stores the
 * permissions and callback on a new instance and adds it under a fixed tag. onCreate then sends
 * the system request, and the answer for its own request code is handed to the callback before the
 * fragment removes itself.
 */
package com.veldenia.perms;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

/**
 * A fragment without a view that asks for permissions on behalf of code that is not an activity,
 * hands the answer to its callback and removes itself.
 */
public class PermissionsFragment extends Fragment {

    public interface PermissionsCallback {
        void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }

    private static final String TAG = "com.veldenia.perms";
    private static final int REQUEST_CODE = 0x7e1;

    private String[] permissions;
    private PermissionsCallback callback;

    public static void requestPermissions(FragmentActivity activity, String[] permissions, PermissionsCallback callback) {
        PermissionsFragment fragment = new PermissionsFragment();
        fragment.permissions = permissions;
        fragment.callback = callback;
        // commitAllowingStateLoss lets the add go through even after the activity has saved its
        // state; the request itself waits for the fragment's onCreate.
        activity.getSupportFragmentManager().beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestPermissions(permissions, REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Results carrying any other request code are ignored, and the fragment stays attached.
        if (requestCode == REQUEST_CODE) {
            callback.onRequestPermissionsResult(requestCode, permissions, grantResults);
            // Removal follows the callback, so the callback runs while the fragment is still
            // attached.
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
