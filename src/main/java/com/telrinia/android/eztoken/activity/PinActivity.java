/*
 * PIN entry screen that checks a PIN and returns its hash to the caller. The PIN is submitted
 * through the keyboard's Done action or the OK button, and validatePin compares its SHA-256 Base64
 * hash through BiometricHelper.verifyPIN. A match resets the tilt-attempt counter. In settings
 * PIN-change mode a match forwards the hash to SetPinActivity; in every other mode the hash is
 * returned under "extra" with RESULT_OK. A mismatch goes to handlePinAttempt. Cancel, back and the
 * edit button return RESULT_CANCELED, except cancel from settings, which reopens SettingsActivity
 * when auth_action_type is not 1 or 2. Under DeX only a dialog is shown, and no PIN UI is built.
 */
package com.telrinia.android.eztoken.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.telrinia.android.eztoken.EzTokenApplication;
import com.telrinia.android.eztoken.R;
import com.telrinia.android.eztoken.sdk.BiometricHelper;
import com.telrinia.android.eztoken.session.AppPreferences;

public class PinActivity extends SuperActivity {

    private boolean fromSettings;
    /**
     * Stays -1 when the extra is absent; 1 or 2 make cancel return RESULT_CANCELED even when
     * opened from settings.
     */
    private int authActionType = -1;
    private boolean pinChangeMode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        useTitleBar = true;
        editButtonVisible = true;
        menuButtonVisible = false;
        backArrowEnabled = true;
        title = getString(R.string.pin_label);
        super.onCreate(savedInstanceState);
        // Returns before setContentView, so no PIN field or listeners exist; onWindowFocusChanged
        // relies on the same check to avoid looking up the missing field.
        if(isDexEnabled()){
            showDialog(35, this);
            return;
        }
        setContentView(R.layout.enter_pin);
        applyTypeface(findViewById(android.R.id.content));
        Intent intent = getIntent();
        if(intent != null) {
            Bundle extras = intent.getExtras();
            if(extras != null) {
                // Missing extras leave the defaults: -1, false and false.
                authActionType = extras.getInt("auth_action_type", -1);
                fromSettings = extras.getBoolean("isFromSettings");
                pinChangeMode = extras.getBoolean("isPINChange");
            }
        }
        final EditText pinEntryView = (EditText) findViewById(R.id.pinEntryTxt);
        pinEntryView.requestFocus();
        pinEntryView.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action submits. Returning false for other actions leaves them to
                // default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    validatePin(pinEntryView.getText().toString().trim());
                    return true;
                }
                return false;
            }
        });

        ((Button) findViewById(R.id.okBtn)).setTypeface(typeface);
        ((Button) findViewById(R.id.cancelBtn)).setTypeface(typeface);
        findViewById(R.id.okBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validatePin(pinEntryView.getText().toString().trim());
            }
        });
        findViewById(R.id.cancelBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard();
                // Auth actions 1 and 2 always just cancel. Otherwise a settings launch goes back
                // to SettingsActivity, and any other launch cancels.
                if(authActionType == 1 || authActionType == 2) {
                    setResult(RESULT_CANCELED);
                    finish();
                }
                else {
                    if (fromSettings) {
                        Intent intent = new Intent(PinActivity.this, SettingsActivity.class);
                        startActivity(intent);
                        finish();
                        overridePendingTransition(R.anim.left_in, R.anim.right_out);
                    } else {
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                }
            }
        });
        // editButton comes from SuperActivity and was made visible above; here it acts as a plain
        // cancel with the back transition.
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_CANCELED);
                PinActivity.this.finish();
                overridePendingTransition(R.anim.left_in, R.anim.right_out);
            }
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // The PIN field accepts input only while the window has focus, for example not while a
        // dialog covers it. In DeX there is no PIN field, only the DeX dialog.
        super.onWindowFocusChanged(hasFocus);
        if (!isDexEnabled())
            ((TextView) findViewById(R.id.pinEntryTxt)).setEnabled(hasFocus);
    }

    /**
     * The field is cleared and the keyboard hidden before checking, so the typed PIN does not stay
     * on screen. Trimmed empty input only shows a dialog. Otherwise the hash of the PIN's
     * default-charset bytes is verified, up to twice with the same value. For example, with
     * isFromSettings and isPINChange both true, a correct PIN opens SetPinActivity with the hash.
     */
    private void validatePin(String pin) {
        ((TextView) findViewById(R.id.pinEntryTxt)).setText("");
        hideKeyboard();
        if (pin.length() <= 0) {
            showCustomDialog(getString(R.string.alert_pin_entry_empty_title), getString(R.string.alert_pin_entry_empty_msg), getString(R.string.ok), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dismissCustomDialog();
                        }
                    },
                    null, null);
        }
        else {
            // check the PIN
            String sha256PIN = sha256Base64(pin.getBytes());
            // The reset happens for every successful check before the branch below, whatever the
            // launch mode.
            if (BiometricHelper.getInstance(this).verifyPIN(this, sha256PIN)) {
                EzTokenApplication.logDebug(">> validatePIN success");
                // reset the tilt count
                AppPreferences.getInstance(this).setTiltAttempts(0);
            }
            EzTokenApplication.logDebug(">> isFromSettings "+ fromSettings);
            if(fromSettings) {
                if(BiometricHelper.getInstance(this).verifyPIN(this, sha256PIN)) {
                    if(pinChangeMode){
                        Intent intent = new Intent(this, SetPinActivity.class);
                        // Only the hash is passed on, never the plain PIN.
                        intent.putExtra("extra", sha256PIN);
                        intent.putExtra("isPINChange", true);
                        startActivity(intent);
                        finish();
                        overridePendingTransition(R.anim.right_in, R.anim.left_out);
                    }else {
                        EzTokenApplication.logDebug(">>> comparo ok...");
                        Intent intent = new Intent();
                        intent.putExtra("extra", sha256PIN);
                        setResult(RESULT_OK, intent);
                        finish();
                        overridePendingTransition(R.anim.left_in, R.anim.right_out);
                    }
                }
                else {
                    // A wrong PIN from settings leaves the screen open and goes to
                    // handlePinAttempt.
                    handlePinAttempt(this);
                }
            }
            else {
                // The non-settings path finishes with the hash but keeps the default transition.
                if(BiometricHelper.getInstance(this).verifyPIN(this, sha256PIN)) {
                    Intent intent = new Intent();
                    intent.putExtra("extra", sha256PIN);
                    setResult(RESULT_OK, intent);
                    finish();
                }
                else {
                    handlePinAttempt(this);
                }
            }
        }
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View v = getCurrentFocus();
        // The window token comes from the focused view, so nothing is hidden when no view has
        // focus or the input method is inactive.
        if (imm != null && imm.isActive() && v != null)
            imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    @Override
    public void onBackPressed() {
        // Back always cancels, even when launched from settings, unlike the cancel button.
        setResult(RESULT_CANCELED);
        finish();
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }
}
