/*
 * Shows a pushed or QR-scanned transaction, lets the user approve or reject it, checks who they
 * are, and then either signs it online or makes an offline OTP. onCreate() inflates the layout and
 * runs PrepareTxTask, which wires the accept and reject buttons. onResume() copies intent extras
 * into fields once and then clears them. The first window focus runs loadTxData() → parseTxData()
 * → saveTxData() → showTxDetails(). A button tap goes beginAuth() → selectAuthMethod() →
 * fingerprint, PIN or biometric prompt → onActivityResult() → signTransaction() or
 * signOfflineTx(). State survives restarts through rebuilt intent extras and the "tmpTxData"
 * shared preferences, which signTransaction() reloads before signing.
 */
package com.telrinia.android.eztoken.activity;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.telrinia.android.eztoken.EzTokenApplication;
import com.telrinia.android.eztoken.R;
import com.telrinia.android.eztoken.sdk.BiometricHelper;
import com.telrinia.android.eztoken.sdk.TokenUtil;
import com.telrinia.android.eztoken.session.AppPreferences;
import com.telrinia.android.eztoken.session.TokenStore;
import com.telrinia.android.eztoken.transaction.PushParser;
import com.telrinia.ezbio.android.sdk.EzBioSDK;
import com.telrinia.sdk.eztoken.EzAccount;
import com.telrinia.sdk.eztoken.EzTokenSDK;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Set;

public class TransactionDetailsActivity extends SuperActivity {

    /**
     * Parsed transactions, one list element per transaction. showTxDetails() ignores each
     * element's key maps and shows only the entries of its value maps, as label/value pairs. The
     * whole structure is passed unchanged to the SDK signing and OTP calls. More than one element
     * turns on numbered headers.
     */
    private ArrayList<LinkedHashMap<LinkedHashMap<String, String>, LinkedHashMap<String, String>>> txDetails;

    private TextView userNameView;
    private TextView groupNameView;

    private Button acceptButton;
    private Button rejectButton;

    /**
     * Loaded in parseTxData() from the stored account string. showTxDetails() reads its service
     * name for the group label and to hide rows that repeat that name.
     */
    private EzAccount account;

    /**
     * txUid, txGid and txRef come from the parsed payload. txSno and txSnos come from intent
     * extras and choose which stored account to use.
     */
    private String txGid = null;
    private String txUid = null;
    private String txRef = "";
    private String txSno = null;
    private String[] txSnos = null;
    /**
     * 1 for accept and 2 for reject, as passed to beginAuth() by the buttons. It is stored in
     * "tmpTxData" so signTransaction() can restore it.
     */
    private int txStatus;

    /**
     * Read once from the "gatewayUrl" extra and saved to "tmpTxData". signTransaction() and
     * handleEnrollResult() reload it from there rather than trusting the field.
     */
    private String gatewayUrl = null;
    /**
     * Raw payload from the "com.parse.Data" extra. onPause, onStop and onSaveInstanceState write
     * it back into the intent so a recreated instance can read it again.
     */
    private String txData;
    /**
     * Set in parseTxData(); when true, selectAuthMethod() signs without any prompt.
     */
    private boolean autoProcess = false;


    /**
     * String sentinels that stay null until the first onResume() reads the flags. After that,
     * later resumes keep fromScan and offline as they are instead of reading the rebuilt intent.
     */
    private String fromScanValue = null;
    private String offlineValue = null;

    /**
     * Security type from the payload, -1 by default. parseTxData() folds 1 to 4 into 0.
     * selectAuthMethod() then treats 0 and -1 as "use app settings", 5 as fingerprint and 6 as
     * PIN.
     */
    private int authType = -1;

    private boolean fromScan = false;
    private boolean offline = false;

    /**
     * Set on the first window focus so the payload is parsed and vibrated for only once per
     * instance.
     */
    private boolean loaded;

    /**
     * Chooses the title in showTxDetails(): 1 gives the login title and 2 the transaction title.
     * Any other value leaves the empty title set in onCreate().
     */
    private int requestType = -1;

    /**
     * Comes from the "auth_action_type" extra. If it is 1 or 2, showTxDetails() calls beginAuth()
     * with it straight away, with no button tap.
     */
    private int authActionType = -1;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // These title-bar fields are assigned before super.onCreate(), so they are already in
        // place when the superclass setup runs.
        useTitleBar = true;
        editButtonVisible = false;
        menuButtonVisible = false;
        title = "";

        super.onCreate(savedInstanceState);

        // In DeX mode only the dialog is shown. No layout is inflated and PrepareTxTask does not
        // run, so onResume() skips its view lookups for the same condition.
        if (isDexEnabled()) {
            showDialog(35, TransactionDetailsActivity.this);
        }
        else {
            setContentView(R.layout.activity_transaction_details);

            // apply custom font
            View contentView = findViewById(android.R.id.content);
            // The font is applied to the whole content tree once. Rows added later in
            // showTxDetails() set the typeface on their own views.
            applyTypeface(contentView);

            Intent launchIntent = getIntent();
            // The task receives the intent as it was at creation. Its onPostExecute() checks that
            // intent's extras to decide whether to enable the buttons or show the no-data dialog.
            new PrepareTxTask(launchIntent).execute();
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();

        Intent caller = getIntent();

        // The extras are moved into a new, bare Intent, so getIntent() later returns an intent
        // that holds only these extras. onResume() reads them and then empties the extras.
        if (caller != null)
        {
            Bundle extras = caller.getExtras();

            if (extras != null)
            {
                Intent callback = new Intent();
                callback.putExtras(extras);
                setIntent(callback);
            }
        }

    }

    @Override
    public void onStop()
    {
        super.onStop();

        // save Intent in getIntent()
        Intent callback = new Intent();
        // Only the payload and the two flags go back into the intent. gatewayUrl, txSno, txSnos
        // and authActionType stay in their fields, and onResume() keeps them because those fields
        // are already non-null.
        Bundle extras = new Bundle();
        extras.putString("com.parse.Data", txData);
        extras.putBoolean("isFromScan", fromScan);
        extras.putBoolean("isOffline", offline);
        callback.putExtras(extras);
        setIntent(callback);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // otpDialog comes from the superclass and is closed whenever this screen pauses.
        if (otpDialog != null && otpDialog.isShowing()) {
            otpDialog.dismiss();
        }

        // save Intent in getIntent()
        Intent callback = new Intent();
        // The same three keys as in onStop(), so whichever of the two runs last leaves an intent
        // that onResume() can read.
        Bundle extras = new Bundle();
        extras.putString("com.parse.Data", txData);
        extras.putBoolean("isFromScan", fromScan);
        extras.putBoolean("isOffline", offline);
        callback.putExtras(extras);
        setIntent(callback);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // Save UI state changes to the savedInstanceState.
        savedInstanceState.putString("com.parse.Data", txData);
        // The keys match those read in onResume(), so a bundle restored after the process is
        // recreated goes through the same path.
        savedInstanceState.putBoolean("isFromScan", fromScan);
        savedInstanceState.putBoolean("isOffline", offline);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);

        if (savedInstanceState != null)
        {
            // Making the restored bundle the intent's extras lets onResume(), which runs after
            // this, fill the fields from it.
            Intent callback = new Intent();
            callback.putExtras(savedInstanceState);
            setIntent(callback);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        Intent launchIntent = getIntent();

        // In DeX the screen has no layout, only the DeX dialog.
        if (launchIntent != null && !isDexEnabled())
        {
            // The views are looked up on every resume. showTxDetails() needs userNameView and
            // groupNameView to be non-null before the first window focus.
            userNameView = (TextView)findViewById(R.id.usrNameTxt);
            userNameView.setTextColor(Color.BLACK);

            groupNameView = (TextView)findViewById(R.id.grpNameTxt);
            groupNameView.setTextColor(Color.BLACK);

            TextView label = (TextView) findViewById(R.id.usrNameLbl);
            label.setTypeface(typeface, Typeface.BOLD);

            Bundle extras = launchIntent.getExtras();

            if (extras != null)
            {
                // The channel is used only in the empty-payload check below.
                String channel = extras.getString("com.parse.Channel");

                // Each field is filled only while it is still unset. A later resume with the
                // rebuilt intent then cannot overwrite what the first launch supplied, for example
                // a gatewayUrl that the rebuilt intent no longer has.
                if (txData == null) {
                    txData = extras.getString("com.parse.Data");
                }

                if (fromScanValue == null) {
                    fromScan = extras.getBoolean("isFromScan");
                    fromScanValue = String.valueOf(fromScan);
                }

                if (offlineValue == null) {
                    offline = extras.getBoolean("isOffline");
                    offlineValue = String.valueOf(offline);
                }

                if (gatewayUrl == null) {
                    gatewayUrl = extras.getString("gatewayUrl");
                }

                if (authActionType == -1) {
                    // -1 when the extra is missing, which means nothing starts automatically in
                    // showTxDetails().
                    authActionType = extras.getInt("auth_action_type", -1);
                }

                if (txSnos == null) {
                    txSnos = extras.getStringArray("txSnos");
                }

                if (txSno == null) {
                    txSno = extras.getString("txSno", null);
                }

                EzTokenApplication.logDebug(">> onResume got txSnos as " + ((txSnos == null) ? "null" : (Arrays.asList(txSnos))));
                EzTokenApplication.logDebug(">> onResume got txSno as " + txSno);

                // A payload of exactly "{}" with no channel has nothing to show. For example,
                // extras {"com.parse.Data":"{}"} and no "com.parse.Channel" close this screen and
                // open home with is_push_welcome set. The return also keeps the extras and push
                // preferences uncleared.
                if (channel == null && txData != null && txData.equals("{}")) {
                    // return back to home activity
                    finish();

                    // launch home activity
                    Intent callback = new Intent(getApplicationContext(), HomeActivity.class);
                    callback.putExtra("is_push_welcome", true);
                    callback.putExtra("showSplash", false);
                    startActivity(callback);
                    overridePendingTransition(R.anim.left_in, R.anim.right_out);
                    return;
                }

                // clear extras after data retrieved
                launchIntent.replaceExtras((Bundle)null);

                // clear pending push data
                clearPushData();
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);

        // The first focus parses and draws the transaction. Later focus gains turn the buttons
        // back on after beginAuth() disabled them, for example when the user comes back from the
        // PIN screen or closes a prompt.
        if (hasFocus && !loaded)
        {
            startOverlay();
            // loaded is set before the load, so a focus change caused by a dialog that
            // parseTxData() opens goes to the else branch instead of parsing again.
            loaded = true;
            loadTxData();
            dismissOverlay();
        }
        else if (hasFocus)
        {
            if (acceptButton != null) {
                acceptButton.setEnabled(true);
            }

            if (rejectButton != null) {
                rejectButton.setEnabled(true);
            }
        }
    }

    /**
     * Records the decision in txStatus and in "tmpTxData", because signTransaction() restores
     * txStatus from there. It disables both buttons so repeated taps cannot start a second prompt.
     * Offline transactions skip the network check; online ones without a connection get dialog 10
     * instead of a prompt.
     */
    private void beginAuth(int actionType)
    {
        this.txStatus = actionType;

        SharedPreferences prefs = getSharedPreferences("tmpTxData", Context.MODE_PRIVATE);
        prefs.edit().putInt("txStatus", txStatus).apply();

        if (acceptButton != null) {
            acceptButton.setEnabled(false);
        }

        if (rejectButton != null) {
            rejectButton.setEnabled(false);
        }

        // check if offline. if yes, do owtp gen else do online tx sign
        if (offline) {
            selectAuthMethod(actionType);
        }
        else {
            if (isNetworkConnected()) {
                selectAuthMethod(actionType);
            }
            else {
                // if network service is not available, show alert
                showDialog(10, TransactionDetailsActivity.this);
            }
        }
    }

    // sign transaction data using EZTOKEN SDK
    private void signTransaction(String pin)
    {
        // Restores the saved fields, finds the PIN if none was given, loads the matching account
        // and signs. It then clears "tmpTxData", hands the result to ProcessingActivity and closes
        // this screen.
        EzTokenApplication.logDebug(">> doSignTx enters...");

        // Overwrites gatewayUrl, txUid, txGid, txRef, txSno, txStatus and authActionType with the
        // values last written to "tmpTxData". txSnos is not persisted, so here the account is
        // always matched by the single txSno, which may be null.
        restoreTxData();

        // The fingerprint, biometric and no-security paths pass null. If a PIN is set, the stored
        // PIN is used; otherwise null reaches the SDK.
        if (pin == null) {
            AppPreferences appPrefs = AppPreferences.getInstance(this);
            if (appPrefs.isPinSet()) {
                BiometricHelper bioHelper = BiometricHelper.getInstance(this);
                pin = bioHelper.getSecuredPIN(this);
            }
        }

        try {
            // get ezAccount from prefs
            TokenStore tokenStore = TokenStore.getInstance(this);
            String accountString;

            accountString = tokenStore.findEzAccountMatching(txUid, txGid, txSno);
            EzAccount account = TokenUtil.getInstance(this).loadEzAccount(accountString, getString(R.string.sdkKeystoreAlias));

            // Offline tokens sign with an empty bio hash. Other tokens use the hash stored on the
            // account, which may itself be null.
            String txBiohash = "";

            if (!account.isOfflineToken())
                txBiohash = account.getTokenBioHash();

            EzTokenApplication.logDebug(">> doSignTx txSigdata set: " + (txBiohash != null && txBiohash.length() > 0));
            EzTokenApplication.logDebug(">> doSignTx gateway " + gatewayUrl);

            // sign using selected eztoken
            String tokenData = TokenUtil.getInstance(this).signTxPayload(TransactionDetailsActivity.this, txUid, txGid, txSno, txRef, pin, getString(R.string.sdkKeystoreAlias), txDetails, txBiohash, txStatus);

            // clear saved tx data
            clearTxData();

            // pass the signed data on to the processing screen
            Intent launchIntent = new Intent(TransactionDetailsActivity.this, ProcessingActivity.class);
            // processAction 101, txStatus and gatewayUrl tell ProcessingActivity what to do with
            // the signed data and where to send it.
            launchIntent.putExtra("authData", tokenData);
            launchIntent.putExtra("processAction", 101);
            launchIntent.putExtra("txStatus", txStatus);
            launchIntent.putExtra("gatewayUrl", gatewayUrl);

            startActivity(launchIntent);
            // finish() right after startActivity() takes this screen off the back stack, so Back
            // from processing does not return to an already signed transaction.
            finish();
            overridePendingTransition(R.anim.right_in, R.anim.left_out);
        }
        catch (Exception e) {
            EzTokenApplication.logDebug(">> doSignTx exception " + e.getMessage());

            // On failure the dialog only closes. The user stays here, and "tmpTxData" is left in
            // place because clearTxData() is reached only after a successful sign.
            showCustomDialog(getString(R.string.error_title), getString(R.string.alert_cannot_process_tx_msg), getString(R.string.ok), new OnClickListener() {
                @Override
                public void onClick(final View v) {
                    dismissCustomDialog();
                }
            }, null, null);
        }
    }

    // start authentication process
    private void selectAuthMethod(int actionType)
    {
        // Picks how the user must confirm the decision. Paths that finish at once call a signing
        // method directly; the others start an activity and continue in onActivityResult().
        EzTokenApplication.logDebug(">> signTx enters " + actionType);

        // This repeats beginAuth()'s assignment in memory only. The online path still reads
        // txStatus back from preferences.
        txStatus = actionType;

        try {
            // if security is not enabled, auto-proceed the process
            if (autoProcess) {
                // autoProcess was computed in parseTxData(). Clearing it right away means a second
                // tap goes through the normal prompt switch.
                EzTokenApplication.logDebug(">> no security enabled...");

                // reset autoProcess flag to false
                autoProcess = false;

                // check if offline token is to be used, immediately generate OTP
                if (fromScan && offline) {
                    // A scanned offline transaction produces an OTP locally. Everything else is
                    // signed for the gateway.
                    signOfflineTx(null);
                }
                else {
                    signTransaction(null);
                }
            }
            else {
                // fetch transaction authorization options
                EzTokenApplication.logDebug(">> signTx txAuthType " + authType);

                AppPreferences appPrefs = AppPreferences.getInstance(this);

                // Values 1 to 4 are folded into 0 here, as in parseTxData(), so they take the
                // app-configured fallback.
                if (authType >= 1 && authType <= 4) {
                    // After this folding, cases 1 to 4 below are not reached from this method.
                    authType = 0;
                }

                // For 0 and -1 the order is fingerprint first, then PIN, then biometrics. If none
                // is enabled, nothing happens and the buttons stay disabled until focus returns.
                switch(authType) {
                    case 0:
                    case -1:
                        // fall back to the authentication method configured in the app
                        if (appPrefs.isFingerScannerEnabled()) {
                            // Only resultCode 0 continues. Any other result leaves the screen
                            // waiting with the buttons disabled.
                            authenticateFingerprint(new EzTokenSDK.AbsFingerprint(this) {
                                @Override
                                public void fingerprintAuthenticated(int resultCode, String hash) {
                                    if (resultCode == 0) {
                                        // check if offline token is to be used, immediately generate OTP
                                        if (fromScan && offline) {
                                            signOfflineTx(null);
                                        }
                                        else {
                                            signTransaction(null);
                                        }
                                    }
                                }
                            });
                        }
                        else if (appPrefs.isPinEnabled()) {
                            Intent intent = new Intent(TransactionDetailsActivity.this, PinActivity.class);
                            // Request 8004 is handled in onActivityResult(), which reads the
                            // entered PIN from the "extra" result extra.
                            startActivityForResult(intent, 8004);
                            overridePendingTransition(R.anim.right_in, R.anim.left_out);
                        }
                        else if (AppPreferences.getInstance(TransactionDetailsActivity.this).isBioAuthEnabled()) {
                            // The outcome of this activity is not taken from the result intent.
                            // onActivityResult(4016) reads it from the "authStatus" preferences
                            // instead.
                            EzBioSDK.setUseLiveness(true);

                            Intent launchIntent = new Intent(this, EzAuthenticationActivity.class);

                            launchIntent.putExtra("user_id", AppPreferences.getInstance(TransactionDetailsActivity.this).getUserBioId());
                            launchIntent.putExtra("auth_mode", 12289);
                            startActivityForResult(launchIntent, 4016);
                            overridePendingTransition(R.anim.right_in, R.anim.left_out);
                        }

                        break;
                    case 6:
                        if (appPrefs.isPinSet()) {
                            Intent intent = new Intent(TransactionDetailsActivity.this, PinActivity.class);
                            startActivityForResult(intent, 8004);
                            overridePendingTransition(R.anim.right_in, R.anim.left_out);
                        }
                        else {
                            Intent intent = new Intent(TransactionDetailsActivity.this, SetPinActivity.class);
                            // Request 8001 is used when no PIN exists yet. A successful setup
                            // launches PinActivity with 8004, so the new PIN is then entered to
                            // sign.
                            startActivityForResult(intent, 8001);
                            overridePendingTransition(R.anim.right_in, R.anim.left_out);
                        }

                        break;
                    case 5:
                        // check if device supports finger print scanner
                        if (EzTokenSDK.isFingerprintSupported(TransactionDetailsActivity.this)) {
                            if (EzTokenSDK.isFingerprintRegistered(TransactionDetailsActivity.this)) {
                                authenticateFingerprint(new EzTokenSDK.AbsFingerprint(this) {
                                    @Override
                                    public void fingerprintAuthenticated(int resultCode, String hash) {
                                        if (resultCode == 0) {
                                            // check if offline token is to be used, immediately generate OTP
                                            if (fromScan && offline) {
                                                signOfflineTx(null);
                                            }
                                            else {
                                                signTransaction(null);
                                            }
                                        }
                                    }
                                });
                            }
                            else
                            {
                                String alertMessage = getString(R.string.tx_no_fingerprint_registered);

                                showCustomDialog(getString(R.string.tx_auth_profile_required), alertMessage, getString(R.string.button_ok),
                                        new OnClickListener() {
                                            @Override
                                            public void onClick(View view)
                                            {
                                                dismissCustomDialog();
                                            }
                                        }, null, null);
                            }
                        }
                        else {
                            String alertMessage = getString(R.string.tx_no_fingerprint_supported);

                            showCustomDialog(getString(R.string.tx_auth_profile_required), alertMessage, getString(R.string.button_ok),
                                    new OnClickListener() {
                                        @Override
                                        public void onClick(View view)
                                        {
                                            dismissCustomDialog();
                                        }
                                    }, null, null);
                        }

                        break;
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                        {
                            // If the user is enrolled, the biometric check starts. Otherwise a
                            // message matching authType is shown, and its OK button starts
                            // enrollment, which continues through permission requests and request
                            // 10001.
                            if (EzBioSDK.isUserEnrolled(appPrefs.getUserBioId(), 8961)) {
                                startBioAuthentication();
                            }
                            else {
                                String alertMsg = null;

                                if (authType == 1)
                                    alertMsg = getString(R.string.tx_no_enroll_msg_face_or_voice);
                                else if (authType == 2)
                                    alertMsg = getString(R.string.tx_no_enroll_msg_face_and_voice);
                                else if (authType == 3)
                                    alertMsg = getString(R.string.tx_no_enroll_msg_face);
                                else
                                    alertMsg = getString(R.string.tx_no_enroll_msg_voice);

                                showCustomDialog(getString(R.string.tx_auth_profile_required), alertMsg, getString(R.string.button_ok), new OnClickListener() {
                                    @Override
                                    public void onClick(View v)
                                    {
                                        dismissCustomDialog();
                                        startEnrollment();
                                    }
                                }, null, null);
                            }
                        }

                        break;
                }
            }
        }
        catch (Exception e) {
            // Unlike signing failures, a failure while choosing the method sends the user home
            // when they press OK.
            showCustomDialog(getString(R.string.error_title), getString(R.string.alert_cannot_process_tx_msg), getString(R.string.ok), new OnClickListener() {
                @Override
                public void onClick(final View v) {
                    returnHome();
                }
            }, null, null);
        }
    }

    private void loadTxData()
    {
        // A null or empty payload shows dialog 15, the same dialog PrepareTxTask shows when the
        // launch intent had no extras.
        if (txData != null && txData.length() > 0)
        {
            // parse and display the push data
            parseTxData(txData);
        }
        else {
            showDialog(15, TransactionDetailsActivity.this);
        }
    }

    /**
     * Routes results by request code: 10001 enrollment, 4016 biometric check, 8001 PIN setup, 8004
     * PIN entry. Other codes are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case 10001:
                handleEnrollResult(resultCode);

                break;
            case 4016:
                {
                    // retrieve authentication code from biometric authentication activity
                    SharedPreferences prefs = getSharedPreferences("authStatus", Context.MODE_PRIVATE);
                    // -1 when the biometric activity stored nothing. Clearing the preferences
                    // afterwards keeps an old success from being read on the next attempt.
                    int authCode = prefs.getInt("authCode", -1);
                    prefs.edit().clear().apply();

                    if (authCode == 0) {
                        // check if offline token is to be used, immediately generate OTP
                        if (fromScan && offline) {
                            signOfflineTx(null);
                        }
                        else {
                            signTransaction(null);
                        }
                    }
                    else {
                        showCustomDialog(getString(R.string.auth_label), getString(R.string.auth_failed), getString(R.string.button_ok),
                                new OnClickListener() {
                                    @Override
                                    public void onClick(View view)
                                    {
                                        dismissCustomDialog();
                                    }
                                }, null, null);
                    }
                }

                break;
            case 8001:
                // -1 is Activity.RESULT_OK. A cancelled PIN setup leaves the screen waiting.
                if (resultCode == -1) {
                    // launch PIN authentication activity
                    Intent intent = new Intent(TransactionDetailsActivity.this, PinActivity.class);
                    startActivityForResult(intent, 8004);
                    overridePendingTransition(R.anim.right_in, R.anim.left_out);
                }

                break;
            case 8004:
                if (resultCode == -1) {
                    // The offline path accepts a null or empty PIN. The online path signs only
                    // with a non-empty PIN, so an empty one ends the flow silently.
                    String pin = data.getStringExtra("extra");

                    // check if offline token is to be used, immediately generate OTP
                    if (fromScan && offline) {
                        signOfflineTx(pin);
                    }
                    else {
                        if (pin != null && pin.length() > 0) {
                            signTransaction(pin);
                        }
                    }
                }

                break;
        }
    }

    // clear pending push data from shared preferences
    private void clearPushData() {
        // Clears the whole "pushDataPrefs" file, not just this transaction's entry.
        SharedPreferences pushPrefs = getSharedPreferences("pushDataPrefs", Context.MODE_PRIVATE);
        pushPrefs.edit().clear().apply();
    }

    /**
     * Vibrates, parses the payload, fills the transaction fields, finds and loads the matching
     * account, and decides autoProcess. It saves the fields and draws the screen last. Every
     * failure branch shows an error whose OK goes home, and returns before anything is saved.
     */
    private void parseTxData(String data)
    {
        EzTokenApplication.logDebug(">> parseTxData " + data);

        // In the vibrate pattern, values alternate off and on in milliseconds, starting with off:
        // 100 off, 100 on, 200 off, 100 on, 200 off, 100 on. That is three 100 ms pulses over 800
        // ms. A repeat index of -1 plays it once.
        int sep   = 100;
        int short_pause = 200;

        long[] pattern = {
                sep,
                sep,
                short_pause,
                sep,
                short_pause,
                sep };

        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        if (vibrator != null) {
            vibrator.vibrate(pattern, -1);
        }

        try {
            // parse push data into transaction details
            if (!offline && !fromScan) {
                txDetails = PushParser.getTransactionDetails(data);
            }
            else {
                txDetails = PushParser.getOfflineTransactionDetails(data);
            }

            // An empty list counts as unparseable, so a payload with no transactions goes home
            // rather than showing a blank table.
            if (txDetails == null || txDetails.size() <= 0) {
                showCustomDialog(getString(R.string.error_title), getString(R.string.alert_cannot_process_tx_msg), getString(R.string.ok), new OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        returnHome();
                    }
                }, null, null);

                return;
            }

            EzTokenApplication.logDebug(">> num of transactions parsed " + txDetails.size());

            // The offline flag picks which payload fields are read. requestType is read the same
            // way in both branches.
            if (offline) {
                this.authType = PushParser.getOfflineTxAuthSecurityType(data);
                this.txUid = PushParser.getOfflineTransactionUid(data);
                this.txGid = PushParser.getOfflineTransactionGid(data);
                this.txRef = PushParser.getOfflineTransactionRef(data);
                this.requestType = PushParser.getTransactionType(data);
            }
            else {
                this.authType = PushParser.getTxAuthSecurityType(data);
                this.txUid = PushParser.getTransactionPullUid(data);
                this.txGid = PushParser.getTransactionPullGid(data);
                this.txRef = PushParser.getTransactionPullRef(data);
                this.requestType = PushParser.getTransactionType(data);
            }

            EzTokenApplication.logDebug(">> parseTxData obtained txAuthType: " + authType);

            // Folding 1 to 4 into 0 here means the biometric-only cases in selectAuthMethod() are
            // not reached through this path.
            if (authType >= 1 && authType <= 4) {
                authType = 0;
                EzTokenApplication.logDebug(">> parseTxData thick client option encountered, txAuthType forced to 0: " + authType);
            }

            // get account token matching the transaction
            String accountString;

            TokenStore tokenStore = TokenStore.getInstance(getApplicationContext());

            // The lookup depends on which serials the extras gave. With none it searches by uid
            // and gid; with one txSno it matches that serial; with a txSnos array it searches
            // among them. The uid is lowercased for every lookup here.
            if (txSnos == null && txSno == null) {
                accountString = tokenStore.findEzAccount(txUid.toLowerCase(), txGid);
            }
            else if (txSnos == null) {
                accountString = tokenStore.findEzAccountMatching(txUid.toLowerCase(), txGid, txSno);
            }
            else {
                accountString = tokenStore.findEzAccountAmong(txUid.toLowerCase(), txGid, txSnos);
            }

            EzTokenApplication.logDebug(">> fetchEzAccount accountString found: " + (accountString != null));

            // With no matching account the user goes home and nothing is saved, so "tmpTxData"
            // keeps whatever was there before.
            if (accountString == null) {
                showCustomDialog(getString(R.string.error_title), getString(R.string.alert_cannot_process_tx_msg), getString(R.string.ok), new OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        returnHome();
                    }
                }, null, null);

                return;
            }

            account = TokenUtil.getInstance(this).loadEzAccount(accountString, getString(R.string.sdkKeystoreAlias));

            EzTokenApplication.logDebug(">> account biohash set: " + (account.getTokenBioHash() != null));
            EzTokenApplication.logDebug(">> app biohash set: " + (AppPreferences.getInstance(this).getUserBioHash() != null));

            if (account == null) {
                showCustomDialog(getString(R.string.error_title), getString(R.string.alert_cannot_process_tx_msg), getString(R.string.ok), new OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        returnHome();
                    }
                }, null, null);

                return;
            }

            AppPreferences appPrefs = AppPreferences.getInstance(TransactionDetailsActivity.this);
            // Prompt-free signing only happens when the payload leaves the choice to the app and
            // the app has no PIN, fingerprint or biometrics enabled. Example: authType -1 with all
            // three off gives true; authType 6, or -1 with fingerprint on, gives false.
            autoProcess = (authType == 0 || authType == -1) && !appPrefs.isPinEnabled() && !appPrefs.isFingerScannerEnabled() && !appPrefs.isBioAuthEnabled();

            EzTokenApplication.logDebug(">> resolved autoProcess " + autoProcess);

            // Saved before showTxDetails() because that method may call beginAuth() straight away
            // when authActionType is 1 or 2. The online signing path then rebuilds its fields from
            // these preferences.
            saveTxData();
            // This must run after saveTxData(), because it may start beginAuth() at once.
            showTxDetails();
        }
        catch (Exception ex) {
            EzTokenApplication.logDebug(">> Exception ex " + ex.getMessage());
            EzTokenApplication.logException(ex);

            showCustomDialog(getString(R.string.error_title), getString(R.string.alert_cannot_process_tx_msg), getString(R.string.ok), new OnClickListener() {
                @Override
                public void onClick(final View v) {
                    returnHome();
                }
            }, null, null);
        }
    }

    /**
     * Opens home without calling finish(), so this activity is not closed by this method.
     */
    private void returnHome()
    {
        // return to home activity
        Intent intent = new Intent(this, HomeActivity.class);
        intent.putExtra("showSplash", false);
        startActivity(intent);
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }

    /**
     * Fills the labels and rebuilds the table from txDetails. It then shows either the OTP button,
     * for scanned offline transactions, or the accept and reject buttons, and starts
     * authentication itself when authActionType is 1 or 2.
     */
    private void showTxDetails()
    {
        try {
            findViewById(R.id.usrNameLbl).setVisibility(View.VISIBLE);

            groupNameView.setText(account.getServiceName());
            userNameView.setText(txUid);

            if (requestType != -1 && requestType > 0) {
                if (requestType == 1)
                    setTitleText(getString(R.string.login_request));
                else if (requestType == 2)
                    setTitleText(getString(R.string.tx_request));
            }

            TableLayout messagesLayout = (TableLayout)findViewById(R.id.tableLayout);
            // Clearing first means a second call rebuilds the table instead of adding duplicate
            // rows.
            messagesLayout.removeAllViews();

            userNameView.setTextColor(Color.BLACK);
            applyTypeface(userNameView);
            userNameView.setTextSize(20);

            int tabIndex = 0;
            // Headers appear only for two or more transactions. For two, tabIndex is
            // pre-incremented, so the headers are formatted with 1 and 2.
            boolean showHeaders = (txDetails.size() > 1);

            for (LinkedHashMap<LinkedHashMap<String, String>,LinkedHashMap<String, String>> txDetail: txDetails) {
                // add transaction description header
                if (showHeaders) {
                    // create layout to hold the transaction header
                    LinearLayout layout = new LinearLayout(this);
                    layout.setGravity(Gravity.CENTER);

                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                    params.topMargin = 20;
                    params.bottomMargin = 20;

                    layout.setLayoutParams(params);

                    // Context.getColor(int) exists only from API 23. Older versions use
                    // Resources.getColor().
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        layout.setBackgroundColor(getResources().getColor(R.color.actionbarcolor));
                    }
                    else {
                        layout.setBackgroundColor(getColor(R.color.actionbarcolor));
                    }

                    String txHeader = getString(R.string.transaction_header, ++tabIndex);

                    TextView textView = new TextView(this);
                    textView.setTextColor(Color.WHITE);
                    textView.setText(txHeader);
                    textView.setTextSize(20);
                    textView.setTypeface(typeface, Typeface.BOLD);
                    textView.setGravity(Gravity.CENTER);

                    LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    headerParams.gravity = Gravity.CENTER;
                    headerParams.topMargin = 10;
                    headerParams.bottomMargin = 10;

                    textView.setLayoutParams(headerParams);

                    layout.addView(textView);

                    TableRow layoutHolder = new TableRow(this);
                    layoutHolder.addView(layout, new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                    messagesLayout.addView(layoutHolder);
                }

                EzTokenApplication.logDebug(">> got txn detail " + txDetail);
                // The outer keys are never shown. Each value map is drawn as field-name/value rows
                // in LinkedHashMap insertion order.
                Collection<LinkedHashMap<String, String>> txDetailValues = txDetail.values();

                EzTokenApplication.logDebug(">> got display values " + txDetailValues);

                for (final LinkedHashMap<String, String> valueCollection: txDetailValues) {
                    Set<String> txFieldSet = valueCollection.keySet();

                    for (String txField: txFieldSet) {
                        String value = valueCollection.get(txField);

                        // create table row to hold the field
                        TableRow layoutHolder = new TableRow(this);

                        // Rows whose value equals the service name, ignoring case, are skipped
                        // because groupNameView already shows it. For example, with service
                        // "Service A", a value "service a" is hidden. A null value would throw
                        // here and be caught below.
                        if (!value.equalsIgnoreCase(account.getServiceName())) {
                            TableRow.LayoutParams rowParams = new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            layoutHolder.setPadding(0, 15, 0, 15);

                            TextView textView = new TextView(this);

                            // create layout to hold the field name and value
                            LinearLayout layout = new LinearLayout(this);
                            layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                            layout.setOrientation(LinearLayout.VERTICAL);

                            // display key
                            textView.setTextColor(Color.BLACK);
                            textView.setText(txField);
                            textView.setTextSize(20);
                            textView.setTypeface(typeface, Typeface.BOLD);
                            textView.setGravity(Gravity.CENTER);

                            // display value for key
                            TextView valueView = new TextView(this);

                            valueView.setTypeface(typeface);
                            valueView.setText(value);
                            valueView.setTextColor(Color.BLACK);
                            valueView.setTextSize(20);
                            valueView.setGravity(Gravity.CENTER);

                            layout.addView(textView);
                            layout.addView(valueView);

                            layoutHolder.addView(layout, rowParams);

                            // add to table
                            messagesLayout.addView(layoutHolder);
                        }
                    }
                }
            }

            // check if transaction is from offline QR scanner and show OTP layout
            if (fromScan && offline) {
                // Generate OTP
                LinearLayout actionLayout = (LinearLayout) findViewById(R.id.controls_layout);

                // Hides the accept and reject controls. A scanned offline transaction has only one
                // action, OTP generation, which uses beginAuth(1).
                actionLayout.setVisibility(View.GONE);

                LinearLayout otpLayout = (LinearLayout) findViewById(R.id.gen_otp_layout);
                otpLayout.setVisibility(View.VISIBLE);

                Button otpButton = (Button) findViewById(R.id.otpBtn);
                otpButton.setOnClickListener(new OnClickListener()
                {
                    public void onClick(View view)
                    {
                        beginAuth(1);
                    }
                });
            }
            else {
                // 1 or 2 from the launching intent acts like an immediate accept or reject tap.
                // Any other value waits for the user.
                if (authActionType == 1 ||
                        authActionType == 2) {
                    EzTokenApplication.logDebug(">> auth_action_type is " + authActionType + ", so proceeding to authenticate");
                    beginAuth(authActionType);
                }
            }
        }
        catch (Exception ex) {
            EzTokenApplication.logDebug(">> displayTxDetails exception " + ex.getMessage());
            ex.printStackTrace();

            showCustomDialog(getString(R.string.error_title), getString(R.string.alert_cannot_process_tx_msg), getString(R.string.ok), new OnClickListener() {
                @Override
                public void onClick(final View v) {
                    returnHome();
                }
            }, null, null);
        }
    }

    /**
     * Gets the PIN the same way as signTransaction() when none is given. It uses the app-level bio
     * hash rather than the account's and shows the resulting OTP in a dialog. The overlay started
     * here is dismissed in this method only on the error path, when the dialog's OK is pressed.
     */
    private void signOfflineTx(String pin)
    {
        startOverlay();

        if (pin == null) {
            AppPreferences appPrefs = AppPreferences.getInstance(this);
            if (appPrefs.isPinSet()) {
                BiometricHelper bioHelper = BiometricHelper.getInstance(this);
                pin = bioHelper.getSecuredPIN(this);
            }
        }

        String txBiohash = AppPreferences.getInstance(TransactionDetailsActivity.this).getUserBioHash();

        try
        {
            // generate OTP using selected eztoken
            String tokenData = TokenUtil.getInstance(this).getOfflineTxOTP(TransactionDetailsActivity.this, txUid, txGid, pin, getString(R.string.sdkKeystoreAlias), txDetails, txBiohash);
            showOtpDialog(tokenData);
        }
        catch (Exception e) {
            showCustomDialog(getString(R.string.error_title), getString(R.string.alert_cannot_process_tx_msg), getString(R.string.ok), new OnClickListener() {
                @Override
                public void onClick(final View v) {
                    dismissOverlay();
                    returnHome();
                }
            }, null, null);
        }
    }

    /**
     * From API 23 the camera and microphone permissions are requested one after the other, with
     * codes 9001 and 9002. onRequestPermissionsResult() then continues to enrollment. Older
     * versions grant permissions at install time and launch enrollment directly.
     */
    private void startEnrollment()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                // permission required for camera is not yet granted, request for required permissions
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.CAMERA}, 9001);
            } else {
                // check for Record Audio permission
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    // permission required for recording audio is not yet granted
                    ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.RECORD_AUDIO}, 9002);
                } else {
                    Intent intent = new Intent(TransactionDetailsActivity.this, EzEnrollActivity.class);
                    intent.putExtra("user_id", AppPreferences.getInstance(TransactionDetailsActivity.this).getUserBioId());
                    intent.putExtra("enrollment_type", 8961);
                    startActivityForResult(intent, 10001);
                }
            }
        }
        else {
            Intent intent = new Intent(TransactionDetailsActivity.this, EzEnrollActivity.class);
            intent.putExtra("user_id", AppPreferences.getInstance(TransactionDetailsActivity.this).getUserBioId());
            intent.putExtra("enrollment_type", 8961);
            startActivityForResult(intent, 10001);
        }
    }

    /**
     * Maps authType to the mode passed to the authentication activity. 2, 3 and 4 have their own
     * modes; any other value keeps the default 12289. The result returns through request 4016.
     */
    private void startBioAuthentication()
    {
        int authMode = 12289;

        switch (authType)
        {
            case 2:
                authMode = 12290;

                break;
            case 3:
                authMode = 12291;

                break;
            case 4:
                authMode = 12292;

                break;
        }

        EzBioSDK.setUseLiveness(true);

        Intent launchIntent = new Intent(this, EzAuthenticationActivity.class);

        launchIntent.putExtra("user_id", AppPreferences.getInstance(TransactionDetailsActivity.this).getUserBioId());
        launchIntent.putExtra("auth_mode", authMode);
        startActivityForResult(launchIntent, 4016);
        overridePendingTransition(R.anim.right_in, R.anim.left_out);
    }

    /**
     * Result 0 is treated as completed enrollment. The new biometric hash is read, trimmed, stored
     * and sent to the gateway. A non-negative send result goes straight on to authentication; a
     * negative result or any exception undoes the enrollment. Any other enrollment result only
     * shows an error.
     */
    private void handleEnrollResult(int resultCode)
    {
        EzTokenApplication.logDebug(">> handlePostEnrollAction enters " + resultCode);

        if (resultCode == 0) {
            EzTokenApplication.logDebug(">> enrollment success...");

            try {
                AppPreferences preferences = AppPreferences.getInstance(TransactionDetailsActivity.this);
                String biohash = EzBioSDK.getBiometricHash(preferences.getUserBioId(), 8961);

                EzTokenApplication.logDebug(">> enrollment bioHash set: " + (biohash != null));

                if (biohash != null) {
                    biohash = biohash.trim();
                }

                EzTokenApplication.logDebug(">> handlePostEnrollAction setting app biohash...");

                // save biometric hash to preferences
                preferences.setUserBioHash(biohash);

                EzTokenApplication.logDebug(">> handlePostEnrollAction app biohash set...");

                // The field may not have survived recreation, so the URL is reloaded from what
                // saveTxData() wrote.
                gatewayUrl = getSharedPreferences("tmpTxData", Context.MODE_PRIVATE).getString("gatewayUrl", null);

                EzTokenApplication.logDebug(">> handlePostEnrollAction retrieved gatewayURL " + gatewayUrl);

                sendBiometricData(true, gatewayUrl, false, new ResultCallback() {
                    @Override
                    public void onResult(int resultCode)
                    {
                        EzTokenApplication.logDebug(">> handlePostEnrollAction onBioHashSent " + resultCode);

                        if (resultCode >= 0) {
                            startBioAuthentication();
                        }
                        else {
                            rollbackEnrollment();
                        }
                    }
                });
            }
            catch (Exception ex) {
                EzTokenApplication.logDebug(">> handlePostEnrollAction exception " + ex.getMessage());
                rollbackEnrollment();
            }
        }
        else {
            showCustomDialog(getString(R.string.error_title), getString(R.string.enroll_error), getString(R.string.button_ok), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissCustomDialog();
                }
            }, null, null);
        }
    }

    /**
     * Asks the SDK to delete the enrolled biometrics. Only when that callback reports no error are
     * the stored hash and the "biometricHashSent" flag reset. The error dialog below is shown
     * right away, whether or not the deletion has finished or failed.
     */
    private void rollbackEnrollment()
    {
        // delete biometric data
        try {
            AppPreferences preferences = AppPreferences.getInstance(TransactionDetailsActivity.this);
            EzBioSDK.deleteUser(preferences.getUserBioId(), 8961, new EzBioSDK.DeleteUICallback() {
                @Override
                public void updateUI(Exception e)
                {
                    if (e == null) {
                        // clear the stored biometric hash
                        AppPreferences.getInstance(TransactionDetailsActivity.this).setUserBioHash(null);

                        // set enroll status to false
                        SharedPreferences prefs = getSharedPreferences("appSettings", Context.MODE_PRIVATE);
                        prefs.edit().putBoolean("biometricHashSent", false).apply();
                    }
                }
            });
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        showCustomDialog(getString(R.string.error_title), getString(R.string.enroll_error), getString(R.string.button_ok), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissCustomDialog();
            }
        }, null, null);
    }

    /**
     * Continues the permission chain started in startEnrollment(): camera (9001) then microphone
     * (9002), then enrollment with request 10001. A denial or an empty result array stops the flow
     * with no message.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        switch (requestCode) {
            case 9001:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // check for Record Audio permission
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                        // permission required for recording audio is not yet granted
                        ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.RECORD_AUDIO}, 9002);
                    }
                    else {
                        // enrollment can proceed now
                        Intent intent = new Intent(TransactionDetailsActivity.this, EzEnrollActivity.class);
                        intent.putExtra("user_id", AppPreferences.getInstance(TransactionDetailsActivity.this).getUserBioId());
                        intent.putExtra("enrollment_type", 8961);
                        startActivityForResult(intent, 10001);
                        overridePendingTransition(R.anim.right_in, R.anim.left_out);
                    }
                }

                break;
            case 9002:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // enrollment can proceed now
                    Intent enrollIntent = new Intent(TransactionDetailsActivity.this, EzEnrollActivity.class);
                    enrollIntent.putExtra("user_id", AppPreferences.getInstance(TransactionDetailsActivity.this).getUserBioId());
                    enrollIntent.putExtra("enrollment_type", 8961);
                    startActivityForResult(enrollIntent, 10001);
                    overridePendingTransition(R.anim.right_in, R.anim.left_out);
                }

                break;
        }
    }

    /**
     * Writes the keys that restoreTxData() reads back, each with its own apply(). txSnos is not
     * written, so a restore matches only by txSno.
     */
    private void saveTxData()
    {
        SharedPreferences prefs = getSharedPreferences("tmpTxData", Context.MODE_PRIVATE);
        prefs.edit().putString("gatewayUrl", gatewayUrl).apply();
        prefs.edit().putString("txUid", txUid).apply();

        prefs.edit().putString("txGid", txGid).apply();
        prefs.edit().putString("txRef", txRef).apply();
        prefs.edit().putString("txSno", txSno).apply();

        prefs.edit().putInt("txStatus", txStatus).apply();

        prefs.edit().putInt("auth_action_type", authActionType).apply();

        EzTokenApplication.logDebug(">> saving " + gatewayUrl + ", " + txSno + ", " + txUid + ", " + txGid + ", " + txRef + ", " + txStatus);
    }

    /**
     * Removes every key in "tmpTxData", including the txStatus written by beginAuth(). It runs
     * after a successful online sign and on Back.
     */
    private void clearTxData()
    {
        SharedPreferences prefs = getSharedPreferences("tmpTxData", Context.MODE_PRIVATE);
        prefs.edit().clear().apply();
    }

    /**
     * Keys missing after clearTxData() come back as null or -1. For example, txStatus becomes -1
     * if nothing was saved since the last clear.
     */
    private void restoreTxData()
    {
        SharedPreferences prefs = getSharedPreferences("tmpTxData", Context.MODE_PRIVATE);

        gatewayUrl = prefs.getString("gatewayUrl", null);
        txUid = prefs.getString("txUid", null);
        txGid = prefs.getString("txGid", null);
        txRef = prefs.getString("txRef", null);
        txSno = prefs.getString("txSno", null);

        txStatus = prefs.getInt("txStatus", -1);

        authActionType = prefs.getInt("auth_action_type", -1);

        EzTokenApplication.logDebug(">> retrieved " + gatewayUrl + ", " + txSno + ", " + txUid + ", " + txGid + ", " + txRef + ", " + txStatus + ", " + authActionType);
    }

    /**
     * Both preference files are cleared so neither the push payload nor the saved transaction is
     * picked up again, and then home is opened.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // clear pending push data and saved tx data
        clearPushData();

        clearTxData();

        finish();

        // launch home activity
        Intent launchIntent = new Intent(getApplicationContext(), HomeActivity.class);
        launchIntent.putExtra("is_push_welcome", true);
        launchIntent.putExtra("showSplash", false);
        startActivity(launchIntent);
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }

    /**
     * Prepares the buttons around a background preference load. Before the load they are given a
     * plain gray background. After it, all notifications are cancelled and, if the launch intent
     * had extras, the buttons get their actions and real backgrounds.
     */
    class PrepareTxTask extends AsyncTask<Void, Void, Void>
    {
        private Intent launchIntent;

        PrepareTxTask(Intent intent)
        {
            launchIntent = intent;
        }

        @Override
        protected void onPreExecute()
        {
            acceptButton = (Button) findViewById(R.id.acceptBtn);
            acceptButton.setTypeface(typeface);
            acceptButton.setBackground(new ColorDrawable(Color.GRAY));

            rejectButton = (Button) findViewById(R.id.rejectBtn);
            rejectButton.setTypeface(typeface);
            rejectButton.setBackground(new ColorDrawable(Color.GRAY));
        }

        @Override
        protected Void doInBackground(Void... voids)
        {
            // Looper.prepare() throws if the thread already has a Looper, so it is called only
            // when myLooper() returns null.
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }

            AppPreferences.getInstance(TransactionDetailsActivity.this).load();
            // This runs before onPostExecute() wires the buttons, so the setting is already
            // changed before the user can tap accept or reject.
            AppPreferences.getInstance(TransactionDetailsActivity.this).setBioAuthEnabled(false);

            return null;
        }

        @Override
        protected void onPostExecute(Void param)
        {
            // cancelAll() removes every notification this app has posted, not just the one that
            // opened this screen.
            NotificationManager nManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            if (nManager != null) {
                nManager.cancelAll();
            }

            // Without extras there is nothing to act on. The buttons keep their gray, unwired
            // state and dialog 15 is shown.
            if (launchIntent != null && launchIntent.getExtras() != null) {
                acceptButton = (Button) findViewById(R.id.acceptBtn);
                acceptButton.setOnClickListener(new OnClickListener() {
                    public void onClick(final View v) {
                        beginAuth(1);
                    }
                });
                acceptButton.setEnabled(true);

                rejectButton = (Button) findViewById(R.id.rejectBtn);
                rejectButton.setOnClickListener(new OnClickListener() {
                    public void onClick(final View v) {
                        beginAuth(2);
                    }
                });
                rejectButton.setEnabled(true);

                // Ripple drawables need API 21. Older devices get plain button drawables.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    acceptButton.setBackground(getResources().getDrawable(R.drawable.approve_btn_default));
                    rejectButton.setBackground(getResources().getDrawable(R.drawable.deny_btn_default));
                }
                else {
                    acceptButton.setBackground(getResources().getDrawable(R.drawable.ripplefx_approve));
                    rejectButton.setBackground(getResources().getDrawable(R.drawable.ripplefx_deny));
                }
            }
            else {
                // show no data dialog
                showDialog(15, TransactionDetailsActivity.this);
            }
        }
    }
}
