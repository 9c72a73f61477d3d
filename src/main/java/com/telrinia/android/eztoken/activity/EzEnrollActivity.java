/*
 * Adapts the SDK enrollment screen: the activity registers itself as the callback and keeps the
 * uid and gid passed in the launching intent. routeToStartScreen supplies these for pending setup
 * states 1 to 4. When enrollment ends, the status and message go to the "enrollmentStatus"
 * preferences. If both ids were present, the pending-setup keys are also cleared from
 * "appSettings" and HomeActivity is opened. Each resume checks whether the user is already
 * enrolled. If so, a non-cancelable dialog closes the screen with result -999, the same result
 * back press gives. On DeX an error dialog is shown as well.
 */
package com.telrinia.android.eztoken.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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
import com.telrinia.android.eztoken.session.AppPreferences;
import com.telrinia.android.eztoken.sdk.SetupChecker;
import com.telrinia.ezbio.android.sdk.EzBioSDK;
import com.telrinia.ezbio.android.sdk.activity.EnrollmentActivity;

public class EzEnrollActivity extends EnrollmentActivity implements EnrollmentActivity.EnrollmentActivityCallback {


    /**
     * Null unless the launching intent carries "uid"; together with enrollGid it decides whether
     * onEnrollmentDone clears the pending setup.
     */
    private String enrollUid;
    private String enrollGid;

    /**
     * Loaded in onCreate before showErrorDialog can run, which reads it for the dialog's views.
     */
    protected Typeface typeface;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            // Registered before super.onCreate so the base enrollment activity has the callback
            // from its start. A failure only shows a toast.
            setEnrollmentCallback(this);
        } catch (Exception ee) {
            Toast.makeText(this, "" + ee.getMessage(), Toast.LENGTH_LONG).show();
        }
        super.onCreate(savedInstanceState);

        typeface = Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Regular.ttf");
        if (typeface == null) {
            typeface = Typeface.defaultFromStyle(Typeface.NORMAL);
        }
        // The dialog is shown but onCreate goes on to read the extras.
        if(SetupChecker.isDexEnabled(this)){
            showErrorDialog();
        }

        if (getIntent() != null){
            enrollUid = getIntent().getStringExtra("uid");
            enrollGid = getIntent().getStringExtra("gid");
        }
    }

    @Override
    public void onEnrollmentDone(int status, String message) {
        SharedPreferences prefs = getSharedPreferences("enrollmentStatus", MODE_PRIVATE);
        prefs.edit().putInt("arg0", status).apply();
        prefs.edit().putString("arg1", message).apply();
        if (enrollUid != null && enrollGid != null){
            SharedPreferences appPreferences = getSharedPreferences("appSettings", Context.MODE_PRIVATE);
            // Removing "accessCtrlForced" ends the pending-setup state, so the next process start
            // no longer routes here. "serviceName" and "gatewayURL" stay stored.
            appPreferences.edit().remove("accessCtrlForced").apply();
            appPreferences.edit().remove("uid").apply();
            appPreferences.edit().remove("gid").apply();
            Intent intent = new Intent(this,HomeActivity.class);
            startActivity(intent);
        }
        overridePendingTransition(R.anim.left_in, R.anim.right_out);

    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so the "enrollment exists" dialog reappears each time the screen
        // returns. Being non-cancelable, it can be left only through OK.
        if (isUserEnrolled()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.enrollment_exists)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    finishWithCancel();
                                }
                            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    @Override
    public void onBackPressed() {
        finishWithCancel();
    }

    private void finishWithCancel() {
        // -999 is distinct from RESULT_OK (-1) and RESULT_CANCELED (0), so callers can tell this
        // exit apart.
        setResult(-999);
        this.finish();
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }

    /**
     * Queries the SDK with the stored bio id and 8961. Any exception is logged and counted as
     * enrolled, so a failing query shows the "enrollment exists" dialog and closes the screen with
     * -999 instead of allowing enrollment.
     */
    private boolean isUserEnrolled() {
        boolean isEnrolled = false;
        try {
            isEnrolled = EzBioSDK.isUserEnrolled(AppPreferences.getInstance(this).getUserBioId(), 8961);
        } catch (Exception e) {
            EzTokenApplication.logDebug(">> isUserEnrolled exception [" + AppPreferences.getInstance(this).getUserBioId() + "], " + e.getMessage());
            EzTokenApplication.logException(e);
            isEnrolled = true;
        }
        return isEnrolled;
    }

    private void showErrorDialog() {
        final Dialog dialog =
                new Dialog(
                        this, R.style.MyDialogTheme);
        getAssets();

        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.dlog_generic, null);

        // initilize view elements
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(
                    android.graphics.Color.TRANSPARENT));
        }
        dialog.setContentView(view);
        TextView tvTitle = (TextView) view.findViewById(R.id.tvTitle);
        TextView tvMessage = (TextView) view.findViewById(R.id.tvMessage);
        Button btnPositive = (Button) view.findViewById(R.id.btnPositive);
        Button btnNegative = (Button) view.findViewById(R.id.btnNegative);
        // Uses the typeface field set in onCreate.
        tvTitle.setTypeface(typeface);
        tvMessage.setTypeface(typeface);
        btnPositive.setTypeface(typeface);
        btnNegative.setTypeface(typeface);
        tvTitle.setText(R.string.error_title);
        tvMessage.setText(R.string.samsumg_dex_error);
        tvMessage.setGravity(Gravity.CENTER);
        btnNegative.setVisibility(View.GONE);
        btnPositive.setText(R.string.btn_ok);

        btnPositive
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (dialog != null) {
                            dialog.cancel();
                        }
                        // Finishes without setResult, so the caller sees RESULT_CANCELED rather
                        // than -999.
                        EzEnrollActivity.this.finish();
                    }
                });
        dialog.show();
    }

}
