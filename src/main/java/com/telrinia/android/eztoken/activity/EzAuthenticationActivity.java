/*
 * Adapts the SDK authentication screen: the activity registers itself as the callback and records
 * the outcome for its caller. onAuthenticationDone stores the code and message in the "authStatus"
 * preferences, then finishes with RESULT_OK whatever the code was. Callers must therefore read
 * "authCode" and "authMsg" from preferences, not from the result. When SetupChecker reports DeX, a
 * one-button error dialog is shown instead, and its OK closes the screen.
 */
package com.telrinia.android.eztoken.activity;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.telrinia.android.eztoken.EzTokenApplication;
import com.telrinia.android.eztoken.R;
import com.telrinia.android.eztoken.sdk.SetupChecker;
import com.telrinia.ezbio.android.sdk.activity.AuthenticationActivity;

public class EzAuthenticationActivity extends AuthenticationActivity implements AuthenticationActivity.AuthenticationActivityCallback {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Registered before super.onCreate so the base activity already has the callback when it
		// starts. A failure only shows a toast, and creation continues.
		try { setAuthenticationCallback(this); } catch (Exception ee) { Toast.makeText(this, "" + ee.getMessage(), Toast.LENGTH_LONG).show(); }
		// When SetupChecker returns true, the error dialog shows over the base screen, and its OK
		// finishes this activity.
		if(SetupChecker.isDexEnabled(this)){
            // super.onCreate is required on both branches, because Android demands it before
            // onCreate returns.
            super.onCreate(savedInstanceState);
            showErrorDialog();
            return;
		}else {
            super.onCreate(savedInstanceState);
        }
	}

	/**
	 * The two preference edits are applied separately and asynchronously. RESULT_OK signals only
	 * that authentication ended, not that it succeeded.
	 */
	@Override
	public void onAuthenticationDone(int authCode, String authMessage, boolean[] authParams) {
		EzTokenApplication.logDebug(">> onAuthenticationDone " + authCode);


		SharedPreferences prefs = getSharedPreferences("authStatus", MODE_PRIVATE);
		prefs.edit().putInt("authCode", authCode).apply();
		prefs.edit().putString("authMsg", authMessage).apply();
		setResult(RESULT_OK);
		this.finish();
		overridePendingTransition(R.anim.left_in, R.anim.right_out);
	}


    /**
     * Builds the single-button DeX error dialog. The OpenSans asset font is used when assets are
     * available, otherwise the default normal typeface.
     */
    private void showErrorDialog(){
        final Dialog dialog =
                new Dialog(
                        this, R.style.MyDialogTheme);
        AssetManager assets = getAssets();
        Typeface typeface = null;
        if (assets != null) {
            typeface = Typeface.createFromAsset(assets,
                    "fonts/OpenSans-Regular.ttf");
        }
        if (typeface == null) {
            typeface = Typeface.defaultFromStyle(Typeface.NORMAL);
        }
        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated with no parent because the dialog takes the view as its content below.
        View view = inflater.inflate(R.layout.dlog_generic, null);

        // initilize view elements
        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window background lets the layout's own background show in place of
            // the theme's.
            window.setBackgroundDrawable(new ColorDrawable(
                    android.graphics.Color.TRANSPARENT));
        }
        dialog.setContentView(view);
        TextView tvTitle = (TextView) view.findViewById(R.id.tvTitle);
        TextView tvMessage = (TextView) view.findViewById(R.id.tvMessage);
        Button btnPositive = (Button) view.findViewById(R.id.btnPositive);
        Button btnNegative = (Button) view.findViewById(R.id.btnNegative);
        tvTitle.setTypeface(typeface);
        tvMessage.setTypeface(typeface);
        btnPositive.setTypeface(typeface);
        btnNegative.setTypeface(typeface);
        tvTitle.setText(R.string.error_title);
        tvMessage.setText(R.string.samsumg_dex_error);
        tvMessage.setGravity(Gravity.CENTER);
        // The negative button is hidden, leaving OK as the only action.
        btnNegative.setVisibility(View.GONE);
        btnPositive.setText(R.string.btn_ok);

        btnPositive
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (dialog != null) {
                            dialog.cancel();
                        }
                        // Finishes without setResult, so the caller gets Android's default
                        // RESULT_CANCELED.
                        EzAuthenticationActivity.this.finish();
                    }
                });
        dialog.show();
    }

}
