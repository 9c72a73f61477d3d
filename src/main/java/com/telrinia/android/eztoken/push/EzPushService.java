/*
 * Handles a transaction-approval push from start to finish. onStartCommand reads the bundle built
 * by EzTokenGCMReceiver, and parsePushMessage extracts the transaction ids and loads the matching
 * token account. It then either syncs the biometric hash with the gateway or pulls the transaction
 * details. Every server call goes through ServerPostTask and returns to didFinishLoadData, which
 * routes by request type (0 pull, 1 approval, 2 or 3 hash update) to handlers that may chain
 * further requests. launchApp shows an approve/deny notification when the device is locked or no
 * activity class is stored, or opens TransactionDetailsActivity directly when HomeActivity is
 * stored. The fields carry one push's state across these asynchronous steps, so later steps rely
 * on earlier ones having set them.
 */
package com.telrinia.android.eztoken.push;

import android.app.ActivityOptions;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.telrinia.android.eztoken.EzTokenApplication;
import com.telrinia.android.eztoken.R;
import com.telrinia.android.eztoken.activity.HomeActivity;
import com.telrinia.android.eztoken.activity.TransactionDetailsActivity;
import com.telrinia.android.eztoken.sdk.BiometricHelper;
import com.telrinia.android.eztoken.sdk.DeviceSecurityChecker;
import com.telrinia.android.eztoken.sdk.ServerPostTask;
import com.telrinia.android.eztoken.sdk.TokenUtil;
import com.telrinia.android.eztoken.session.AppPreferences;
import com.telrinia.android.eztoken.session.TokenStore;
import com.telrinia.android.eztoken.transaction.PushParser;
import com.telrinia.ezbio.android.sdk.EzBioSDK;
import com.telrinia.sdk.eztoken.EzAccount;
import com.telrinia.sdk.eztoken.exception.EzException;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ServerPostTask.LoadDataListener, so every ServerPostTask created here reports back to
 * didFinishLoadData or didFailLoadData on this instance.
 */
public class EzPushService extends Service implements ServerPostTask.LoadDataListener {
    /**
     * Computed once, when the class loads, by truncating the current millis to int, so it may be
     * negative. Every notification this service posts uses it, so each notify replaces the one
     * shown before.
     */
    public static final int notificationId = (int) System.currentTimeMillis();
    /**
     * Wraps this service in a LocalBinder holding only a weak reference; onBind hands it to
     * clients.
     */
    private final IBinder binder = new LocalBinder<EzPushService>(this);
    private String pushMessage;
    /**
     * Set true by ActionReceiver when an accept or reject broadcast arrives, and reset to false on
     * each start command.
     */
    private boolean actionReceived;
    private NotificationManager notificationManager;
    private String channelId;
    private ActionReceiver actionReceiver;

    private String txUid;
    private String txGid;
    private String txRef;

    private String gatewayUrl;
    private String txSn;
    private String[] txSnos;
    /**
     * 1 for accept and 2 for reject, as set by handleUserAction; case 0 of showResultNotification
     * uses it to pick the status word.
     */
    private int userAction;
    /**
     * Read from the pull response in handleTransactionDetails, with values 1 to 4 forced to 0. Any
     * nonzero value makes launchApp route the notification actions to the details activity instead
     * of broadcasts.
     */
    private int txAuthType;
    private EzAccount account;
    /**
     * Taken from the loaded account; when true, sendApprovalRequest signs with an empty bio hash.
     */
    private boolean offlineToken;
    /**
     * Raw body of the last pull-details response (request type 0), later passed to launchApp as
     * the push data.
     */
    private String pendingResponse;
    /**
     * Parsed transaction details from the pull response, passed unchanged into signTxPayload.
     */
    private ArrayList<LinkedHashMap<LinkedHashMap<String, String>, LinkedHashMap<String, String>>> txDetails;

    // onCreate > onStartCommand..
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The environment check runs before any push data is read; throwing here ends the service
        // with an uncaught exception, so nothing further is processed.
        final DeviceSecurityChecker securityChecker = DeviceSecurityChecker.getInstance(this);
        if (!securityChecker.isDeviceEnvironmentSecure(this)) {
            throw new RuntimeException("The application has detected an unsecured device environment and will be closed.");
        }

        // The session is reset and marked inactive on every start, so a new push never inherits an
        // open session.
        channelId = getString(R.string.notification_channel);
        actionReceived = false;
        AppPreferences.getInstance(this).resetSession();
        AppPreferences.getInstance(this).setSessionActive(false);

        if (intent != null) {
            // This key and the inner keys match the bundle that EzTokenGCMReceiver builds.
            Bundle pushDataBundle = intent.getBundleExtra("com.telrinia.eztoken.pushdata");
            if (pushDataBundle != null) {
                // The receiver's "data" extra is logged first; the next read replaces it with the
                // "message" value (or its "ezdata" fallback), and only that second value is
                // parsed.
                pushMessage = pushDataBundle.getString("pushMessage");
                EzTokenApplication.logDebug(">> received push message " + pushMessage);

                pushMessage = pushDataBundle.getString("message");
                EzTokenApplication.logDebug(">> got push message " + pushMessage);
                // Passing null clears all extras from the delivered intent.
                intent.replaceExtras((Bundle) null);
                handlePushMessage();
            }
            else {
                // Without a push bundle, the app is shown with no data and the service stops.
                launchApp(null);
                stopSelf();
            }
        }
        else {
            launchApp(null);
            stopSelf();
        }
        // START_NOT_STICKY means the system does not restart the service after it is killed unless
        // a new intent arrives.
        return START_NOT_STICKY;
    }

    // parses the received push message, or falls back to launching the app
    private void handlePushMessage() {
        // An empty or null message falls back to launchApp(null); unlike the other fallbacks,
        // stopSelf is not called here.
        if (pushMessage != null && pushMessage.length() > 0) {
            parsePushMessage(pushMessage);
        } else {
            launchApp(null);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registering in onCreate makes the receiver live before the first onStartCommand and
        // keeps it for the service's lifetime; onDestroy unregisters it.
        registerActionReceiver();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (actionReceiver != null) {
            unregisterReceiver(actionReceiver);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    // register BroadcastReceiver to receive 'Accept' & 'Reject' actions.
    private void registerActionReceiver() {
        // Both actions share one filter; ActionReceiver tells them apart by the action string.
        IntentFilter actionFilter = new IntentFilter();
        actionFilter.addAction("com.telrinia.eztoken.push.ACCEPT_ACTION");
        actionFilter.addAction("com.telrinia.eztoken.push.REJECT_ACTION");
        actionReceiver = new ActionReceiver();
        // From API 33 an export flag is required. Not exported means these actions are accepted
        // only from this app or the system. Earlier, only senders holding the app's own signature
        // permission are accepted. The notification broadcasts below target this package.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(actionReceiver, actionFilter, null, null, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(actionReceiver, actionFilter, getPackageName() + ".permission.PUSH_ACTION", null);
        }
    }

    /**
     * The action is stored first so the result notification can later say whether it was allowed
     * or denied.
     */
    private void handleUserAction(int pAction) {
        userAction = pAction;
        // send the approval request directly..
        sendApprovalRequest(userAction);
    }


    /**
     * Because && binds tighter than ||, the notification branch runs when the keyguard is locked
     * or no activity class is stored. Otherwise, only a stored HomeActivity leads to opening the
     * details; any other stored class just clears the saved push data.
     */
    private void launchApp(String pData) {
        EzTokenApplication.logDebug(">> launchMinApp enters...");
        notificationManager =
                (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        // Cancels every notification of this app, including any earlier result or approve
        // notification.
        notificationManager.cancelAll();
        KeyguardManager keyguardManager = (KeyguardManager) this.getSystemService(Context.KEYGUARD_SERVICE);
        if (keyguardManager != null && keyguardManager.inKeyguardRestrictedInputMode()
                || EzTokenApplication.storedClass == null) {
            EzTokenApplication.logDebug(">> app in background.. showing notification...");

            TokenStore tokenStore = TokenStore.getInstance(getApplicationContext());
            String tokenIdentifier = null;
            try {
                // Resolves the token again, by uid and gid alone or restricted to the pushed
                // serial numbers when they were parsed.
                if (txSnos == null) {
                    tokenIdentifier = tokenStore.findEzAccount(txUid, txGid);
                } else {
                    tokenIdentifier = tokenStore.findEzAccountAmong(txUid, txGid, txSnos);
                }
                // Without a matching token, case 8 (cannot pull transaction) is shown instead of
                // approve and deny buttons.
                if (tokenIdentifier == null) {
                    showResultNotification(8, 0, 0);
                    return;
                }
                // Keeps the part before the first "::", so an identifier "A::B" gives the serial
                // "A".
                this.txSn = tokenIdentifier.split("::")[0];
                EzTokenApplication.logDebug(">> extracted txSn as " + txSn);
            } catch (Exception e) {
                // Any failure during the lookup is treated like a missing token.
                showResultNotification(8, 0, 0);
                return;
            }

            // Persists the data, gateway, serial and a timestamp before posting, so the pending
            // transaction survives after the service stops.
            savePushData(pData);
            NotificationCompat.Builder notificationBuilder;
            RemoteViews notificationView = new RemoteViews(this.getPackageName(), R.layout.notification_layout);

            Intent approveBroadcast = new Intent();
            approveBroadcast.setAction("com.telrinia.eztoken.push.ACCEPT_ACTION");
            approveBroadcast.setPackage(getPackageName());
            approveBroadcast.setFlags(0);
            // FLAG_ONE_SHOT makes the action usable once, and FLAG_CANCEL_CURRENT replaces any
            // earlier intent with the same key. Approve and deny both use request code 0 but
            // differ by action, so they remain separate PendingIntents.
            PendingIntent approvePI = PendingIntent.getBroadcast(this, 0, approveBroadcast, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            Intent denyBroadcast = new Intent();
            denyBroadcast.setAction("com.telrinia.eztoken.push.REJECT_ACTION");
            denyBroadcast.setPackage(getPackageName());
            denyBroadcast.setFlags(0);
            PendingIntent denyPI = PendingIntent.getBroadcast(this, 0, denyBroadcast,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);


            // Tapping the notification body opens the details activity with the full push data and
            // token selection (request code 100).
            Intent intent = new Intent(this, TransactionDetailsActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            Bundle b = new Bundle();
            b.putString("com.parse.Data", pData);
            b.putString("gatewayUrl", gatewayUrl);
            b.putString("txSno", txSn);
            b.putStringArray("txSnos", txSnos);
            intent.putExtras(b);
            PendingIntent contentIntent = PendingIntent.getActivity(this, 100, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            notificationView.setOnClickPendingIntent(R.id.notificationContent, contentIntent);

            notificationBuilder =
                    new NotificationCompat.Builder(EzPushService.this)
                            .setSmallIcon(R.drawable.ezm_96)
                            .setAutoCancel(false)
                            .setOngoing(false)
                            .setPriority(Notification.PRIORITY_MAX)
                            .setDefaults(Notification.DEFAULT_ALL);
            notificationBuilder.setContentTitle(getString(R.string.app_name));
            notificationBuilder.setContentText(getString(R.string.notification_msg));
            notificationBuilder.setContentIntent(contentIntent);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationBuilder.setChannelId(channelId);
            }

            AppPreferences appPrefs = AppPreferences.getInstance(this);
            // When any local authentication is enabled, or the server asked for an auth type, both
            // buttons are rebuilt as activity intents with auth_action_type 1 or 2. The choice
            // then goes through TransactionDetailsActivity instead of being signed directly by
            // broadcast.
            if (appPrefs.isPinEnabled() ||
                    appPrefs.isBioAuthEnabled() ||
                    appPrefs.isFingerScannerEnabled() ||
                    txAuthType != 0) {
                Bundle approveBundle = new Bundle();
                Bundle denyBundle = new Bundle();
                approveBundle.putString("com.parse.Data", pData);
                denyBundle.putString("com.parse.Data", pData);

                Intent approveIntent = new Intent(this, TransactionDetailsActivity.class);
                approveIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                approveBundle.putInt("auth_action_type", 1);
                approveBundle.putString("gatewayUrl", gatewayUrl);
                approveBundle.putString("txSno", txSn);
                approveBundle.putStringArray("txSnos", txSnos);
                approveIntent.putExtras(approveBundle);
                // Request codes 101 and 102 keep the approve and deny activity intents distinct
                // from each other and from the content intent (100).
                approvePI = PendingIntent.getActivity(this, 101, approveIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                Intent denyIntent = new Intent(this, TransactionDetailsActivity.class);
                denyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                denyBundle.putInt("auth_action_type", 2);
                denyBundle.putString("gatewayUrl", gatewayUrl);
                denyBundle.putString("txSno", txSn);
                denyBundle.putStringArray("txSnos", txSnos);
                denyIntent.putExtras(denyBundle);
                denyPI = PendingIntent.getActivity(this, 102, denyIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            }
            // The buttons are added after the choice above, so they carry either the broadcast or
            // the activity PendingIntents.
            notificationBuilder.addAction(R.drawable.tick_accept, this.getString(R.string.tx_status_allow), approvePI);
            notificationBuilder.addAction(R.drawable.tick_deny, this.getString(R.string.tx_status_deny), denyPI);
            Notification notification = notificationBuilder.build();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Creating a channel whose id already exists does not reset the importance the
                // user chose; the first creation sets IMPORTANCE_HIGH.
                NotificationChannel notificationChannel = new NotificationChannel(channelId,
                        "EzToken", NotificationManager.IMPORTANCE_HIGH);
                notificationManager.createNotificationChannel(notificationChannel);
            }
            notificationManager.notify(notificationId, notification);
        } else if (EzTokenApplication.storedClass != null) {
            EzTokenApplication.logDebug(">> app in foreground.. showing details...");
            clearPushData();
            if (EzTokenApplication.storedClass.getName().equals(HomeActivity.class.getName())) {
                Intent intent = new Intent(this, TransactionDetailsActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                Bundle b = new Bundle();
                b.putString("com.parse.Data", pData);
                // isFromService tells the activity that it was started from this service rather
                // than from a notification.
                b.putBoolean("isFromService", true);
                b.putString("gatewayUrl", gatewayUrl);
                b.putStringArray("txSnos", txSnos);
                b.putString("txSno", txSn);
                intent.putExtras(b);
                startActivity(intent, ActivityOptions.makeCustomAnimation(this, R.anim.right_in, R.anim.left_out).toBundle());
                stopSelf();

            }
        }
    }

    /**
     * uid, ref and gid must each be non-empty, and a missing one falls back to launchApp(null) and
     * stops. The serial list is optional, and after the account loads, the bio hash state decides
     * the next server request.
     */
    private void parsePushMessage(String pMessage) {
        EzTokenApplication.logDebug(">> parsePushMessge " + pMessage);
        try {
            txUid = PushParser.getTransactionPullUid(pMessage);
            EzTokenApplication.logDebug(">> txUid " + txUid);
            if (txUid != null && txUid.length() > 0) {
                txRef = PushParser.getTransactionPullRef(pMessage);
                EzTokenApplication.logDebug(">> txRef " + txRef);
                if (txRef != null && txRef.length() > 0) {
                    // transaction details are not captured yet at this point
                    this.txGid = PushParser.getTransactionPullGid(pMessage);
                    EzTokenApplication.logDebug(">> txGid " + txGid);
                    if (txGid != null && txGid.length() > 0) {

                        // A serial list that fails to parse is treated as absent, so the lookup
                        // falls back to matching by uid and gid alone.
                        try {
                            this.txSnos = PushParser.getTransactionPullSnos(pMessage);
                        }
                        catch(Exception e){
                            this.txSnos = null;
                        }
                        EzTokenApplication.logDebug(">> txSnos valid ? " + (txSnos != null ? txSnos.length : "false"));

                        TokenStore tokenStore = TokenStore.getInstance(getApplicationContext());
                        String tokenIdentifier = null;
                        if (txSnos == null) {
                            tokenIdentifier = tokenStore.findEzAccount(txUid, txGid);
                        } else {
                            tokenIdentifier = tokenStore.findEzAccountAmong(txUid, txGid, txSnos);
                        }
                        account = TokenUtil.getInstance(this).loadEzAccount(tokenIdentifier, this.getString(R.string.sdkKeystoreAlias));
                        // When no account loads, launchApp gets the raw message; in the background
                        // branch its own lookup then shows case 8.
                        if (account != null) {
                            offlineToken = account.isOfflineToken();
                            this.txSn = account.getAccountSerialNumber();
                            EzTokenApplication.logDebug(">> obtained token txSn as ? " + txSn);
                            gatewayUrl = account.getGatewayURL();
                            // An account without a gateway falls back to the gateway stored in app
                            // preferences.
                            if (gatewayUrl == null || gatewayUrl.length() == 0) {
                                EzTokenApplication.logDebug(">>> parsePushMessge token gatewayurl [" + gatewayUrl + "]");
                                gatewayUrl = AppPreferences.getInstance(getApplicationContext()).getGatewayURL();
                            }
                            EzTokenApplication.logDebug(">> parsePushMessge all good so far..");

                            String tokenBiohash = account.getTokenBioHash();
                            String appBioHash = AppPreferences.getInstance(this).getUserBioHash();
                            String action = "N";
                            // Both hashes present, or neither, go straight to pulling details. A
                            // token hash without an app hash sends action "N" with an empty hash
                            // (request type 3). An app hash without a token hash sends action "FV"
                            // with the app hash (request type 2). A hash update answered with
                            // return code 0 then triggers the pull.
                            if (tokenBiohash != null && tokenBiohash.length() > 0) {
                                if (appBioHash == null || appBioHash.length() == 0) {
                                    EzTokenApplication.logDebug(">> tokenBioHash found but no app biohash found, so will send delete hash request to server...");
                                    action = "N";// delete hash with server
                                } else {
                                    EzTokenApplication.logDebug(">> token bio hash found and app biohash found so call pullTx");
                                    requestTxDetails();
                                    return;

                                }
                            } else {
                                Log.d("EzToken", ">> no token biohash found...");
                                if (appBioHash != null && appBioHash.length() > 0) {
                                    EzTokenApplication.logDebug(">> no token biohash found but app biohash found, so will send register hash request to server...");
                                    action = "FV";

                                } else {
                                    EzTokenApplication.logDebug(">> no token biohash found and no app biohash found, so will pullTx...");
                                    requestTxDetails();
                                    return;

                                }
                            }
                            // get biometry payload..
                            String urlString = gatewayUrl;
                            if (urlString.endsWith("/ezwsrest")) {
                                urlString = urlString.substring(0, urlString.indexOf("/ezwsrest"));
                            }
                            urlString += "/ezwsrest/rest/engine/softtk/m/secsavetkbinddata";

                            // The payload covers every serial registered under the same gateway,
                            // not only the token of this push.
                            List<String> serialNos = TokenStore.getInstance(this)
                                    .listSerialNumbersByGateway(gatewayUrl, this.getString(R.string.sdkKeystoreAlias));
                            String[] serialNosArray = serialNos.toArray(new String[0]);
                            String deviceId = AppPreferences.getInstance(this).fetchPushId();
                            // Newlines are stripped from the SDK payload before it is posted.
                            String payload = EzBioSDK.getBiometricDataPayload(this.getString(R.string.app_name),
                                    deviceId, serialNosArray, action,
                                    (action.equals("N") ? "" : appBioHash)).replace("\n", "");

                            ServerPostTask serverPostTask = new ServerPostTask(EzPushService.this);
                            // Type 3 for "N" and 2 for "FV"; didFinishLoadData routes both to
                            // handleAuthResponse, which receives the type back.
                            serverPostTask.setRequestType(action.equals("N") ? 3 : 2);
                            serverPostTask.execute(new String[]{urlString, payload});


                        } else {
                            // no token found with this txSn..
                            launchApp(pMessage);
                            stopSelf();
                            return;
                        }
                    } else {
                        launchApp(null);
                        stopSelf();
                        return;
                    }
                } else {
                    launchApp(null);
                    stopSelf();
                    return;
                }
            } else {
                launchApp(null);
                stopSelf();
                return;
            }
        } catch (EzException e) {
            launchApp(null);
            stopSelf();
            return;
        } catch (JSONException e) {
            launchApp(pMessage);
            stopSelf();
            return;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            launchApp(null);
            stopSelf();
            return;
        } catch (Exception e) {
            launchApp(pMessage);
            e.printStackTrace();
        }
    }

    /**
     * Builds the secpulldetail URL the same way as the hash request. It posts the SDK-built pull
     * payload as request type 0, whose reply goes to handleTransactionDetails.
     */
    private void requestTxDetails() {
        EzTokenApplication.logDebug(">> makePullTxrequest "+gatewayUrl);
        String pullTxServerUrl = gatewayUrl;
        if (pullTxServerUrl.endsWith("/ezwsrest")) {
            pullTxServerUrl = pullTxServerUrl.substring(0, pullTxServerUrl.indexOf("/ezwsrest"));
        }
        pullTxServerUrl += "/ezwsrest/rest/engine/auth/tx/secpulldetail";
        // use biometric sdk here
        String bioPayload = null;
        // The secured PIN is attached only when a PIN is set. Otherwise null is passed.
        if (AppPreferences.getInstance(this).isPinSet()) {
            bioPayload = BiometricHelper.getInstance(this).getSecuredPIN(EzPushService.this);
        }
        try {
            // Both the uid/gid/ref and the serial list from the push go into the pull payload; the
            // serial list may be null.
            String pullData = TokenUtil.getInstance(this).pullTransactionDetails(this, txUid,
                    this.txGid,
                    this.txSnos,
                    this.txRef,
                    bioPayload,
                    getString(R.string.sdkKeystoreAlias));

            EzTokenApplication.logDebug(">> got pullTxPayload " + pullData);
            ServerPostTask serverPostTask = new ServerPostTask(EzPushService.this);
            serverPostTask.setRequestType(0);
            serverPostTask.execute(new String[]{pullTxServerUrl, pullData});
        } catch (Exception e) {
            launchApp(null);
            stopSelf();
        }
    }

    /**
     * Signs and posts the choice directly only when no local authentication is enabled and the
     * auth type is 0. Otherwise it re-runs launchApp with the pending response, which rebuilds the
     * notification with activity actions.
     */
    private void sendApprovalRequest(int pAction) {
        notificationManager =
                (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancelAll();
        }

        AppPreferences appPrefs = AppPreferences.getInstance(EzPushService.this);
        if (txAuthType == 0 && !appPrefs.isPinEnabled() &&
                !appPrefs.isFingerScannerEnabled() &&
                !appPrefs.isBioAuthEnabled()) {
            String bioPayload = null;
            if (AppPreferences.getInstance(this).isPinSet()) {
                bioPayload = BiometricHelper.getInstance(EzPushService.this).getSecuredPIN(EzPushService.this);
            }

            try {
                // Uses the serial chosen earlier (txSn) to select exactly one account for signing.
                String tokenIdentifier = TokenStore.getInstance(this).findEzAccountMatching(txUid, txGid, txSn);
                EzAccount account = TokenUtil.getInstance(this).loadEzAccount(tokenIdentifier,
                        this.getString(R.string.sdkKeystoreAlias));
                // Offline tokens sign with an empty bio hash; others use the hash stored on the
                // account.
                String tokenBiohash = (offlineToken ? "" : account.getTokenBioHash());

                String payload = TokenUtil.getInstance(this).signTxPayload(this, txUid,
                        this.txGid,
                        this.txSn,
                        this.txRef,
                        bioPayload,
                        getString(R.string.sdkKeystoreAlias),
                        txDetails,
                        tokenBiohash,
                        pAction);
                String serverAddr = gatewayUrl;

                if (serverAddr.endsWith("/ezwsrest")) {
                    serverAddr = serverAddr.substring(0, serverAddr.indexOf("/ezwsrest"));
                }
                serverAddr += "/ezwsrest/rest/engine/auth/tx/secapproval";

                ServerPostTask serverPostTask = new ServerPostTask(EzPushService.this);
                // Type 1 routes the reply to handleSignTxResponse.
                serverPostTask.setRequestType(1);
                serverPostTask.execute(new String[]{serverAddr, payload});
            } catch (Exception e) {
                launchApp(null);
                stopSelf();
            }
            return;
        }
        launchApp(pendingResponse);
    }

    private void savePushData(String pData) {

        // A separate private file, pushDataPrefs, holds the pending transaction; each value is
        // written by its own editor with asynchronous apply.
        SharedPreferences pushDataPreferences = getSharedPreferences("pushDataPrefs", Context.MODE_PRIVATE);
        pushDataPreferences.edit().putString("txDetails", pData).apply();
        pushDataPreferences.edit().putString("gatewayUrl", gatewayUrl).apply();
        pushDataPreferences.edit().putString("txSno", txSn).apply();
        long timestamp = System.currentTimeMillis();
        pushDataPreferences.edit().putLong("txTimeStamp", timestamp).apply();
    }


    private void clearPushData() {
        SharedPreferences pushDataPreferences = getSharedPreferences("pushDataPrefs", Context.MODE_PRIVATE);
        // commit writes synchronously, so the data is gone before the next step reads it.
        pushDataPreferences.edit().clear().commit();
    }

    @Override
    public void didFinishLoadData(String pResult, int pResultNum, int pRequestType) {
        EzTokenApplication.logDebug(">> didFinishLoadData " + pResult);
        if (pResult.startsWith("socket timeout"))// then will not process these results..
            return;
        if (pRequestType == 0) {
            // The pull body is stored before handling, because both handleTransactionDetails and
            // later sendApprovalRequest read it from this field.
            pendingResponse = pResult;

            handleTransactionDetails();

        } else if (pRequestType == 1) {
            handleSignTxResponse(pResult);

        } else if (pRequestType == 2
                || pRequestType == 3) {

            handleAuthResponse(pResult, pRequestType);

        }
    }

    @Override
    public void didFailLoadData(String pResult, int pResultNum, int requestType) {
    }

    private void handleSignTxResponse(String strJSON) {
        EzTokenApplication.logDebug(">> handleSignTxResponse " + strJSON);
        clearPushData();
        // MIN_VALUE stands only as the initial value until "rc" is parsed.
        int returnCode = Integer.MIN_VALUE;
        try {
            JSONObject jsonObject = new JSONObject(strJSON);
            // A missing "rc" or a non-numeric one throws and ends in case 6; the else branch below
            // catches only an empty string.
            String strReturnCode = jsonObject.getString("rc");
            if (strReturnCode != null && strReturnCode.length() > 0) {
                returnCode = Integer.parseInt(strReturnCode);
                // A negative code shows case 5 with its sign flipped, so "-12" is shown as 12.
                // Zero or higher shows case 0 with the user's action.
                if (returnCode < 0) {
                    showResultNotification(5, returnCode, returnCode);
                    stopSelf();
                } else {
                    showResultNotification(0, returnCode, userAction);
                    stopSelf();
                }
            } else {
                showResultNotification(6, 0, Integer.MIN_VALUE);
                stopSelf();
            }
        } catch (Exception e) {
            showResultNotification(6, 0, Integer.MIN_VALUE);
            stopSelf();
        }
    }

    private void handleAuthResponse(String pResult, int pRequestType) {
        try {
            JSONObject jsonResult = new JSONObject(pResult);
            // Only return code 0 continues; any JSON or parse failure shows the app without data
            // and does not stop the service.
            String returnCodeStr = jsonResult.getInt("returnCode") + "";
            if (Integer.parseInt(returnCodeStr) == 0) {
                // update the token store
                TokenStore.getInstance(this)
                        .updateBioHash(gatewayUrl, AppPreferences.getInstance(EzPushService.this).getUserBioHash(), pRequestType,
                                getString(R.string.sdkKeystoreAlias));
                // now since we have updated, we can retry pull tx details..
                requestTxDetails();
            } // dont show msg if not successful
        } catch (Exception e) {
            launchApp(null);
            return;
        }
    }

    private void handleTransactionDetails() {
        // With HomeActivity stored, the raw response goes straight to launchApp, and txDetails and
        // txAuthType are not updated from it.
        if (EzTokenApplication.storedClass != null && EzTokenApplication.storedClass.getName().equals(HomeActivity.class.getName())) {
            launchApp(pendingResponse);
            return;
        }
        try {
            this.txDetails = PushParser.getTransactionDetails(pendingResponse);
            EzTokenApplication.logDebug(">> transactionDetails... ");
            EzTokenApplication.logDebug("" + txDetails);
            this.txAuthType = PushParser.getTxAuthSecurityType(pendingResponse);
            EzTokenApplication.logDebug(">> txSecType " + txAuthType);
            // For example, a type of 3 becomes 0, so with no local authentication the notification
            // keeps its broadcast buttons; values of 5 or more are kept.
            if (txAuthType >= 1 && txAuthType <= 4) {
                // then must force type 0... this is a thick client transaction...
                txAuthType = 0;
                EzTokenApplication.logDebug(">> prepTxDetails thick client option encountered, txAuthType forced to 0: " + txAuthType);
            }
            launchApp(pendingResponse);
        } catch (Exception e) {
            launchApp(null);
            stopSelf();
        }
    }

    /**
     * pResult selects the text: 0 for the allow/deny result, 5 for a server error, 6 for a
     * connection error, 7 for an HTTP error with its code, and 8 for a transaction that cannot be
     * pulled. Any other value leaves the text empty and makes a tap open the details activity with
     * the push message.
     */
    private void showResultNotification(int pResult, int returnCode, int signAction) {
        notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager != null) {
            notificationManager.cancelAll();
        }
        boolean cancelOnTouch = true;
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(EzPushService.this);
        notificationBuilder.setAutoCancel(cancelOnTouch);
        notificationBuilder.setContentTitle(getString(R.string.app_name));
        notificationBuilder.setPriority(Notification.PRIORITY_MAX);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder.setChannelId(channelId);
        }

        String statusMsg = "";

        boolean launchApp = false;
        switch (pResult) {
            case 0:
                // signAction 1 gives the allow word, and any other value gives the deny word.
                statusMsg = this.getString(R.string.tx_status_msg, (signAction == 1 ? this.getString(R.string.tx_status_allow) : this.getString(R.string.tx_status_deny)));
                notificationBuilder.setContentText(statusMsg);
                notificationBuilder.setDefaults(Notification.DEFAULT_ALL);
                notificationBuilder.setPriority(Notification.PRIORITY_MAX);
                break;
            case 5:
                statusMsg = this.getString(R.string.alert_server_error_title, -returnCode);
                notificationBuilder.setContentText(statusMsg);
                notificationBuilder.setDefaults(Notification.DEFAULT_ALL);
                break;
            case 6:
                statusMsg = this.getString(R.string.alert_connection_error_msg);
                notificationBuilder.setContentText(statusMsg);
                notificationBuilder.setDefaults(Notification.DEFAULT_ALL);
                break;
            case 7:
                statusMsg = this.getString(R.string.alert_http_error_title, returnCode);
                notificationBuilder.setContentText(statusMsg);
                notificationBuilder.setDefaults(Notification.DEFAULT_ALL);
                break;
            case 8:
                statusMsg = this.getString(R.string.alert_cannot_pull_tx_msg);
                notificationBuilder.setContentText(statusMsg);
                notificationBuilder.setDefaults(Notification.DEFAULT_ALL);
                break;
            default:
                launchApp = true;
                break;
        }
        notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(statusMsg));
        PendingIntent resultPendingIntent = null;
        if (!launchApp) {
            Intent intent = new Intent();
            // Non-launch results get a PendingIntent wrapping an empty Intent (request code 9878,
            // UPDATE_CURRENT).
            resultPendingIntent = PendingIntent.getActivity(this, 9878, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            Intent intent = new Intent(this, TransactionDetailsActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            Bundle b = new Bundle();
            b.putString("com.parse.Data", pushMessage);
            b.putString("gatewayUrl", gatewayUrl);
            intent.putExtras(b);
            // Request code 101 matches the approve activity intent, and FLAG_CANCEL_CURRENT
            // replaces any PendingIntent still held under that key.
            resultPendingIntent = PendingIntent.getActivity(this, 101, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }

        notificationBuilder.setContentIntent(resultPendingIntent);

        notificationBuilder.setWhen(System.currentTimeMillis());
        notificationBuilder.setSmallIcon(R.drawable.ezm_96);
        Notification notification = notificationBuilder.build();

        if (cancelOnTouch) {
            // cancelOnTouch is always true here, so FLAG_ONGOING_EVENT is always added after
            // build.
            notification.flags |= Notification.FLAG_ONGOING_EVENT;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(channelId,
                    "EzToken", NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // Posting under the shared id replaces the approve/deny notification with this result.
        notificationManager.notify(notificationId, notification);

    }

    // local binder class (for binding to service)
    class LocalBinder<S> extends Binder {

        private String tag = "LocalBinder";
        private WeakReference<S> serviceRef;

        public LocalBinder(S service) {
            serviceRef = new WeakReference<S>(service);

        }
    }

    /**
     * An inner, non-static receiver, so onReceive can reach this service's fields and methods; it
     * is registered dynamically in registerActionReceiver.
     */
    class ActionReceiver extends BroadcastReceiver {


        public ActionReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            actionReceived = true;
            String action = intent.getAction();
            // The match ignores case; accept maps to action 1 and reject to action 2, both passed
            // to handleUserAction.
            if (action != null && action.equalsIgnoreCase("com.telrinia.eztoken.push.ACCEPT_ACTION")) {
                handleUserAction(1);
            } else if (action != null && action.equalsIgnoreCase("com.telrinia.eztoken.push.REJECT_ACTION")) {
                handleUserAction(2);
            }
        }
    }

}
