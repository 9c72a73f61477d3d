/*
 * Collects a new PIN twice, validates it, and re-protects the stored accounts with its hash on a
 * background thread. This happens either right after activation or as a PIN change from settings.
 * Launch extras set the mode: justFinishedActivation removes every way back, and isPINChange sends
 * exits to SettingsActivity and supplies the current PIN hash in "extra". validateAndSavePin runs
 * the checks one second later on the calling thread, and showErrorDialog reports each failure as
 * well as the final success. A valid PIN goes to saveKeyInBackground, whose PinWorkerThread calls
 * TokenStore.secureAllAccounts and then handleResult. onPause records under appSettings whether a
 * PIN was set after activation.
 */
package com.telrinia.android.eztoken.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.telrinia.android.eztoken.EzTokenApplication;
import com.telrinia.android.eztoken.R;
import com.telrinia.android.eztoken.session.AppPreferences;
import com.telrinia.android.eztoken.session.TokenStore;

public class SetPinActivity extends SuperActivity {
    /**
     * Set to true only when the success dialog is confirmed outside change mode. onPause stores it
     * as pinSetOnFirstActivation.
     */
    private boolean pinSet;
    /**
     * True when launched straight after activation. It hides both back buttons and makes
     * onBackPressed do nothing.
     */
    private boolean justFinished;
    private boolean pinChangeMode;
    private EditText pinEditText, confirmEditText;
    private Dialog alertDialog;
    private Button nextButton;
    /**
     * Mirrors the intro dialog checkbox and is read only when that dialog's positive button is
     * pressed.
     */
    private boolean skipAlertChecked;

    /**
     * Used only when saving fails: if both uid and gid are non-null, stored access-control values
     * are cleared and HomeActivity opens; otherwise RESULT_CANCELED is returned.
     */
    private String uid, gid;
    private String gatewayUrl;

    private int reqCode;
    private String serviceName;

    /**
     * Hash of the PIN currently in use, taken from the "extra" extra. It is compared with the new
     * PIN's hash to reject reuse and passed as the old key in change mode. When it is null, the
     * equals check in the reuse test never matches.
     */
    private String currentPinHash;

    /**
     * These codes pick the dialog content in showErrorDialog. msgPinChanged is the success
     * message, not an error, and its dialog also completes the flow.
     */
    private final int errEmpty = 301, errWeak = 302, errMismatch = 303, errTooLong = 304, errTooShort = 305,
            msgPinChanged = 306, errReused = 307;

    /**
     * Bundle keys under which onSaveInstanceState keeps the text of both fields across recreation.
     */
    private final String pinValueKey = "pin_edit_text_value", confirmValueKey = "confirm_edit_text_value";
    private PinWorkerThread pinWorker;

    @Override
    public void onCreate(Bundle b) {

        SuperActivity.useTitleBar = true;
        SuperActivity.editButtonVisible = false;
        SuperActivity.menuButtonVisible = false;
        this.title = getString(R.string.set_pin_title);
        // As in the other screens, the shared static flags and the title are set before
        // super.onCreate.
        super.onCreate(b);

        setContentView(R.layout.activity_set_pin);

        // When isDexEnabled holds, only the dialog is shown, and none of the fields or listeners
        // below are set up.
        if (isDexEnabled()) {
            showDialog(35, this);
            return;
        }

        applyTypeface(findViewById(android.R.id.content));

        Intent i = getIntent();
        if (i != null) {
            // All values keep their defaults when absent: booleans false, reqCode -1 and strings
            // null. They are read only when an Intent exists.
            justFinished = i.getBooleanExtra("justFinishedActivation", false);

            serviceName = i.getStringExtra("serviceName");
            gatewayUrl = i.getStringExtra("gatewayURL");


            pinChangeMode = i.getBooleanExtra("isPINChange", false);
            currentPinHash = i.getStringExtra("extra");

            reqCode = i.getIntExtra("reqCode", -1);
            uid = i.getStringExtra("uid");
            gid = i.getStringExtra("gid");
        }

        pinEditText = (EditText)findViewById(R.id.pinEditText);
        pinEditText.requestFocus();
        confirmEditText = (EditText)findViewById(R.id.confirmEditText);
        Button backButton = (Button)findViewById(R.id.backButton);
        nextButton = (Button)findViewById(R.id.nextButton);


        // After activation the back button is removed; otherwise it runs goBack, which hides the
        // keyboard before leaving.
        if(justFinished){
            backButton.setVisibility(View.GONE); //user cant go back once activation finished
        }else {
            backButton.setOnClickListener(backListener);
        }

        nextButton.setOnClickListener(nextListener);

        SharedPreferences sharedPrefs = getSharedPreferences("appSettings",
                Context.MODE_PRIVATE);

        // The intro dialog defaults to showing. It is never shown in change mode, and is skipped
        // once the user has ticked its checkbox, which stores false.
        boolean showSetPinAlert = sharedPrefs.getBoolean("showSetPINAlert", true);

        if(!pinChangeMode){
            if(showSetPinAlert)
                showSetPinIntroDialog();
        }

        // The keyboard Done action on the confirm field runs the same validation as the next
        // button. Returning false for other actions leaves them to default handling.
        confirmEditText.setOnEditorActionListener(new TextView.OnEditorActionListener(){
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event){
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    validateAndSavePin();
                    return true;
                }
                return false;
            }
        });

    }

    private void showSetPinIntroDialog() {

        final Dialog dialog = new Dialog(this, R.style.MyDialogTheme);
        View view = LayoutInflater.from(this).inflate(R.layout.setpin_dialog_layout, null);

        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(
                    Color.TRANSPARENT));
        }
        dialog.setContentView(view);
        // Not cancelable, so the user has to press one of its buttons to dismiss it.
        dialog.setCancelable(false);

        TextView tvTitle = (TextView) view.findViewById(R.id.tvTitle);
        TextView tvMessage1 = (TextView) view.findViewById(R.id.tvMessage1);
        TextView tvMessage2 = (TextView) view.findViewById(R.id.tvMessage2);
        TextView tvMessage3 = (TextView) view.findViewById(R.id.tvMessage3);

        Button btnPositive = (Button) view.findViewById(R.id.btnPositive);
        Button btnNegative = (Button) view.findViewById(R.id.btnNegative);
        btnNegative.setTypeface(typeface);

        CheckBox cb = (CheckBox)view.findViewById(R.id.cbsetpinskip);

        tvTitle.setTypeface(typeface);
        tvMessage1.setTypeface(typeface);
        tvMessage2.setTypeface(typeface);
        tvMessage3.setTypeface(typeface);
        btnPositive.setTypeface(typeface);
        btnNegative.setTypeface(typeface);

        btnPositive.setTypeface(typeface);
        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The preference is written only when the box is ticked and always stores false.
                // This dialog has no path that turns the intro back on.
                if(skipAlertChecked){

                    SharedPreferences sharedPrefs = getSharedPreferences("appSettings",
                            Context.MODE_PRIVATE);
                    sharedPrefs.edit().putBoolean("showSetPINAlert", !skipAlertChecked).apply();

                }
                dialog.cancel();

            }
        });

        // After activation there is no way to leave this screen, so the negative button and the
        // skip checkbox are both hidden.
        if(justFinished) {
            btnNegative.setVisibility(View.GONE); //user cant go back once activation finished
            cb.setVisibility(View.GONE);
        }else {
            btnNegative.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();

                    // In change mode the negative button goes back to settings; otherwise the
                    // caller receives RESULT_CANCELED.
                    if(pinChangeMode){
                        returnToSettings();
                    }else {
                        setResult(RESULT_CANCELED);
                        finish();
                        overridePendingTransition(R.anim.left_in, R.anim.right_out);
                    }

                }
            });
        }

        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                skipAlertChecked = isChecked;
            }
        });

        dialog.show();
    }



    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Both fields are disabled while the window lacks focus, for example while a dialog covers
        // it, and re-enabled when focus returns.
        findViewById(R.id.pinEditText).setEnabled(hasFocus);
        findViewById(R.id.confirmEditText).setEnabled(hasFocus);
    }

    @Override
    public void onBackPressed() {
        // After activation, back is ignored entirely. In change mode it returns to settings
        // instead of popping the stack.
        if(!justFinished) {
            if (pinChangeMode) returnToSettings();
            else super.onBackPressed();
        }
    }

    /**
     * Starts SettingsActivity explicitly rather than relying on the back stack, then finishes this
     * screen with the slide transition.
     */
    private void returnToSettings(){

                Intent intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);

                    finish();
                    overridePendingTransition(R.anim.left_in, R.anim.right_out);


    }

    private void hideKeyboard(){

        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        View view = this.getCurrentFocus();
        // Hides the keyboard only when the input method is active and a view has focus, because
        // that view's window token is needed.
        if (imm != null && imm.isActive() && view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    private void goBack(){

        hideKeyboard();


        if(pinChangeMode){
            returnToSettings();

        } else {
            finish();
            overridePendingTransition(R.anim.left_in, R.anim.right_out);
        }
    }

    private View.OnClickListener backListener = new View.OnClickListener() {
        public void onClick(View v) {
            goBack();
        }
    };

    private View.OnClickListener nextListener = new View.OnClickListener() {
        public void onClick(View v) {
            validateAndSavePin();
        }
    };

    /**
     * Shows progress on the UI thread, then runs the checks 1000 ms later through a Handler bound
     * to the calling thread's looper, which is the main thread for clicks and editor actions. The
     * checks run in order: empty, shorter than 4, longer than 8, same hash as the current PIN,
     * confirm mismatch, then weak pattern. The first failure dismisses progress, clears fields and
     * shows its dialog; passing every check calls saveKeyInBackground.
     */
    private void validateAndSavePin() {

        runOnUiThread(new Runnable() {
            public void run() {
                showSetPinProgress();
            }
        });

        Handler threadHandler = new Handler();

        threadHandler.postDelayed(new Runnable() {
            public void run() {

                // Once the delayed check starts, the button stays disabled until showErrorDialog
                // or onResume enables it again, so repeated taps cannot start overlapping saves.
                nextButton.setEnabled(false); //disable multiple clicks
                hideKeyboard();

                // Both values are trimmed, so surrounding spaces don't count toward the length;
                // for example, " 1234 " is checked as 1234.
                String userPin = pinEditText.getText().toString().trim();
                String confirmPin = confirmEditText.getText().toString().trim();

                if (userPin.length() > 0) {
                    //--PIN Length restrictions
                    if (userPin.length() < 4) {
                        dismissProgressDialog();
                        pinEditText.setText("");
                        confirmEditText.setText("");
                        showErrorDialog(errTooShort);
                    } else if(userPin.length() > 8 ){
                        dismissProgressDialog();
                        pinEditText.setText("");
                        confirmEditText.setText("");
                        showErrorDialog(errTooLong);
                    } else {
                        //--PIN Reuse check
                        boolean isPinUsedAlready = false;
                        // Reuse is detected by comparing sha256Base64 hashes, so the current PIN
                        // is never needed in clear.
                        String inputPinHash = sha256Base64(userPin.getBytes());
                        if(inputPinHash.equals(currentPinHash)){
                            isPinUsedAlready = true;
                        }

                        if (isPinUsedAlready){
                            EzTokenApplication.logDebug(">> using current PIN again, no no");
                            dismissProgressDialog();
                            // Unlike the other failures, this one also moves focus back to the
                            // first field.
                            confirmEditText.setText("");
                            pinEditText.setText("");
                            pinEditText.requestFocus();
                            showErrorDialog(errReused);
                        } else {

                            if (userPin.equals(confirmPin)) {
                                if (isStrongPin(userPin)) {
                                    EzTokenApplication.logDebug(">>> checkPinStrengthAlgo ok...");
                                    // In change mode the current hash is passed as the old key; a
                                    // first-time set passes null. The new PIN is hashed again here
                                    // rather than reusing inputPinHash.
                                    saveKeyInBackground((pinChangeMode) ? currentPinHash : null, sha256Base64(userPin.getBytes()));
                                } else {
                                    EzTokenApplication.logDebug(">>> checkPinStrengthAlgo not ok...");
                                    dismissProgressDialog();
                                    pinEditText.setText("");
                                    confirmEditText.setText("");
                                    showErrorDialog(errWeak);
                                }
                            } else {
                                dismissProgressDialog();
                                pinEditText.setText("");
                                confirmEditText.setText("");
                                showErrorDialog(errMismatch);
                            }
                        }
                    }
                } else {
                    dismissProgressDialog();
                    pinEditText.setText("");
                    confirmEditText.setText("");
                    showErrorDialog(errEmpty);
                }
            }
        }, 1000);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-enables the next button each time the screen returns to the foreground, undoing the
        // disable done in validateAndSavePin.
        nextButton.setEnabled(true);
    }

    /**
     * Builds a fresh, non-cancelable dialog from dlog_generic on each call and keeps it in
     * alertDialog. Only the positive button is shown, and each listener cancels the dialog and
     * clears the field. The next button is enabled first so the user can retry.
     */
    private void showErrorDialog(int type) {

        nextButton.setEnabled(true);

        alertDialog = new Dialog(this, R.style.MyDialogTheme);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(false);

        View view = LayoutInflater.from(this).inflate(R.layout.dlog_generic, null);

        Window window = alertDialog.getWindow();

        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(
                    Color.TRANSPARENT));
        }
        alertDialog.setContentView(view);

        TextView tvTitle = (TextView) view.findViewById(R.id.tvTitle);
        TextView tvMessage = (TextView) view.findViewById(R.id.tvMessage);


        Button btnPositive = (Button) view.findViewById(R.id.btnPositive);
        Button btnNegative = (Button) view.findViewById(R.id.btnNegative);

        tvTitle.setTypeface(typeface);
        tvMessage.setTypeface(typeface);
        btnPositive.setTypeface(typeface);
        btnNegative.setTypeface(typeface);

        tvMessage.setGravity(Gravity.CENTER);

        btnNegative.setVisibility(View.GONE);
        btnPositive.setText(R.string.btn_ok);
        switch (type) {
            case errEmpty:
                tvTitle.setText(R.string.alert_pin_entry_empty_title);
                tvMessage.setText(R.string.alert_pin_entry_empty_msg);
                btnPositive.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.cancel();
                        alertDialog = null;
                    }
                });
                alertDialog.show();
                break;

            case errWeak:
                tvTitle.setText(R.string.alert_pin_not_random_enough_title);
                tvMessage.setText(R.string.alert_pin_not_random_enough_msg);
                btnPositive.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.cancel();
                        alertDialog = null;
                    }
                });
                alertDialog.show();
                break;

            case errMismatch:
                tvTitle.setText(R.string.alert_pin_confirm_mismatch_title);
                tvMessage.setText(R.string.alert_pin_confirm_mismatch_msg);
                btnPositive.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.cancel();
                        alertDialog = null;
                    }
                });
                alertDialog.show();
                break;

            case errTooLong:
                tvTitle.setText(R.string.alert_pin_entry_length_longer_title);
                tvMessage.setText(R.string.alert_pin_entry_length_longer_msg);
                btnPositive.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.cancel();
                        alertDialog = null;
                    }
                });
                alertDialog.show();
                break;

            case errTooShort:
                tvTitle.setText(R.string.alert_pin_entry_length_short_title);
                tvMessage.setText(R.string.alert_pin_entry_length_short_msg);
                btnPositive.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.cancel();
                        alertDialog = null;
                    }
                });
                alertDialog.show();
                break;

            case msgPinChanged:
                tvTitle.setText(R.string.alert_pin_changed_title);
                tvMessage.setText(R.string.alert_pin_changed_msg);
                EzTokenApplication.logDebug(">>> SetPinActivity justFinishedActivation ? " + justFinished);

                // The pinSet preference is set to true as soon as the success dialog is built,
                // before the user confirms it.
                AppPreferences.getInstance(this).setPinSet(true);

                btnPositive.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.cancel();
                        alertDialog = null;

                        // Change mode opens SettingsActivity with pinSet true. Otherwise pinSet is
                        // marked for onPause and RESULT_OK is returned, and the screen finishes in
                        // both cases.
                        if (pinChangeMode) {
                            Intent intent = new Intent(SetPinActivity.this, SettingsActivity.class);
                            intent.putExtra("pinSet", true);
                            startActivity(intent);

                        } else {
                            pinSet = true;
                            setResult(RESULT_OK);
                        }

                        finish();
                        overridePendingTransition(R.anim.left_in, R.anim.right_out);

                    }
                });
                alertDialog.show();
                break;

            case errReused:
                tvTitle.setText(R.string.pin_used_b4_error_title);
                tvMessage.setText(R.string.pin_used_b4_error_msg);
                btnPositive.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.cancel();
                        alertDialog = null;
                    }
                });
                alertDialog.show();
                break;
        }

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Keeps the typed text across recreation. onRestoreInstanceState puts it back after
        // onCreate has found the fields again.
        if (savedInstanceState != null) {
            savedInstanceState.putString(pinValueKey, pinEditText.getText().toString());
            savedInstanceState.putString(confirmValueKey, confirmEditText.getText().toString());
        }
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState){
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            pinEditText.setText(savedInstanceState.getString(pinValueKey));
            confirmEditText.setText(savedInstanceState.getString(confirmValueKey));
        }
    }

    /**
     * Any non-digit character makes the PIN count as strong. A digit-only PIN is weak when every
     * neighbouring pair has the same absolute difference: 1111 (0), 1234 (1), 1357 (2), and 1212
     * or 9753 (1 and 2 via abs) are all weak, while 1243 (1, then 2) is strong. Reading charAt(1)
     * needs at least two characters, which the earlier 4 to 8 length check ensures.
     */
    private boolean isStrongPin(String password) {

        if (!TextUtils.isDigitsOnly(password)) return true;   //checking digits only is ok

        // a numeric pin is weak when every pair of neighbouring digits has the same distance
        char prevDiff = (char)Math.abs(password.charAt(1) - password.charAt(0));

        // The loop starts at 1, so its first pass re-checks the pair used to seed prevDiff and
        // always matches. Any later change in difference returns strong immediately.
        for(int i=1; i<password.length();++i){
            char newDiff = (char)Math.abs(password.charAt(i) - password.charAt(i-1));
            if(newDiff != prevDiff) {
                return true;
            }
            prevDiff = newDiff;
        }

        //weak pin after all checks
        return false;
    }

    /**
     * Runs secureAllAccounts on a new worker thread with the keystore alias from resources. It
     * maps the boolean to "success" or null, then calls handleResult on that same worker thread.
     */
    private void saveKeyInBackground(final String oldPin, final String newPin) {
        final TokenStore store = TokenStore.getInstance(this);
        final String keystoreAlias = getString(R.string.sdkKeystoreAlias);

        Runnable task = new Runnable() {
            public void run() {
                boolean success = store.secureAllAccounts(oldPin, newPin, keystoreAlias);
                handleResult((success) ? "success" : null);
            }
        };
        // A new worker is created for each save. It must be started before postTask, because
        // getLooper waits until its looper is ready.
        pinWorker = new PinWorkerThread();
        pinWorker.start();
        pinWorker.postTask(task);
    }

    private void handleResult(final Object key) {
        // Runs on the worker thread and first quits that thread's looper, since the single task
        // has finished. Progress is dismissed through the UI thread. A null result either clears
        // accessCtrlForced, uid and gid and opens HomeActivity, or returns RESULT_CANCELED, then
        // finishes. "success" shows the PIN-changed dialog on the UI thread.
        pinWorker.quit();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissProgressDialog();
            }
        });

        if (key == null) {

            if (uid != null && gid != null) {
                SharedPreferences sharedPrefs = getSharedPreferences("appSettings", Context.MODE_PRIVATE);
                sharedPrefs.edit().remove("accessCtrlForced").apply();
                sharedPrefs.edit().remove("uid").apply();
                sharedPrefs.edit().remove("gid").apply();
                startActivity(new Intent(this, HomeActivity.class));
            } else setResult(RESULT_CANCELED);

            finish();
            overridePendingTransition(R.anim.left_in, R.anim.right_out);
        } else if (key instanceof String && key.equals("success")) {
            runOnUiThread(new Runnable() {
                public void run() {
                    showErrorDialog(msgPinChanged);
                }
            });
        }
    }


    @Override
    public void onPause(){
        super.onPause();
        // Acts only after activation. Each pause stores pinSet; when it is still false, showSplash
        // is stored as false and the launch gateway URL and service name are kept.
        if(justFinished) {
            SharedPreferences sharedPrefs = getSharedPreferences("appSettings", Context.MODE_PRIVATE);
            sharedPrefs.edit().putBoolean("pinSetOnFirstActivation", pinSet).apply();
            if(!pinSet) {
                sharedPrefs.edit().putBoolean("showSplash", false).apply();
                sharedPrefs.edit().putString("gatewayURL", gatewayUrl).apply();
                sharedPrefs.edit().putString("serviceName", serviceName).apply();
            }
        }
    }

    /**
     * A HandlerThread named PinHandlerThread that runs posted tasks on its own looper. postTask
     * builds a new Handler on each call and must follow start(), since getLooper returns null for
     * a thread that is not alive.
     */
    private static class PinWorkerThread extends HandlerThread {
        private Handler handler = null;

        PinWorkerThread() {
            super("PinHandlerThread");
        }

        void postTask(Runnable task) {
            handler = new Handler(getLooper());
            handler.post(task);
        }
    }

}
