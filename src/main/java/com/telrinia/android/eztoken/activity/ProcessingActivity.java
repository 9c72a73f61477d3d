/*
 * Runs one processing screen that either activates tokens from a scanned QR payload or submits a
 * signed transaction approval, chosen by the processAction extra (100 for activation, 101 or 102
 * for approval). onCreate shows an animated loader and then handleIntent dispatches the work.
 * Server round trips go through ServerPostTask, and didFinishLoadData routes each reply by the
 * static processAction set earlier. Activation takes one of three paths: OATH payloads are handled
 * inline, offline QRs (type 1) generate a serial and wait for the user to confirm on a second
 * layout, and online QRs (type 0) are processed on an ActivationWorkerThread and posted to the
 * gateway's actmp endpoint. The offline and online paths store accounts through saveTokenAccount
 * and then call beginPostTokenActivationSequence, which picks HomeActivity or SettingsActivity
 * from the access control type.
 */
package com.telrinia.android.eztoken.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telrinia.android.eztoken.EzTokenApplication;
import com.telrinia.android.eztoken.R;
import com.telrinia.android.eztoken.session.AppPreferences;
import com.telrinia.android.eztoken.session.TokenStore;
import com.telrinia.android.eztoken.sdk.ServerPostTask;
import com.telrinia.android.eztoken.sdk.TokenUtil;
import com.telrinia.android.eztoken.widgets.LoadingView;
import com.telrinia.sdk.eztoken.EzAccount;
import com.telrinia.sdk.eztoken.EzTokenSDK;
import com.telrinia.sdk.eztoken.exception.EzException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Implements LoadDataListener so that ServerPostTask results come back to didFinishLoadData or
 * didFailLoadData on this instance.
 */
public class ProcessingActivity extends SuperActivity implements ServerPostTask.LoadDataListener {

	/**
	 * Ring animation built and started in showLoadingView.
	 */
	private LoadingView loadingView;
	private FrameLayout imageContainer;
	/**
	 * Stays -1 until an activation intent arrives. A value of 1 selects offline activation and 0
	 * selects online activation, and it also decides which serviceName and gateway extras
	 * beginPostTokenActivationSequence passes on.
	 */
	private int activationQrType = -1;
	/**
	 * Static, so it is shared by every instance. It is set from the intent and later overwritten
	 * with 102 by submitTxApproval, and the response callbacks read it to pick a handler.
	 */
	public static int processAction;
	/**
	 * Reset to null in handleIntent, then filled with the transaction gateway or with the
	 * activation gateway once it is contacted. openHome forwards it as pushRegistrationGateway.
	 */
	private String gatewayUrl = null;
	/**
	 * txStatus taken from the intent and forwarded unchanged to ResultActivity.
	 */
	int authStatus;
	/**
	 * serviceGid, userId and serviceName come from the QR. They are used for the duplicate-account
	 * check and for every saveTokenAccount call.
	 */
	private String serviceGid;
	private String userId;
	private String serviceName;
	/**
	 * Gateway read from the QR. When the QR has none, handleActivationResult fills it from the app
	 * preferences.
	 */
	private String activationGatewayUrl;
	/**
	 * Generated only on the offline path, shown on the confirmation layout and saved by
	 * saveGeneratedToken.
	 */
	private String serialNumber;
	/**
	 * Set to true once the confirmation layout is shown, which lets the back key reach
	 * onBackPressed.
	 */
	private boolean awaitingConfirm;
	private String tokenCountStr;
	/**
	 * Parsed from numOfTokens. The value 1 takes the synchronous single-token branch of
	 * handleActmpResponse, and any other value takes the worker branch.
	 */
	private int tokenCount;
	/**
	 * Kept as the raw QR string and parsed separately in parseActivationQr and
	 * beginPostTokenActivationSequence.
	 */
	private String accessControlType;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		useTitleBar = true;
		editButtonVisible = false;
		menuButtonVisible = false;
		title = getString(R.string.app_name);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_processing);
		// When isDexEnabled returns true, a dialog is shown and onCreate returns before the loader
		// or the intent handling is set up, so no processing starts.
		if (isDexEnabled()) {
			showDialog(35, this);
			return;
		}
		imageContainer = (FrameLayout) findViewById(R.id.imgcontainer);
		final Intent intent = getIntent();
		// The intent is handled 500 ms after onCreate returns, so the loading view added by
		// showLoadingView is already in place.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				handleIntent(intent);
			}
		}, 500);
		showLoadingView();

	}

	/**
	 * Dispatches on processAction. For 100 it chooses OATH or standard QR handling by the
	 * isOAuthQRData flag. For 101 or 102 it reads authData, txStatus and gatewayUrl and submits
	 * the approval. A missing bundle or any other action dispatches nothing, so the loader keeps
	 * spinning.
	 */
	private void handleIntent(Intent intent) {
		gatewayUrl = null;
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				// getInt returns 0 when the extra is absent, and 0 matches none of the branches
				// below.
				int action = bundle.getInt("processAction");
				ProcessingActivity.processAction = action;
				if (ProcessingActivity.processAction == 100) {
					String qrData = bundle.getString("qrData");
					// The default of 0 means an absent type takes the online path in
					// parseActivationQr.
					int qrCodeType = bundle.getInt("activationQRTypeScanned", 0);
					activationQrType = qrCodeType;
					boolean oauthData = bundle.getBoolean("isOAuthQRData", false);
					if (oauthData)
						activateOathToken(qrData);
					else
						parseActivationQr(qrData);
				}

				else if (ProcessingActivity.processAction == 101
						|| ProcessingActivity.processAction == 102) {
					String txSignature = bundle.getString("authData");
					authStatus = bundle.getInt("txStatus");
					gatewayUrl = bundle.getString("gatewayUrl");
					EzTokenApplication.logDebug(">> processing received gateway url " + gatewayUrl);
					submitTxApproval(txSignature);
				} 
			}
		}
	}

	/**
	 * Picks a loader size in pixels from the density bucket. For example, a 480 dpi screen is in
	 * the xxhigh bucket, so it gets a 460 px ring and a logo of (int)(460 / 2.5) = 184 px, both
	 * centred.
	 */
	private void showLoadingView() {
		FrameLayout container = (FrameLayout) findViewById(R.id.imgcontainer);
		loadingView = new LoadingView(this, 850, getResources().getColor(R.color.rings));
		int loaderSize = 480;
		DisplayMetrics d = getResources().getDisplayMetrics();
		if (d.densityDpi >= DisplayMetrics.DENSITY_XXXHIGH) {
			loaderSize = 480;
		} else if (d.densityDpi >= DisplayMetrics.DENSITY_XXHIGH) {
			loaderSize = 460;
		} else if (d.densityDpi >= DisplayMetrics.DENSITY_XHIGH) {
			loaderSize = 450;
		} else {
			loaderSize = 430;
		}

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(loaderSize, loaderSize);
		params.gravity = Gravity.CENTER;
		loadingView.setRotation(-90);
		loadingView.setLayoutParams(params);
		// The ring is added before the logo, so the logo is drawn on top of it inside the
		// FrameLayout.
		container.addView(loadingView);

		ImageView iv = new ImageView(this);
		FrameLayout.LayoutParams logoParams = new FrameLayout.LayoutParams((int) (loaderSize / 2.5), (int) (loaderSize / 2.5));
		logoParams.gravity = Gravity.CENTER;
		iv.setLayoutParams(logoParams);
		iv.setBackground(getResources().getDrawable(R.drawable.ezm));
		container.addView(iv);
		loadingView.start();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed, so it cannot leave this screen while processing runs. On the
		// confirmation layout it goes on to onBackPressed, which offers to cancel.
		if (keyCode == KeyEvent.KEYCODE_BACK && !awaitingConfirm)
			return true;
		else
			return super.onKeyDown(keyCode, event);
	}

	/**
	 * Does nothing unless the confirmation layout is showing. In that case back asks whether to
	 * cancel the activation, the same as the Cancel button.
	 */
	@Override
	public void onBackPressed() {
		if (awaitingConfirm) {
			showConfirmDialog(2);
		}
	}

	/**
	 * Routes by the static processAction: 100 goes to the activation (actmp) reply handler, and
	 * 101 or 102 go to the transaction reply handler.
	 */
	@Override
	public void didFinishLoadData(String result, int invokerType, int actionType) {
		EzTokenApplication.logDebug(">> didFinishLoadData received response " + result);
		if (ProcessingActivity.processAction == 100) {
			handleActmpResponse(result);
		} else if (ProcessingActivity.processAction == 101
				|| ProcessingActivity.processAction == 102) {
			handleTxSigningResponse(result);
		} 
	}

	/**
	 * Any transport failure shows a generic error, and OK returns home without the activation
	 * flag.
	 */
	@Override
	public void didFailLoadData(String errorResult, int invokerType, int actionType) {
		showCustomDialog(getString(R.string.error_title), getString(R.string.alert_generic_error),
				getString(R.string.button_ok), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						openHome(false, null);
					}
				}, null, null);
	}

	/**
	 * Reads the activation fields from the QR, refuses the QR if the account is already stored or
	 * biometrics are required but unavailable, and then activates offline (type 1) or online (type
	 * 0). An EzException from the TokenUtil calls ends in the activation-failed dialog.
	 */
	private void parseActivationQr(String qrData) {
		try {
			// attempt to extract necessary activation details from the qr code
			HashMap<String, String> activationDetails = TokenUtil.getInstance(this).getActivationDetails(qrData);
			EzTokenApplication.logDebug(">> activationDetails " + activationDetails.keySet());
			String tac = activationDetails.get("tac");
			serviceGid = activationDetails.get("gid");
			userId = activationDetails.get("uid");
			serviceName = activationDetails.get("gnm");
			activationGatewayUrl = activationDetails.get("gatewayUrl");
			accessControlType = activationDetails.get("accessControlType");
			tokenCountStr = activationDetails.get("numOfTokens");
			// A missing or non-numeric token count falls back to one token, which
			// handleActmpResponse activates on the calling thread.
			try {
				tokenCount = Integer.parseInt(tokenCountStr);
			} catch (NumberFormatException nfx) {
				EzTokenApplication.logDebug(">> NumberFormatException exception for numOfTokensStr");
				tokenCount = 1;
			}
			// Becomes true if any stored account key contains this QR's account identity.
			boolean exists = false;
			// Each key in the tokenData preferences is treated as an account key and checked in
			// the loop below.
			SharedPreferences sp = getSharedPreferences("tokenData", Context.MODE_PRIVATE);
			Map<String, ?> map = sp.getAll();
			Set<String> accountKeys = map.keySet();
			Iterator<String> itr = accountKeys.iterator();
			// Stays -1 when the QR has no accessControlType or it is not numeric.
			int accessControlTypeInt = -1;
			try {
				accessControlTypeInt = Integer.parseInt(accessControlType);
			} catch (NumberFormatException nfx) {
				EzTokenApplication.logDebug(">> NumberFormatException exception for accessControlTypeInt");
			}
			// Type 5 is refused when both actionBarHomeEnabled and fingerprintSupported are false.
			// The user then returns home and nothing is activated.
			if (accessControlTypeInt == 5 && !actionBarHomeEnabled
					&& !fingerprintSupported) {
				showCustomDialog(
						getString(R.string.device_biometric_required_title),
						getString(R.string.device_biometric_required_msg),
						getString(R.string.btn_continue), 
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dismissCustomDialog();
								openHome(false, null);
							}
						}, null,
						null);
				return;
			}
			// access control types 1 to 4 are stored as type 0
			if(accessControlTypeInt>=1 && accessControlTypeInt<=4)
				accessControlTypeInt = 0;
			
			// The match is a case-insensitive substring test. For example, uid "U1", gid "G1" and
			// name "Svc" search every key for "u1::g1::svc", and the first hit ends the loop.
			while (itr.hasNext()) {
				String accountKey = itr.next();
				String val = accountKey.substring(accountKey.indexOf("::") + 1,
						accountKey.lastIndexOf("::"));
				EzTokenApplication.logDebug(">> account key [" + val.toLowerCase() + "]");
				EzTokenApplication.logDebug(">> checking [" + userId.toLowerCase() + "::"
						+ serviceGid.toLowerCase() + "::" + serviceName.toLowerCase()
						+ "]");
				EzTokenApplication.logDebug(">> account exists ? " + (accountKey.toLowerCase().contains(
						userId.toLowerCase() + "::" + serviceGid.toLowerCase()+ "::"+ serviceName.toLowerCase())));
				EzTokenApplication.logDebug(">> account exists ? " + (accountKey.toLowerCase().indexOf(
						userId.toLowerCase() + "::" + serviceGid.toLowerCase()+ "::"+ serviceName.toLowerCase())));
				if (accountKey.toLowerCase().contains(
						userId.toLowerCase() + "::" + serviceGid.toLowerCase()+ "::"+ serviceName.toLowerCase())) {
					exists = true;
					break;
				}
			}
			if (!exists) {
				// Offline activation generates a serial locally and derives the registration text
				// from it. A null result counts as failure, and a non-null one is shown for the
				// user to confirm.
				if (activationQrType == 1) {
					this.serialNumber = EzTokenSDK.generateSerialNumber();
					String offlineToken = TokenUtil.getInstance(this).activateOfflineToken(serialNumber, tac, serviceGid,
							userId, serviceName, accessControlTypeInt);
					if (offlineToken == null) {
						showCustomDialog(getString(R.string.error_title), getString(R.string.activation_failed_msg),
								getString(R.string.button_ok), new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										dismissCustomDialog();
										openHome(false, null);
									}
								}, null, null);
						return;
					}
					// Nothing is saved yet. The token is stored only if the user confirms on the
					// next layout.
					animateOutThenConfirm(offlineToken);
				} else if (activationQrType == 0){
					
					// Online activation processes the scan on a worker thread, away from the UI
					// thread. Either the resulting blob or the exception message is handed to
					// handleActivationResult, still on that worker thread.
					final HandlerThread thread = new ActivationWorkerThread();
					final Runnable task = new Runnable(){

						@Override
						public void run() {
							try {
								String jsonObjBlobEnc = TokenUtil.getInstance(ProcessingActivity.this).processActivationScan(ProcessingActivity.this, qrData);
								handleActivationResult(thread, jsonObjBlobEnc);
							} catch (Exception e) { 
								EzTokenApplication.logDebug(">> processActivationData exception " + e.getMessage());
								// The exception message takes the place of the blob.
								// handleActivationResult accepts only text starting with "enc{",
								// and anything else, including null, shows the failure dialog.
								handleActivationResult(thread, e.getMessage());        							
							}
						}
					};
					// The thread must be started before startTask, because startTask builds its
					// Handler from the looper that the running thread prepares.
					thread.start();
					((ActivationWorkerThread)thread).startTask(task);
				}
			} else {
				// A stored account already matches this QR, so activation stops with an error and
				// returns home.
				showCustomDialog(getString(R.string.error_title), getString(R.string.alert_account_exits_msg),
						getString(R.string.button_ok), new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								openHome(false, null);
							}
						}, null, null);
			}
		} catch (EzException px) {
			// Any EzException raised above, including from getActivationDetails or the offline
			// activation, ends here with a failure dialog.
			EzTokenApplication.logDebug(">> processActivationData exception " + px.getMessage());
			EzTokenApplication.logException(px);
			showCustomDialog(getString(R.string.error_title), getString(R.string.activation_failed_msg),
					getString(R.string.button_ok), new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							openHome(false, null);
						}
					}, null, null);
		}
	}

	/**
	 * Called on the worker thread, so it first quits that thread's looper. A blob starting with
	 * "enc{" is posted to the gateway's actmp endpoint, and anything else shows a failure dialog.
	 */
	private void handleActivationResult(final HandlerThread thread, String jsonObjBlobEnc){
		((ActivationWorkerThread)thread).quit();
		if (jsonObjBlobEnc != null && jsonObjBlobEnc.startsWith("enc{")) {
			// now send it to the server
			if(activationGatewayUrl==null){
				// if the token did not contain gateway, get the default gateway from preferences
				activationGatewayUrl = AppPreferences.getInstance(this).getGatewayURL();
			}
			// Recorded so openHome and handleActmpResponse can use the gateway that was actually
			// contacted.
			gatewayUrl = activationGatewayUrl;
			// For a gateway G, the request goes to G + "/ezwsrest/rest/engine/softtk/m/actmp", and
			// the reply arrives in didFinishLoadData with processAction still 100.
			String strUrl = gatewayUrl + "/ezwsrest/rest/engine/softtk/m/actmp";
			ServerPostTask loadDataTask = new ServerPostTask(this);
			loadDataTask.execute(strUrl, jsonObjBlobEnc);
		}
		else {
			// The caller is the worker thread, so the dialog is posted to the UI thread.
			runOnUiThread(new Runnable() {
				public void run() {
					showCustomDialog(
							getString(R.string.error_title), 
							getString(R.string.activation_failed_msg),
							getString(R.string.button_ok), new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									dismissCustomDialog();
									openHome(false, null);
								}
							}, null, null);
				} 
			}); 
		}    							
	}
	
	/**
	 * Turns the actmp reply into stored accounts. With one token, the work runs on the calling
	 * thread: it extracts the serial, builds the stored account, patches an empty gateway, saves
	 * it as type 2 and continues. With more tokens, the serials are saved on a worker thread.
	 */
	private void handleActmpResponse(final String response) {
		try {
			EzTokenApplication.logDebug(">> activating " + tokenCount+" token(s)...");
			if(tokenCount==1){
				String webserviceSN = TokenUtil.getInstance(ProcessingActivity.this).getActivationTSN(response);
				String generatedSN = TokenUtil.getInstance(this).getEzTokenAccount(webserviceSN,getString(R.string.sdkKeystoreAlias));
				
				EzTokenApplication.logDebug(">> handleACTMPResponse, getActivatedEzAccount returned [" + generatedSN + "]");
				// The account is reloaded only to fill in a missing gateway. If that fails, the
				// error is logged and generatedSN keeps the value from getEzTokenAccount.
				try{
					EzAccount account = EzTokenSDK.loadEncryptedEzTokenAccount(generatedSN, getString(R.string.sdkKeystoreAlias));
					// A null or zero-length gateway counts as missing. It is filled with the QR
					// gateway, or with the contacted gateway when the QR had none.
					if (account.getGatewayURL()==null || (account.getGatewayURL()!=null && account.getGatewayURL().length()==0)) {
						account.setGatewayURL(activationGatewayUrl!=null?activationGatewayUrl:gatewayUrl);
					}
					EzTokenApplication.logDebug(">> activated token account gateway " + account.getGatewayURL());
					EzTokenSDK.setEzAccount(account);
					generatedSN = EzTokenSDK.getEzTokenAccount(account.getAccountSerialNumber(),
							getString(R.string.sdkKeystoreAlias));
				}
				catch (Exception px){
					EzTokenApplication.logDebug(">> exception setting gateway for token " + px.getMessage());
				}
				// beginPostTokenActivationSequence reads userId and serviceGid into appSettings,
				// so the two fields are cleared only after it has run.
				saveTokenAccount(userId, serviceGid, serviceName, webserviceSN, generatedSN, 2);
				beginPostTokenActivationSequence();
				serviceGid = null;
				userId = null;
			}
			else{
				// Several tokens are extracted and stored on a worker thread. Its looper is quit
				// in onActivationComplete.
				final ActivationWorkerThread thread = new ActivationWorkerThread();
				Runnable task = new Runnable(){
					@Override
					public void run() {
						try {
							// The loop reads indexes 0 to tokenCount - 1 of this array. A shorter
							// array throws, and the catch below reports the error.
							String[] tokenSns = TokenUtil.getInstance(ProcessingActivity.this).getActivationTSNs(response,tokenCount);
							for(int i=0; i<tokenCount; i++){
								String ezTokenSerialNo = tokenSns[i];
								String storeValue = TokenUtil.getInstance(ProcessingActivity.this).getEzTokenAccount(
										ezTokenSerialNo,
										getString(R.string.sdkKeystoreAlias));
								EzTokenApplication.logDebug(">> handleACTMPResponse, getActivatedEzAccount returned [" + storeValue + "]");
								// Gateways are patched only when the QR carried none. In that case
								// gatewayUrl, set in handleActivationResult, is written into each
								// account that lacks one, and the SDK's current account is reset
								// to null afterwards.
								if(activationGatewayUrl == null ||activationGatewayUrl.length()==0){
									try{
										EzAccount account = EzTokenSDK.loadEncryptedEzTokenAccount(storeValue, getString(R.string.sdkKeystoreAlias));
										if (account.getGatewayURL()==null || account.getGatewayURL().length()==0) {
											account.setGatewayURL(gatewayUrl);
										}
										EzTokenSDK.setEzAccount(account);
										storeValue = EzTokenSDK.getEzTokenAccount(account.getAccountSerialNumber(), getString(R.string.sdkKeystoreAlias));
										EzTokenSDK.setEzAccount(null);
									}
									catch(Exception px){}
								}
								// The first token is saved as type 1 and the rest as type 0. For
								// example, three tokens are stored as types 1, 0 and 0.
								saveTokenAccount(userId, serviceGid, serviceName, ezTokenSerialNo, storeValue, i == 0 ? 1 : 0);								
							}
							// onActivationComplete runs beginPostTokenActivationSequence before
							// userId and serviceGid are cleared, so appSettings receives their
							// values.
							onActivationComplete(thread, null);
							serviceGid = null;
							userId = null;
						} catch (Exception e) { 
							// Any exception in the loop skips the remaining tokens. The ones saved
							// before it stay stored, and the message is shown.
							onActivationComplete(thread, e.getMessage());        							
						}
					}
				};
				thread.start();
				((ActivationWorkerThread)thread).startTask(task);
			}
		} catch (Exception e) {
			// Failures in the single-token branch, or while starting the worker, are shown on the
			// UI thread.
			runOnUiThread(new Runnable() {
				public void run() {
					showCustomDialog(getString(R.string.error_title), getString(R.string.activation_failed_msg) + "\n" + e.getMessage(),
							getString(R.string.button_ok), new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									openHome(false, null);
								}
							}, null, null);
				}
			});
		}
	}

	/**
	 * Quits the worker's looper. A null errorMsg means success and continues with
	 * beginPostTokenActivationSequence on the calling thread. Otherwise a failure dialog with the
	 * message is posted to the UI thread.
	 */
	private void onActivationComplete(final HandlerThread thread, final String errorMsg){
		((ActivationWorkerThread)thread).quit();
		if(errorMsg==null)
			beginPostTokenActivationSequence();
		else{
			runOnUiThread(new Runnable() {
				public void run() {
					showCustomDialog(
							getString(R.string.error_title), 
							getString(R.string.activation_failed_msg) + "\n" + errorMsg,
							getString(R.string.button_ok), new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									openHome(false, null);
								}
							}, null, null);
				}
			});
		}
	}

	/**
	 * Expects a JSON reply with an integer "rc". The value 0 opens the result screen, and any
	 * other value shows an error that includes the code. Unparseable JSON or a missing rc shows
	 * the generic error.
	 */
	private void handleTxSigningResponse(String response) {
		EzTokenApplication.logDebug(">> tx signing received " + response);
		try {
			JSONObject jObj = new JSONObject(response);
			int rc = jObj.getInt("rc");
			if (rc == 0) {
				showResult();
			} else {
				showCustomDialog(getString(R.string.error_title),
						getString(R.string.alert_generic_error_code, rc), getString(R.string.button_ok),
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								openHome(false, null);
							}
						}, null, null);
			}
		} catch (Exception e) {
			showCustomDialog(getString(R.string.error_title), getString(R.string.alert_generic_error),
					getString(R.string.button_ok), new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							openHome(false, null);
						}
					}, null, null);
		}
	}
	
	/**
	 * The SDK builds the account straight from the payload. The account is made current only long
	 * enough to get its storable form, then saved as type 1, and the user goes home with the
	 * service name. The method returns false on every path.
	 */
	private boolean activateOathToken(String qrData) {
		try {
			EzAccount oathAccount = EzTokenSDK.activateOATHToken(qrData);
			if (oathAccount != null) {
				String serialNumber = oathAccount.getAccountSerialNumber();
				EzTokenSDK.setEzAccount(oathAccount);
				String generatedSN = EzTokenSDK.getEzTokenAccount(oathAccount.getAccountSerialNumber(),
						getString(R.string.sdkKeystoreAlias));
				EzTokenSDK.setEzAccount(null);
				saveTokenAccount(oathAccount.getUID(), oathAccount.getServiceGID(), oathAccount.getServiceName(),
						serialNumber, generatedSN, 1);
				openHome(true, oathAccount.getServiceName());
			} else {
				showCustomDialog(getString(R.string.error_title), getString(R.string.activation_failed_msg),
						getString(R.string.button_ok), new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								openHome(false, null);
							}
						}, null, null);
			}
		} catch (Exception e) {
			showCustomDialog(getString(R.string.error_title), getString(R.string.activation_failed_msg) + "\n"
					+ e.getMessage(), getString(R.string.button_ok), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openHome(false, null);
				}
			}, null, null);
		}
		return false;
	}

	/**
	 * Finishes this screen after starting HomeActivity, passing the activation flag, the service
	 * name and the current gatewayUrl.
	 */
	private void openHome(boolean justFinishedActivation, String serviceName) {
		Intent intent = new Intent(ProcessingActivity.this, HomeActivity.class);
		intent.putExtra("justFinishedActivation", justFinishedActivation);
		intent.putExtra("serviceName", serviceName);
		intent.putExtra("showSplash", false);
		intent.putExtra("pushRegistrationGateway", gatewayUrl);
		startActivity(intent);
		finish();
		overridePendingTransition(R.anim.left_in, R.anim.right_out);
	}

	/**
	 * The stored index is one more than the number of entries in tokenData, so with two stored
	 * entries the new account gets 3. The value returned by saveEzAccount replaces tokenAccount,
	 * and when a PIN is set that value is secured with the stored PIN hash.
	 */
	private void saveTokenAccount(String uid, String gid, String tokenRef, String serialNumber, String tokenAccount, int tokenType) {
		SharedPreferences sp = getSharedPreferences("tokenData", Context.MODE_PRIVATE);
		int numOfTokens = sp.getAll().size();
		numOfTokens++;
		tokenAccount = TokenStore.getInstance(ProcessingActivity.this).saveEzAccount(numOfTokens, uid, gid,
				tokenRef, serialNumber, tokenAccount, tokenType);
		if (AppPreferences.getInstance(this).isPinSet()) {
			EzTokenApplication.logDebug(">> pin is set, so securing new token with it");
			boolean secured = TokenStore.getInstance(ProcessingActivity.this).secureAccount(null, getStoredPinHash(),
					tokenAccount, getString(R.string.sdkKeystoreAlias));
			EzTokenApplication.logDebug(">> token secured with pin ? " + secured);
		}

	}

	/**
	 * Records uid, gid and the normalised access control type in appSettings, then routes by that
	 * type. Values 5 and 6 open SettingsActivity to set up access control, and 0 or any unlisted
	 * value goes straight home.
	 */
	private void beginPostTokenActivationSequence() {
		// As in parseActivationQr, a missing or non-numeric accessControlType stays -1, which goes
		// home.
		int accessControlTypeInt = -1;
		try {
			accessControlTypeInt = Integer.parseInt(accessControlType);
		} catch (NumberFormatException nfx) {
			EzTokenApplication.logDebug(">> NumberFormatException exception for accessControlTypeInt");
		}
		if (accessControlTypeInt >= 1 && accessControlTypeInt <= 4) {
			// access control types 1 to 4 are stored as type 0
			accessControlTypeInt = 0;
		}
		
		SharedPreferences sp = getSharedPreferences("appSettings", MODE_PRIVATE);
		sp.edit().putString("uid", userId).apply();
		sp.edit().putString("gid", serviceGid).apply();
		sp.edit().putInt("accessCtrlForced", accessControlTypeInt).apply();
		switch (accessControlTypeInt) {
			case 0:
				// Offline tokens go home without a service name, and the log notes that
				// post-activation online tasks are skipped for them.
				if (activationQrType==1) {
					EzTokenApplication.logDebug(">> beginPostTokenActivationSequence:: detected offlineToken, not performing post activation online tasks");
					openHome(true, null);
				} else {
					openHome(true, serviceName);
				}
			break;
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
				Intent i = new Intent(ProcessingActivity.this, SettingsActivity.class);
				i.putExtra("setAccessControlType", accessControlTypeInt);
				i.putExtra("justFinishedActivation", true);
				// For offline tokens, the service name and both gateway extras are sent as null.
				i.putExtra("serviceName", activationQrType==1 ? null : serviceName);
				i.putExtra("gateway", activationQrType!=1 ? gatewayUrl : null);
				i.putExtra("pushRegistrationGateway", activationQrType!=1 ? gatewayUrl : null);
				startActivity(i);
				finish();
				overridePendingTransition(R.anim.right_in, R.anim.left_out);
			break;
			default:
				if (activationQrType==1) {
					openHome(true, null);
				} else {
					openHome(true, serviceName);
				}
			}
	}

	/**
	 * Without a gateway, a dialog is shown and nothing is sent. A trailing "/ezwsrest" is removed
	 * first so the path is not doubled. For example, G + "/ezwsrest" becomes G +
	 * "/ezwsrest/rest/engine/auth/tx/secapproval".
	 */
	private void submitTxApproval(String txSignature) {
		if (gatewayUrl == null) {
			showDialog(34, ProcessingActivity.this);
			return;
		}
		String strUrl = gatewayUrl;
		if (strUrl.endsWith("/ezwsrest")) {
			strUrl = strUrl.substring(0, strUrl.indexOf("/ezwsrest"));
		}
		strUrl += "/ezwsrest/rest/engine/auth/tx/secapproval";
		// Setting 102 here ensures the reply is routed to handleTxSigningResponse even when the
		// intent said 101.
		processAction = 102;
		ServerPostTask loadDataTask = new ServerPostTask(this);
		loadDataTask.setRequestType(1);
		loadDataTask.execute(strUrl, txSignature);
	}

	/**
	 * Shrinks the loader container toward its centre over 300 ms. When the animation ends, it
	 * hides the container, starts ResultActivity with authStatus and finishes with no transition
	 * animation.
	 */
	private void showResult() {
		Intent i = new Intent(this, ResultActivity.class);
		i.putExtra("authStatus", authStatus);
		ScaleAnimation scaleAnim = new ScaleAnimation(1f, 0f, 1f, 0f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		scaleAnim.setDuration(300l);
		scaleAnim.setFillAfter(true);
		final FrameLayout container = (FrameLayout) findViewById(R.id.imgcontainer);
		scaleAnim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationEnd(Animation animation) {
				imageContainer.setVisibility(View.INVISIBLE);
				container.setVisibility(View.GONE);
				startActivity(i);
				finish();
				overridePendingTransition(0, 0);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}
		});
		if (container != null)
			container.startAnimation(scaleAnim);
	}

	/**
	 * The confirmation layout is swapped in when the slide-out animation starts, not when it ends.
	 */
	private void animateOutThenConfirm(final String regText) {
		Animation slideLeft = AnimationUtils.loadAnimation(ProcessingActivity.this, R.anim.left_out);
		slideLeft.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				showConfirmLayout(regText);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});
		LinearLayout rootView = (LinearLayout) findViewById(R.id.rootView);
		rootView.startAnimation(slideLeft);
	}

	/**
	 * Replaces the whole content view with the confirmation layout showing the serial and the
	 * registration text. OK and Cancel both go through showConfirmDialog.
	 */
	private void showConfirmLayout(String regText) {
		Animation slideRight = AnimationUtils.loadAnimation(this, R.anim.right_in);
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
			slideRight.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				// On KitKat and older, the status bar spacer's bottom margin is set to twice its
				// height once the slide-in finishes. For example, a height of 24 px gives a margin
				// of 48 px.
				@Override
				public void onAnimationEnd(Animation animation) {
					View statusBarBackground = findViewById(R.id.statusBarBackground);
					LinearLayout.LayoutParams statusBarParams = (LinearLayout.LayoutParams) statusBarBackground.getLayoutParams();
					statusBarParams.bottomMargin = statusBarParams.height * 2;
					statusBarBackground.setLayoutParams(statusBarParams);
				}
			});
		}
		setContentView(R.layout.regconfirm_layout);
		FrameLayout layout = (FrameLayout) findViewById(R.id.rootView);
		layout.setVisibility(View.VISIBLE);
		layout.startAnimation(slideRight);
		awaitingConfirm = true;
		((TextView) findViewById(R.id.confirm_header)).setTypeface(typeface);
		((TextView) findViewById(R.id.confirm_txt)).setTypeface(typeface);
		((TextView) findViewById(R.id.snLbl)).setTypeface(typeface);
		((TextView) findViewById(R.id.snTxt)).setTypeface(typeface);
		((TextView) findViewById(R.id.regLbl)).setTypeface(typeface);
		((TextView) findViewById(R.id.regTxt)).setTypeface(typeface);

		((TextView) findViewById(R.id.snTxt)).setText(this.serialNumber);
		((TextView) findViewById(R.id.regTxt)).setText(regText);

		((Button) findViewById(R.id.okBtn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showConfirmDialog(1);
			}
		});

		((Button) findViewById(R.id.cancelBtn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showConfirmDialog(2);
			}
		});
	}

	/**
	 * Builds a dialog that cannot be dismissed by back or touch. Action 1 asks to save the token
	 * and any other value asks to cancel. No just closes the dialog, and Yes closes it and then
	 * either saves or returns home with an empty service name.
	 */
	private void showConfirmDialog(final int action) {
		final Dialog dialog = new Dialog(this, R.style.MyDialogTheme);
		dialog.setCancelable(false);
		LayoutInflater inflater = LayoutInflater.from(this);
		View dialogTemplate = inflater.inflate(R.layout.dlog_generic, null);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(dialogTemplate);
		View tvTitle = dialogTemplate.findViewById(R.id.tvTitle);
		View tvMessage = dialogTemplate.findViewById(R.id.tvMessage);
		Button btnPositive = (Button) dialogTemplate.findViewById(R.id.btnPositive);
		Button btnNegative = (Button) dialogTemplate.findViewById(R.id.btnNegative);
		((TextView) tvTitle).setTypeface(typeface);
		((TextView) tvMessage).setTypeface(typeface);
		btnPositive.setTypeface(typeface);
		btnNegative.setTypeface(typeface);
		((TextView) tvTitle).setText(action == 1 ? R.string.alert_confirm_self_service_title
				: R.string.alert_confirm_cancel_activation_title);
		((TextView) tvMessage).setText(action == 1 ? R.string.alert_confirm_self_service_msg
				: R.string.alert_confirm_cancel_activation_msg);
		((TextView) tvMessage).setGravity(Gravity.CENTER);
		btnNegative.setText(R.string.btn_no);
		btnNegative.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		btnPositive.setText(R.string.btn_yes);
		btnPositive.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (dialog != null)
					dialog.cancel();
				if (action == 1) {
					saveGeneratedToken();
				} else
					openHome(false, "");
			}
		});
		dialog.show();
	}

	/**
	 * Shows the saving panel if the current layout has one, derives the storable account from the
	 * offline serial, saves it as type 2 and continues. Any exception shows the activation-failed
	 * dialog.
	 */
	private void saveGeneratedToken() {
		
		LinearLayout savingDialog = (LinearLayout) findViewById(R.id.savingDialog);
		if (savingDialog != null)
			savingDialog.setVisibility(View.VISIBLE);
		try {
			// The token generated in parseActivationQr is saved here as type 2 before moving on to
			// the access-control step.
			String serialNo = EzTokenSDK.getEzTokenAccount(this.serialNumber, getString(R.string.sdkKeystoreAlias));

			saveTokenAccount(userId, serviceGid, serviceName, this.serialNumber, serialNo, 2);

			beginPostTokenActivationSequence();
		} catch (Exception px) {
			showCustomDialog(getString(R.string.error_title), getString(R.string.activation_failed_msg),
					getString(R.string.button_ok), new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dismissCustomDialog();
							openHome(false, null);
						}
					}, null, null);
		}
	}
	
	/**
	 * A HandlerThread that runs a single posted task. startTask must be called after start(), and
	 * the task itself quits the looper through handleActivationResult or onActivationComplete.
	 */
	private static class ActivationWorkerThread extends HandlerThread{

		private Handler handler;
		
		ActivationWorkerThread() {
			super("WorkHandler");
		}
		void startTask(Runnable task){
			// Once the thread has been started, getLooper waits until its looper is prepared.
			// Before start it returns null.
			Looper looper = getLooper();
			EzTokenApplication.logDebug(">> ActivateTokenHandlerThread startTask looper null ? " + (looper==null));		
			handler = new Handler(looper);
			handler.post(task);		
		}

	}
}
