/*
 * Forwards scanned QR content for a host activity to the next screen, or shows one of four error
 * alerts. submitActivationQr checks connectivity for type 0, decodes the Base64 payload to spot
 * otpauth URIs, and starts ProcessingActivity with the raw content. submitOfflineTx extracts the
 * uid and gid through EzTokenSDK and opens TransactionDetailsActivity only when both match the
 * account. Both success paths finish the host activity, and each alert's OK button also finishes
 * it.
 */
package com.telrinia.android.eztoken.transaction;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.telrinia.android.eztoken.EzTokenApplication;
import com.telrinia.android.eztoken.R;
import com.telrinia.android.eztoken.activity.ProcessingActivity;
import com.telrinia.android.eztoken.activity.TransactionDetailsActivity;
import com.telrinia.sdk.eztoken.EzTokenSDK;

public class BarcodeSubmitter {

    /**
     * Serves as context, launcher, UI-thread host and the activity finished after each success or
     * alert.
     */
    private AppCompatActivity activity;

    public BarcodeSubmitter(AppCompatActivity activity) {
        this.activity = activity;
    }

    public void submitActivationQr(String qrData, int activationQRTypeScanned) {
        EzTokenApplication.logDebug(">> parseActivationQRCode..");
        EzTokenApplication.logDebug(">> " + activationQRTypeScanned);
        EzTokenApplication.logDebug(">> " + qrData);
        // Built before the connectivity check, but used only on the else branch.
        Intent nextIntent = new Intent(activity, ProcessingActivity.class);
        if(activationQRTypeScanned == 0 && !isNetworkConnected()) {
            // if network connectivity is not available
            showNoInternetAlert();
        }
        else {
            try {
                // Content that is not Base64 fails here and shows the invalid QR alert.
                byte[] decoded = Base64.decode(qrData, Base64.DEFAULT);
                // Decoded with the platform default charset before the prefix test.
                String decodedText = new String(decoded);
                if(decodedText.startsWith("otpauth://")) {
                    nextIntent.putExtra("isOAuthQRData", true);
                    nextIntent.putExtra("activationQRTypeScanned", 1);
                }
                else {
                    nextIntent.putExtra("isOAuthQRData", false);
                    nextIntent.putExtra("activationQRTypeScanned", activationQRTypeScanned);
                }
                nextIntent.putExtra("processAction", 100);
                nextIntent.putExtra("qrData", qrData);
                activity.startActivity(nextIntent);
                activity.finish();
                activity.overridePendingTransition(R.anim.right_in, R.anim.left_out);
            }
            catch(Exception ex) {
                EzTokenApplication.logDebug(">> parseActivationQRCode Qr-Code exception " + ex.getMessage());
                EzTokenApplication.logException(ex);
                showInvalidQrAlert();
            }
        }
    }

    /**
     * The UID is matched case-insensitively and the GID exactly. A null UID or GID from the QR
     * never matches. If extraction throws, only the invalid-QR alert is shown.
     */
    public void submitOfflineTx(String scannedQr, String accountUid, String accountGid) {
        // Turns on SDK logging every time an offline transaction is submitted.
        EzTokenSDK.setLoggingEnabled(activity, true, 2);
        EzTokenApplication.logDebug(">> qrContent " + scannedQr);
        String qrUid = null, qrGid = null;
        // These use the one-argument SDK overloads, while PushParser calls the two-argument uid
        // form. A failure shows the transaction alert and stops.
        try {qrUid = EzTokenSDK.getOfflineTransactionUid(scannedQr);} catch (Exception e) {showInvalidTxnQrAlert(); return;}
        try {qrGid = EzTokenSDK.getOfflineTransactionGid(scannedQr);} catch (Exception e) {showInvalidTxnQrAlert(); return;}
        // accountUid and accountGid must be non-null, because each is the receiver of the
        // comparison. For example, account uid "ab12" matches a QR uid "AB12".
        if(accountUid.equalsIgnoreCase(qrUid) && accountGid.equals(qrGid)){
            Intent detailsIntent = new Intent(activity, TransactionDetailsActivity.class);
            Bundle bundle = new Bundle();
            // The raw scanned content is handed on under this key, with flags marking a
            // scan-sourced offline transaction.
            bundle.putString("com.parse.Data", scannedQr);
            bundle.putBoolean("isFromScan", true);
            bundle.putBoolean("isOffline", true);
            detailsIntent.putExtras(bundle);
            activity.startActivity(detailsIntent);
            activity.finish();
            activity.overridePendingTransition(R.anim.right_in, R.anim.left_out);
        }
        else
            showWrongAccountAlert();
    }

    private boolean isNetworkConnected() {
        ConnectivityManager conMgr = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null result, meaning no active network, counts as disconnected.
        NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
        return (netInfo != null && netInfo.isConnected());
    }

    private void showInvalidTxnQrAlert() {
        showAlertDialog(activity.getString(R.string.scan_invalid_txn_qr_alert_title), activity.getString(R.string.scan_invalid_txn_qr_alert_msg));
    }

    private void showNoInternetAlert() {
        showAlertDialog(activity.getString(R.string.alert_internet_connection_error_title), activity.getString(R.string.alert_internet_connection_error_msg));
    }

    private void showWrongAccountAlert() {
        showAlertDialog(activity.getString(R.string.scan_qr_wrong_account_alert_title), activity.getString(R.string.scan_qr_wrong_account_alert_msg));
    }

    private void showInvalidQrAlert() {
        showAlertDialog(activity.getString(R.string.scan_invalid_qr_alert_title), activity.getString(R.string.scan_invalid_qr_alert_msg));
    }

    /**
     * Posts to the UI thread, so any thread may call it, and builds a fresh dialog on each call.
     * When assets are unavailable the typeface stays null and the views keep their default font.
     */
    private void showAlertDialog(final String title, final String message) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AssetManager assets = activity.getAssets();
                Typeface typeface = null;
                if (assets != null) {
                    typeface = Typeface.createFromAsset(assets, "fonts/OpenSans-Regular.ttf");
                }
                final Dialog dialog = new Dialog(activity, R.style.MyDialogTheme);
                LayoutInflater inflater = LayoutInflater.from(activity);
                View view = inflater.inflate(R.layout.dlog_generic, null);

                // initialize view elements
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                dialog.setContentView(view);
                TextView tvTitle = (TextView) view.findViewById(R.id.tvTitle);
                TextView tvMessage = (TextView) view.findViewById(R.id.tvMessage);
                Button btnPositive = (Button) view.findViewById(R.id.btnPositive);
                Button btnNegative = (Button) view.findViewById(R.id.btnNegative);
                if (typeface != null) {
                    tvTitle.setTypeface(typeface);
                    tvMessage.setTypeface(typeface);
                    btnPositive.setTypeface(typeface);
                    btnNegative.setTypeface(typeface);
                }
                tvTitle.setText(title);
                tvMessage.setText(message);
                tvMessage.setGravity(Gravity.CENTER);
                btnNegative.setVisibility(View.GONE);
                btnPositive.setText(R.string.btn_ok);
                btnPositive.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Cancels the dialog, then closes the host activity, so every alert ends
                        // the scan screen once OK is tapped.
                        dialog.cancel();
                        activity.finish();
                    }
                });
                dialog.show();
            }
        });
    }

}
