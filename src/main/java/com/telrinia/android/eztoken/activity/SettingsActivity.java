/*
 * Runs the settings screen where the user chooses how the app is guarded: a PIN, a device
 * fingerprint scan, or face-and-voice biometrics through EzBioSDK. A toggle click first proves
 * whichever method is active, through face authentication (request 10003), PIN verification (8004)
 * or the fingerprint callback. The matching result handler then applies the requested change,
 * usually switching the other methods off, and stores each state in AppPreferences. Shared fields
 * such as pendingOp, savedToggleOp, enrollStep and deleteMode record which operation started a
 * flow, so the later asynchronous result knows what to complete or undo. The screen also handles
 * activation intents, requiring enrollment or PIN setup before forwarding to HomeActivity, and
 * deletes the biometric profile on request.
 */
package com.telrinia.android.eztoken.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.telrinia.android.eztoken.EzTokenApplication;
import com.telrinia.android.eztoken.R;
import com.telrinia.android.eztoken.session.AppPreferences;
import com.telrinia.android.eztoken.session.TokenStore;
import com.telrinia.ezbio.android.sdk.EzBioSDK;
import com.telrinia.sdk.eztoken.EzTokenSDK;

public class SettingsActivity extends SuperActivity {

	/**
	 * Static, so these values outlive one instance of the screen. pendingOp records which toggle
	 * started the current flow: 0 PIN, 1 face-voice, 2 fingerprint. savedToggleOp records which
	 * method was on (0 PIN, 2 fingerprint) before face-voice enrollment began, so a failed
	 * enrollment can restore it. deleteMode picks the branch in onDeleteUserResult. pendingFlow is
	 * set when a flow starts and reset to -1 when its result arrives. fingerprintFlow must equal 3
	 * for the fingerprint callback to act on pendingOp.
	 */
	private static int pendingOp = -1, savedToggleOp = -1, deleteMode = -1, pendingFlow = -1, fingerprintFlow = -1;
	private ToggleButton bioToggle, secureToggle, fingerToggle;
	/**
	 * pinToggleOp marks that SetPinActivity was opened from a toggle, so result 8001 updates the
	 * toggles instead of going home. enrollRequested is forwarded to sendBiometricData after
	 * enrollment. justFinishedActivation comes from the launching intent and makes a failed
	 * enrollment prompt again.
	 */
	private boolean fingerprintSucceeded = false, fingerprintOffRequested = false, enrollRequested = false, pinToggleOp = false,
			justFinishedActivation;
	
	/**
	 * Chooses what follows a granted camera or microphone permission: 0 opens enrollment, 1 starts
	 * face authentication, 2 shows the profile-deletion prompt. startEnrollment and
	 * requestCameraAuth set it.
	 */
	private int enrollStep = -1;
	/**
	 * Cached result of isUserEnrolled, refreshed whenever the window gains focus and cleared after
	 * a successful profile deletion.
	 */
	private boolean biometricEnrolled = false;
	/**
	 * Taken from the intent's "gateway" extra and passed to sendBiometricData once enrollment
	 * succeeds.
	 */
	private String gateway;
	/**
	 * Rebuilt by createFingerprintCallback before each scan, so it always carries the current
	 * field values through the outer instance.
	 */
	EzTokenSDK.AbsFingerprint fingerprintCallback;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		title = getString(R.string.settings_title);
		useTitleBar = true;
		editButtonVisible = true;
		backArrowEnabled = true;
		menuButtonVisible = false;
		super.onCreate(savedInstanceState);
		
		// Once isDexEnabled is true, only dialog 35 is shown. The layout is not inflated and
		// the intent is not handled.
		if(isDexEnabled()){
			showDialog(35, this);
		}else{
			// The layout must be inflated before setupViews, because every findViewById there
			// depends on it; handleIntent also updates views when it finishes.
			setContentView(R.layout.settings_layout);
			setupViews();
			handleIntent(getIntent());
		}
	}
	
	/**
	 * Looks up the three toggles, sets their initial state from AppPreferences, wires their click
	 * listeners and styles the labels. Face-voice shows as on only if its preference is set and
	 * the SDK still reports the user enrolled, so a stale preference alone does not check it.
	 */
	private void setupViews() {
		bioToggle 			= (ToggleButton) this.findViewById(R.id.bioToggle);
		fingerToggle 		= (ToggleButton) this.findViewById(R.id.fingerToggle);
		secureToggle 		= (ToggleButton) this.findViewById(R.id.secureToggle);

		TextView gateway 	= (TextView) findViewById(R.id.settings_gatewaysubtitle);
		gateway.setText(AppPreferences.getInstance(this).getGatewayURL());

		bioToggle.setChecked(AppPreferences.getInstance(this).isBioAuthEnabled() && isUserEnrolled());
		fingerToggle.setChecked(AppPreferences.getInstance(this).isFingerScannerEnabled());
		secureToggle.setChecked(AppPreferences.getInstance(this).isPinEnabled());
		
		// With no stored tokens, all three security toggles are disabled, so none of the click
		// flows below can start.
		if(TokenStore.getInstance(this).getTokenCount() == 0){
			bioToggle.setEnabled(false);
			secureToggle.setEnabled(false);
			fingerToggle.setEnabled(false);
		}

		// A ToggleButton has already flipped when onClick runs, so isChecked reports the requested
		// state. Turning the PIN on first proves the active method: face-voice (through the camera
		// permission on API 23 and up), otherwise fingerprint. Only when neither is on is the PIN
		// applied directly. Turning it off asks for the current PIN through openPinVerification,
		// handled under request 8004.
		secureToggle.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {

				// pendingOp 0 tells the face-auth result (10003) and the fingerprint callback that
				// the PIN toggle started this flow.
				pendingOp = 0;
				
				if(secureToggle.isChecked()){
					
					if(AppPreferences.getInstance(SettingsActivity.this).isBioAuthEnabled()){
						
						enrollRequested = false;
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
							requestCameraAuth(false);
						}else
							startFaceAuth();
					}else
						if(AppPreferences.getInstance(SettingsActivity.this).isFingerScannerEnabled()){
							fingerprintOffRequested = false;
							startFingerprintAuth();
						}else
							if(!AppPreferences.getInstance(SettingsActivity.this).isPinEnabled()){
							
								if(AppPreferences.getInstance(SettingsActivity.this).isPinSet()){
									disablePinSecurity();
								}else{
									pinToggleOp = true;
									Intent pinIntent = new Intent(SettingsActivity.this, SetPinActivity.class);
									startActivityForResult(pinIntent, 8001);
									overridePendingTransition(R.anim.right_in, R.anim.left_out);
								}
							}
				}else{
					// With pendingOp -1 the 8004 handler changes only the PIN state and leaves
					// face-voice and fingerprint as they are.
					pendingOp = -1;
					openPinVerification();
				}
			}
		});

		// Turning face-voice on proves the active method first, fingerprint before PIN.
		// savedToggleOp records which one, so a failed enrollment can switch it back on. With
		// neither active, enrollment runs if the SDK has no profile; otherwise the preference is
		// simply enabled. Turning it off requires face authentication (10003). With pendingOp 1, a
		// successful result falls into the branch that switches face-voice off.
		bioToggle.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				
				pendingOp = 1;
				
				if(bioToggle.isChecked()){
					if(fingerToggle.isChecked()){
						savedToggleOp = 2;
						fingerprintOffRequested = false;
						enrollRequested = true;
						startFingerprintAuth();
					}
					else if(secureToggle.isChecked()){
						savedToggleOp  = 0;
						pinToggleOp = false;
						enrollRequested = true;
						openPinVerification();
					}else
						if(!isUserEnrolled()){
							enrollRequested = true;
							startEnrollment();
						}else{
							// The user already has a profile, so no enrollment is needed; the
							// state is set directly and the label switches to the disable text.
							bioToggle.setChecked(true);
							AppPreferences.getInstance(SettingsActivity.this).setBioAuthEnabled(true);
							TextView txt = (TextView) findViewById(R.id.settings_biotitle);
							txt.setText(getString(R.string.face_voice_disable));
						}
				}else{
					enrollRequested = true;
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
						requestCameraAuth(false);
					}else
						startFaceAuth();
				}
			}


		});

		// Turning fingerprint on proves face-voice (10003) or the PIN (8004) if either is active.
		// With neither active, the result depends on actionBarHomeEnabled, actionBarLogoEnabled
		// and fingerprintSupported. On API 23 and up the USE_FINGERPRINT permission is requested
		// under 9005 when missing. Turning it off needs a fingerprint scan, whose success callback
		// clears the preference.
		fingerToggle.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				if(fingerToggle.isChecked()){
					
					pendingOp = 2;
					
					if(bioToggle.isChecked()){
						enrollRequested = false;
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
							requestCameraAuth(false);
						}else
							startFaceAuth();
					}else
						if(secureToggle.isChecked()){
							pinToggleOp = false;
							openPinVerification();
						}else{
							if(actionBarHomeEnabled){
								if(actionBarLogoEnabled){
									fingerToggle.setChecked(true);
									AppPreferences.getInstance(SettingsActivity.this).setFingerScannerEnabled(true);
								}else{
									showDialog(27, SettingsActivity.this);
								}
							}else if(fingerprintSupported){
								
								// Below API 23 there are no runtime permissions, so hasPermission
								// stays 0. PackageManager.PERMISSION_GRANTED is 0, so the check
								// below passes and the registration check runs directly.
								int hasPermission = 0;
								if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
									hasPermission = ContextCompat.checkSelfPermission(SettingsActivity.this
											, Manifest.permission.USE_FINGERPRINT);
								}
								
								if(hasPermission != PackageManager.PERMISSION_GRANTED){
									
									if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
										ActivityCompat.requestPermissions(SettingsActivity.this, 
												new String[]{Manifest.permission.USE_FINGERPRINT}, 
												9005);
									}
									
								}else{
									
									// The permission is held but no fingerprint is registered on
									// the device, so the toggle and preference are forced off and
									// dialog 24 is shown.
									if(fingerprintRegistered){
										fingerToggle.setChecked(true);
										AppPreferences.getInstance(SettingsActivity.this).setFingerScannerEnabled(true);
									}else{
										fingerToggle.setChecked(false);
										AppPreferences.getInstance(SettingsActivity.this).setFingerScannerEnabled(false);
										showDialog(24, SettingsActivity.this);
									}
								}
							}
						}
				}else{
					fingerprintOffRequested = true;
					startFingerprintAuth();
				}
			}
		});

		// Applies the shared typeface to each label. Section headers get the bold style;
		// settings_gatewaytitle is styled twice, and the later bold call is the one that stays.
		TextView txt = (TextView) findViewById(R.id.settings_gatewaytitle);
		txt.setTypeface(typeface);

		txt = (TextView) findViewById(R.id.settings_gatewaysubtitle);
		txt.setTypeface(typeface);

		txt = (TextView) findViewById(R.id.settings_securetitle);
		txt.setTypeface(typeface);
		// The label offers the opposite of the current state: "disable" when the PIN is on,
		// "enable" when it is off.
		if(AppPreferences.getInstance(SettingsActivity.this).isPinEnabled()){
			txt.setText(getString(R.string.settings_disable_pin));
		}else{
			txt.setText(getString(R.string.settings_enable_pin));
		}

		txt = (TextView) findViewById(R.id.settings_changepintitle);
		txt.setTypeface(typeface);

		txt = (TextView) findViewById(R.id.settings_gcmregtoken_title);
		txt.setTypeface(typeface);

		txt = (TextView) findViewById(R.id.settings_fingertitle);
		txt.setTypeface(typeface);

		txt = (TextView) findViewById(R.id.settings_pushidtitle);
		txt.setTypeface(typeface);

		txt = (TextView) findViewById(R.id.settings_pushidsubtitle);
		txt.setTypeface(typeface);
		txt.setText(AppPreferences.getInstance(this).fetchPushId());

		txt = (TextView) findViewById(R.id.settings_abouttitle);
		txt.setTypeface(typeface, Typeface.BOLD);

		txt = (TextView) findViewById(R.id.settings_gatewaytitle);
		txt.setTypeface(typeface, Typeface.BOLD);

		txt = (TextView) findViewById(R.id.settings_pinsettingstitle);
		txt.setTypeface(typeface, Typeface.BOLD);

		txt = (TextView) findViewById(R.id.settings_fingerprintsettingstitle);
		txt.setTypeface(typeface, Typeface.BOLD);

		txt = (TextView) findViewById(R.id.settings_versiontitle);
		txt.setTypeface(typeface);

		TextView txtVersion = (TextView) findViewById(R.id.settings_version);
		txtVersion.setTypeface(typeface);

		// Shows the app's own versionName; if the package lookup throws NameNotFoundException,
		// pInfo stays null and "N/A" is shown.
		PackageInfo pInfo = null;
		try {
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		if(null != pInfo)
			txtVersion.setText(pInfo.versionName);
		else
			txtVersion.setText("N/A");

		txt = (TextView) findViewById(R.id.settings_copyrighttitle);
		txt.setTypeface(typeface);

		txt = (TextView) findViewById(R.id.settings_copyrighttxt);
		txt.setTypeface(typeface);

		txt = (TextView) findViewById(R.id.settings_biotitle);
		txt.setTypeface(typeface);
		if(AppPreferences.getInstance(this).isBioAuthEnabled()){
			txt.setText(getString(R.string.face_voice_disable));
		}else{
			txt.setText(getString(R.string.face_voice_enable));
		}

		txt = (TextView) findViewById(R.id.settings_del_biotitle);
		txt.setTypeface(typeface);



		// The fingerprint row is shown when actionBarHomeEnabled is true, or when the device
		// reports fingerprint support and a registered fingerprint. Otherwise the row and its
		// title are hidden, and a leftover enabled preference is cleared so it cannot stay on
		// while the row is hidden.
		if(actionBarHomeEnabled){
			findViewById(R.id.fingerauthlayout).setVisibility(View.VISIBLE);
		}else
			if(fingerprintSupported){
				if(fingerprintRegistered){
					findViewById(R.id.fingerauthlayout).setVisibility(View.VISIBLE);
				}else{
					findViewById(R.id.fingerauthlayout).setVisibility(View.GONE);
					findViewById(R.id.settings_fingertitlelayout).setVisibility(View.GONE);
					
					if(AppPreferences.getInstance(this).isFingerScannerEnabled()){
						AppPreferences.getInstance(this).setFingerScannerEnabled(false);
					}
				}
			}else{
				findViewById(R.id.fingerauthlayout).setVisibility(View.GONE);
				findViewById(R.id.settings_fingertitlelayout).setVisibility(View.GONE);
				
				if(AppPreferences.getInstance(this).isFingerScannerEnabled()){
					AppPreferences.getInstance(this).setFingerScannerEnabled(false);
				}
			}

		// The edit button closes the screen with the same reverse slide animation as
		// onBackPressed.
		editButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View view) {
				SettingsActivity.this.finish();
				SettingsActivity.this.overridePendingTransition(R.anim.left_in, R.anim.right_out);
			}
		});

		// The change-PIN row calls changePin, which does nothing unless the PIN is enabled.
		View toolbar = (View) findViewById(R.id.settings_changepin);
		toolbar.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View view) {
				changePin();
			}
		});
	}

	/**
	 * Runs the same intent handling for an intent delivered to an existing instance. It passes
	 * newIntent directly, because setIntent is not called and getIntent would still return the
	 * earlier intent.
	 */
	@Override
	public void onNewIntent(Intent newIntent) {
		handleIntent(newIntent);
	}

	/**
	 * Copies gateway, serviceName and justFinishedActivation into the "activationData" preferences
	 * so proceedToHome can rebuild the home intent after SetPinActivity or enrollment returns. The
	 * gateway is read from the "gateway" extra but stored under "pushRegistrationGateway". Each
	 * key is written and applied in its own edit.
	 */
	private void saveActivationData(Intent intent){
		EzTokenApplication.logDebug(">> saveActivationData enters...");
		gateway= intent.getStringExtra("gateway");
		boolean justFinishedActivation = intent.getBooleanExtra("justFinishedActivation", false);
		String serviceName = intent.getStringExtra("serviceName");
		SharedPreferences preferences = SettingsActivity.this.getSharedPreferences("activationData", Context.MODE_PRIVATE);
		preferences.edit().putString("pushRegistrationGateway", gateway).apply();
		preferences.edit().putString("serviceName", serviceName).apply();
		preferences.edit().putBoolean("justFinishedActivation", justFinishedActivation).apply();
		EzTokenApplication.logDebug(">> saveActivationData pushRegistrationGateway ["+gateway+"]");
		EzTokenApplication.logDebug(">> saveActivationData justFinishedActivation ["+justFinishedActivation+"]");
		EzTokenApplication.logDebug(">> saveActivationData serviceName ["+serviceName+"]");

	}

	/**
	 * A true "pinSet" extra means a PIN was just created, so the PIN is turned on and no
	 * activation data is saved. Otherwise the activation data is saved and "setAccessControlType"
	 * picks the requirement before going home: 5 needs a device fingerprint, 1 to 4 need
	 * face-voice enrollment, 6 needs a PIN. Any other value, including the default -1, only
	 * updates the labels. Example: type 6 with no PIN opens SetPinActivity (8001) with pinToggleOp
	 * false, so RESULT_OK leads to proceedToHome with the saved data.
	 */
	private void handleIntent(Intent intent){
		if(intent != null){
			EzTokenApplication.logDebug(">>> intent not null....");
			boolean pinSet = intent.getBooleanExtra("pinSet", false);
			justFinishedActivation = intent.getBooleanExtra("justFinishedActivation", false);
			int accessControlType = intent.getIntExtra("setAccessControlType", -1);
			gateway = intent.getStringExtra("gateway");

			EzTokenApplication.logDebug(">>> pinSet "+pinSet);
			if(pinSet){
				this.disablePinSecurity();
			}else{
				saveActivationData(intent);
				
				switch(accessControlType){

				// With fingerprint support and a registered fingerprint, the screen goes straight
				// home. Otherwise, or if the SDK check throws, a dialog appears whose Continue
				// button calls startEnrollment and then goToHome, one after the other.
				case 5:
					try{
						if(EzTokenSDK.isFingerprintSupported(this)){
							if(EzTokenSDK.isFingerprintRegistered(this)){
								goToHome(intent);
							}else{
								showCustomDialog(getString(R.string.device_biometric_required_title), getString(R.string.device_biometric_not_registered_msg), 
										getString(R.string.btn_continue), new OnClickListener(){

									@Override
									public void onClick(View view) {
										dismissCustomDialog();
										savedToggleOp = -1;
										enrollRequested = false;
										startEnrollment();
										goToHome(intent);
									}}, null, null);
							}
						}else{
							showCustomDialog(getString(R.string.device_biometric_required_title), getString(R.string.device_biometric_required_msg), 
									getString(R.string.btn_continue), new OnClickListener(){

								@Override
								public void onClick(View view) {
									dismissCustomDialog();
									savedToggleOp = -1;
									enrollRequested = false;
									startEnrollment();
									goToHome(intent);
								}}, null, null);
						}
					}catch(Exception e){
						showCustomDialog(getString(R.string.device_biometric_required_title), getString(R.string.device_biometric_required_msg), 
								getString(R.string.btn_continue), new OnClickListener(){

							@Override
							public void onClick(View view) {
								dismissCustomDialog();
								savedToggleOp = -1;
								enrollRequested = false;
								startEnrollment();
								goToHome(intent);
							}}, null, null);
					}
					break;
				// An enrolled user goes home at once. Otherwise Continue starts enrollment without
				// navigating, and going home is left to the enrollment result path, such as
				// proceedToHome in onBioHashSent for code 2.
				case 1:
				case 2:
				case 3:
				case 4:

					if(isUserEnrolled()){
						goToHome(intent);
					}else{
						showCustomDialog(getString(R.string.face_voice_required_title), getString(R.string.face_voice_required_msg), 
								getString(R.string.btn_continue), new OnClickListener(){

							@Override
							public void onClick(View view) {
								dismissCustomDialog();
								savedToggleOp = -1;
								enrollRequested = false;
								startEnrollment();
							}}, null, null);
					}

					break;

				// pinToggleOp false makes the 8001 result call proceedToHome instead of updating
				// toggles. justFinishedActivation is forwarded to SetPinActivity.
				case 6:

					if(!AppPreferences.getInstance(this).isPinSet()){
						pinToggleOp = false;
						Intent pinIntent = new Intent(this, SetPinActivity.class);
						pinIntent.putExtra("justFinishedActivation", justFinishedActivation);
						startActivityForResult(pinIntent, 8001);
						overridePendingTransition(R.anim.right_in, R.anim.left_out);

					}else{
						goToHome(intent);
					}
					break;
				}
			}
		}
		// Runs after every intent, null included. With the PIN enabled, the change-PIN row is made
		// clickable and its covering changePinLayer is hidden; otherwise the layer is shown over
		// it.
		if(AppPreferences.getInstance(this).isPinEnabled()){
			TextView txt = (TextView) findViewById(R.id.settings_securetitle);
			txt.setText(getString(R.string.settings_disable_pin));
			findViewById(R.id.settings_changepin).setEnabled(true);
			findViewById(R.id.settings_changepin).setClickable(true);
			findViewById(R.id.changePinLayer).setVisibility(View.GONE);
		}else{
			findViewById(R.id.changePinLayer).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Copies the three activation extras from the given intent into a HomeActivity intent with
	 * showSplash false, then finishes this screen. Missing extras arrive as false or null.
	 */
	private void goToHome(Intent intent){
		boolean justFinishedActivation = intent.getBooleanExtra("justFinishedActivation", false);
		String serviceName = intent.getStringExtra("serviceName");
		String pushRegistrationGateway = intent.getStringExtra("pushRegistrationGateway");
		Intent mainIntent = new Intent(this, HomeActivity.class);
		mainIntent.putExtra("justFinishedActivation", justFinishedActivation);
		mainIntent.putExtra("serviceName", serviceName);
		mainIntent.putExtra("showSplash", false);
		mainIntent.putExtra("pushRegistrationGateway", pushRegistrationGateway);
		startActivity(mainIntent);
		this.finish();
		overridePendingTransition(R.anim.left_in, R.anim.right_out);
	}

	/**
	 * Turns the PIN on and both fingerprint and face-voice off, in the toggles and in the
	 * preferences, then makes the change-PIN row usable. Callers use it when a stored PIN can be
	 * re-enabled without opening SetPinActivity.
	 */
	private void disablePinSecurity(){
		secureToggle.setChecked(true);
		AppPreferences.getInstance(this).setPinEnabled(true);
		fingerToggle.setChecked(false);
		AppPreferences.getInstance(this).setFingerScannerEnabled(false);
		bioToggle.setChecked(false);
		AppPreferences.getInstance(this).setBioAuthEnabled(false);
		findViewById(R.id.settings_changepin).setEnabled(true);
		findViewById(R.id.settings_changepin).setClickable(true);
		findViewById(R.id.changePinLayer).setVisibility(View.GONE);
		TextView txt = (TextView) findViewById(R.id.settings_securetitle);
		txt.setText(getString(R.string.settings_disable_pin));
		findViewById(R.id.changePinLayer).setVisibility(View.GONE);
	}

	/**
	 * Asks EzBioSDK whether a profile exists for the stored bio user id. Any exception counts as
	 * not enrolled, so callers treat an SDK error like a missing profile.
	 */
	private boolean isUserEnrolled(){
		try {
			return EzBioSDK.isUserEnrolled(AppPreferences.getInstance((Context) null).getUserBioId(), 8961);

		} catch (Exception e) {
			return false; 
		}
	}

	/**
	 * Two guards reset the face-voice toggle, preference and label and then stop: no network shows
	 * dialog 10, and no stored tokens shows error dialog 32. Otherwise enrollStep becomes 0 and a
	 * confirmation dialog opens. On API 23 and up, OK requests CAMERA (9001), then RECORD_AUDIO
	 * (9002), one at a time, and the permission callback continues because enrollStep is 0. Once
	 * both are held, EzEnrollActivity starts under 10001. Cancel only unchecks the toggle.
	 */
	private void startEnrollment(){

		if(!isNetworkConnected()){
			bioToggle.setChecked(false);
			AppPreferences.getInstance(SettingsActivity.this).setBioAuthEnabled(false);
			TextView txt = (TextView) findViewById(R.id.settings_biotitle);
			txt.setText(getString(R.string.face_voice_enable));

			showDialog(10, this);
			return;
		}
		
		if(TokenStore.getInstance(this).getTokenCount() == 0){
			bioToggle.setChecked(false);
			AppPreferences.getInstance(SettingsActivity.this).setBioAuthEnabled(false);
			TextView txt = (TextView) findViewById(R.id.settings_biotitle);
			txt.setText(getString(R.string.face_voice_enable));
			
			showErrorDialog(32, 0, this);
			return;
		}

		pendingFlow = 1;

		enrollStep = 0;

		showCustomDialog(getString(R.string.enroll_label), getString(R.string.start_enroll_msg), getString(R.string.button_ok)
				, new OnClickListener(){
			@Override
			public void onClick(View view) {
				dismissCustomDialog();
				
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
					int hasPermission = ContextCompat.checkSelfPermission(SettingsActivity.this,
							Manifest.permission.CAMERA);

					if(hasPermission != PackageManager.PERMISSION_GRANTED){
						ActivityCompat.requestPermissions(SettingsActivity.this, 
								new String[]{Manifest.permission.CAMERA}, 9001);
					}else{
						hasPermission = ContextCompat.checkSelfPermission(SettingsActivity.this,
								Manifest.permission.RECORD_AUDIO);

						if(hasPermission != PackageManager.PERMISSION_GRANTED){
							ActivityCompat.requestPermissions(SettingsActivity.this, 
									new String[]{Manifest.permission.RECORD_AUDIO}, 9002);
						}else{
							Intent enrolActivity = new Intent(SettingsActivity.this, EzEnrollActivity.class);
							enrolActivity.putExtra("user_id", AppPreferences.getInstance(SettingsActivity.this).getUserBioId());
							enrolActivity.putExtra("enrollment_type", 8961);
							startActivityForResult(enrolActivity, 10001);
						}
					}					
				}else{					
					Intent enrolActivity = new Intent(SettingsActivity.this, EzEnrollActivity.class);
					enrolActivity.putExtra("user_id", AppPreferences.getInstance(SettingsActivity.this).getUserBioId());
					enrolActivity.putExtra("enrollment_type", 8961);
					startActivityForResult(enrolActivity, 10001);
				}
				
				
			}
		}, getString(R.string.button_cancel), new OnClickListener(){

			@Override
			public void onClick(View view) {
				dismissCustomDialog();
				bioToggle.setChecked(false);
			}
		});
		
		
	}
	
	/**
	 * 9001 is camera, 9002 microphone and 9005 fingerprint. A camera grant leads to the microphone
	 * check before continuing, so face flows from here hold both permissions. enrollStep chooses
	 * what follows. A denial resets the face-voice toggle to its earlier state: off for enrollment
	 * (step 0), and on for authentication or deletion (steps 1 and 2), which start with it on.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		
		switch(requestCode){
		case 9001:
			
			// An empty grantResults array means the request was interrupted, and it is handled
			// like a denial.
			if(grantResults.length > 0){
				if(grantResults[0] == PackageManager.PERMISSION_GRANTED){
					
					int hasPermission = ContextCompat.checkSelfPermission(SettingsActivity.this,
							Manifest.permission.RECORD_AUDIO);

					if(hasPermission != PackageManager.PERMISSION_GRANTED){
						ActivityCompat.requestPermissions(SettingsActivity.this, 
								new String[]{Manifest.permission.RECORD_AUDIO}, 9002);
					}else{
						
						if(enrollStep == 0){
							Intent enrolActivity = new Intent(SettingsActivity.this, EzEnrollActivity.class);
							enrolActivity.putExtra("user_id", AppPreferences.getInstance(SettingsActivity.this).getUserBioId());
							enrolActivity.putExtra("enrollment_type", 8961);
							startActivityForResult(enrolActivity, 10001);
							overridePendingTransition(R.anim.right_in, R.anim.left_out);
							
						}else if(enrollStep == 1){							
							startFaceAuth();							
						}else if(enrollStep == 2){							
							
							confirmDeleteBioProfile();
						}
					}
					
				}else{
					if(enrollStep == 0){
						bioToggle.setChecked(false);
					}else{
						bioToggle.setChecked(true);
					}
				}
			}else{
				if(enrollStep == 0){
					bioToggle.setChecked(false);
				}else{
					bioToggle.setChecked(true);
				}
			}
			
			break;
			
		case 9002:
			
			if(grantResults.length > 0){
				if(grantResults[0] == PackageManager.PERMISSION_GRANTED){
					
					if(enrollStep == 0){
						Intent enrolActivity = new Intent(SettingsActivity.this, EzEnrollActivity.class);
						enrolActivity.putExtra("user_id", AppPreferences.getInstance(SettingsActivity.this).getUserBioId());
						enrolActivity.putExtra("enrollment_type", 8961);
						startActivityForResult(enrolActivity, 10001);
						overridePendingTransition(R.anim.right_in, R.anim.left_out);

					}else if(enrollStep == 1){
						startFaceAuth();
					}else if(enrollStep == 2){
						confirmDeleteBioProfile();
					}
					
				}else{
					if(enrollStep == 0){
						bioToggle.setChecked(false);
					}else{
						bioToggle.setChecked(true);
					}
				}
			}else{
				if(enrollStep == 0){
					bioToggle.setChecked(false);
				}else{
					bioToggle.setChecked(true);
				}
			}
			
			break;
			
		// A grant repeats the registration check from the fingerprint click listener; a denial or
		// an interrupted request forces fingerprint off.
		case 9005:
			if(grantResults.length > 0){
				if(grantResults[0] == PackageManager.PERMISSION_GRANTED){
					if(fingerprintRegistered){
						fingerToggle.setChecked(true);
						AppPreferences.getInstance(SettingsActivity.this).setFingerScannerEnabled(true);
					}else{
						fingerToggle.setChecked(false);
						AppPreferences.getInstance(SettingsActivity.this).setFingerScannerEnabled(false);
						
						showDialog(24, SettingsActivity.this);
					}
				}else{
					fingerToggle.setChecked(false);
					AppPreferences.getInstance(SettingsActivity.this).setFingerScannerEnabled(false);
				}
			}else{
				fingerToggle.setChecked(false);
				AppPreferences.getInstance(SettingsActivity.this).setFingerScannerEnabled(false);
			}
			break;
		}
	}

	/**
	 * Results are routed by request code: 10001 enrollment, 10003 face authentication for a
	 * toggle, 10005 face authentication before deleting the profile, 8004 PIN verification and
	 * 8001 PIN setup.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == 10001){
			
			switch(resultCode){
			// For -999 the method saved in savedToggleOp is restored, face-voice is switched off
			// and the "forcedEnrollForAuth" flag is removed from "appSettings".
			case -999:{

				if(savedToggleOp == 0){
					disablePinSecurity();
				}else if(savedToggleOp == 2){
					fingerToggle.setChecked(true);
					AppPreferences.getInstance(this).setFingerScannerEnabled(true);
				}

				savedToggleOp = -1;

				AppPreferences.getInstance(this).setBioAuthEnabled(false);
				bioToggle.setChecked(false);

				SharedPreferences preferences = getSharedPreferences("appSettings", MODE_PRIVATE);
				preferences.edit().remove("forcedEnrollForAuth").apply();

				TextView txt = (TextView) findViewById(R.id.settings_biotitle);
				txt.setText(getString(R.string.face_voice_enable));

				break;
			}
			// RESULT_OK (-1) and RESULT_CANCELED (0) are handled alike. The outcome comes from the
			// "enrollmentStatus" preferences, not from the intent: arg0 is the status, with 0
			// meaning success, and arg1 is a message. The preferences are cleared right after
			// reading so an old status cannot leak into the next enrollment.
			case -1:
			case 0:{
				
				SharedPreferences enrollmentStatusPreferences = getSharedPreferences("enrollmentStatus", MODE_PRIVATE);				
				int enrollStatus = enrollmentStatusPreferences.getInt("arg0", -1);
				String enrollMessage = enrollmentStatusPreferences.getString("arg1", null);				
				enrollmentStatusPreferences.edit().clear().apply();
				
				if(enrollStatus == 0){
					
					EzTokenApplication.logDebug(">> enrollment success...");
					// The progress dialog opened here is dismissed in onBioHashSent once
					// sendBiometricData reports back.
					showProgressDialog(getString(R.string.pls_wait), getString(R.string.setting_up_enrollment));
					try{
						// The hash is trimmed before storing, and a null hash is stored as null.
						// If getBiometricHash throws, the catch below restores the earlier toggle
						// instead.
						String bioHash = EzBioSDK.getBiometricHash(AppPreferences.getInstance(this).getUserBioId(), 8961);
						
						EzTokenApplication.logDebug(">> enrollment bioHash "+(bioHash != null ? "received" : "null"));
						if(bioHash != null){
							bioHash = bioHash.trim();
						}

						AppPreferences.getInstance(this).setUserBioHash(bioHash);
						AppPreferences.getInstance(SettingsActivity.this).setBioAuthEnabled(true);
						sendBiometricData(true, gateway, enrollRequested, new ResultCallback() {

							@Override
							public void onResult(int code) {
								SettingsActivity.this.onBioHashSent(code);
							}
						});
					}catch(Exception error){

						// Re-checks the toggle of the method saved before enrollment, then turns
						// face-voice off and shows a toast.
						if(savedToggleOp == 0){
							secureToggle.setChecked(true);
						}else if(savedToggleOp == 2){
							fingerToggle.setChecked(true);
						}

						Log.d("EzToken", ">>exception from enrollment.. "+error.getMessage());
						error.printStackTrace();
						AppPreferences.getInstance(SettingsActivity.this).setBioAuthEnabled(false);
						bioToggle.setChecked(false);
						Toast.makeText(SettingsActivity.this, "Failed to add your profile.", Toast.LENGTH_LONG).show();
						TextView txt = (TextView) findViewById(R.id.settings_biotitle);
						txt.setText(getString(R.string.face_voice_enable));
					}
				}else{
					// On failure, a screen reached just after activation shows the
					// required-enrollment dialog again, and its Continue re-enters
					// startEnrollment. The earlier method is restored either way.
					EzTokenApplication.logDebug(">> enrolment failed, justFinishedActivation ? "+justFinishedActivation);
					
					if(justFinishedActivation){
						showCustomDialog(getString(R.string.face_voice_required_title), getString(R.string.face_voice_required_msg), 
								getString(R.string.btn_continue), new OnClickListener(){

							@Override
							public void onClick(View view) {
								dismissCustomDialog();
								savedToggleOp = -1;
								enrollRequested = false;
								startEnrollment();
							}}, null, null);

					}

					if(savedToggleOp == 0){
						disablePinSecurity();
					}else if(savedToggleOp == 2){
						fingerToggle.setChecked(true);
						AppPreferences.getInstance(this).setFingerScannerEnabled(true);
					}

					savedToggleOp = -1;


					Log.d("EzToken", ">> enrollment cancelled ");
					AppPreferences.getInstance(this).setBioAuthEnabled(false);
					bioToggle.setChecked(false);
					Toast.makeText(SettingsActivity.this, "Failed to add your profile. "+enrollMessage, Toast.LENGTH_LONG).show();

					SharedPreferences settingsPreferences = getSharedPreferences("appSettings", MODE_PRIVATE);
					settingsPreferences.edit().remove("forcedEnrollForAuth").apply();
					
					TextView txt = (TextView) findViewById(R.id.settings_biotitle);
					txt.setText(getString(R.string.face_voice_enable));
				}
				break;
			}
			}
			
			// pendingFlow is reset after any enrollment result, including codes not handled by the
			// switch.
			pendingFlow = -1;
			
		}else if(requestCode == 10002){
			
			// For a cancelled result, fingerprint is switched off. Without a profile, enrollment
			// starts; with one, face-voice is turned on in its place.
			switch(resultCode){
			case Activity.RESULT_OK:
				break;
				
			case Activity.RESULT_CANCELED:

				fingerToggle.setChecked(false);

				if(!biometricEnrolled){		
					startEnrollment();
				}else{
					AppPreferences.getInstance(this).setFingerScannerEnabled(false);
					
					AppPreferences.getInstance(SettingsActivity.this).setBioAuthEnabled(true);
					bioToggle.setChecked(true);		 				    
				}
				break;
			}
			
			pendingFlow = -1;
			
		}else if(requestCode == 10003){

			// The face-auth outcome is read from "authStatus" under "authCode", not from
			// resultCode. 0 counts as success; any other value, including the missing-key default
			// -1, fails with a timeout toast. The store is cleared after reading.
			SharedPreferences authStatusPreferences = getSharedPreferences("authStatus", MODE_PRIVATE);

			int code 	= authStatusPreferences.getInt("authCode", -1);

			boolean BIO_AUTH_OP_MODE_RESULT = false;

			switch(code){
			case 0: BIO_AUTH_OP_MODE_RESULT = true;
			break;
			default: BIO_AUTH_OP_MODE_RESULT = false;
			Toast.makeText(this, getString(R.string.timeout_msg), Toast.LENGTH_SHORT).show();
			}

			EzTokenApplication.logDebug(">> received authCode "+code+", BIO_AUTH_OP_MODE_RESULT="+BIO_AUTH_OP_MODE_RESULT);

			authStatusPreferences.edit().clear().apply();


			boolean success = BIO_AUTH_OP_MODE_RESULT;
			if(success){

				// pendingOp tells what the authentication was proving. 0 turns the PIN on, reusing
				// a stored PIN or opening SetPinActivity; 2 turns fingerprint on. Any other value,
				// as from the face-voice toggle being switched off, falls through to turning
				// face-voice off. Every branch leaves face-voice off.
				if(pendingOp == 0){

					if(AppPreferences.getInstance(SettingsActivity.this).isPinEnabled()){
						secureToggle.setChecked(true);
						AppPreferences.getInstance(SettingsActivity.this).setPinEnabled(true);
						bioToggle.setChecked(false);
						AppPreferences.getInstance(SettingsActivity.this).setBioAuthEnabled(false);
						TextView txt = (TextView) findViewById(R.id.settings_biotitle);
						txt.setText(getString(R.string.face_voice_enable));

						findViewById(R.id.settings_changepin).setEnabled(true);
						findViewById(R.id.settings_changepin).setClickable(true);
						findViewById(R.id.changePinLayer).setVisibility(View.GONE);
						txt 	= (TextView) findViewById(R.id.settings_securetitle);
						txt.setText(getString(R.string.settings_disable_pin));
						findViewById(R.id.changePinLayer).setVisibility(View.GONE);
					}else{

						if(AppPreferences.getInstance(SettingsActivity.this).isPinSet()){
							disablePinSecurity();
						}else{
							pinToggleOp = true;
							Intent pinIntent = new Intent(SettingsActivity.this, SetPinActivity.class);
							startActivityForResult(pinIntent, 8001);
							overridePendingTransition(R.anim.right_in, R.anim.left_out);
						}
					}
				}else if(pendingOp == 2){

					fingerToggle.setChecked(true);
					AppPreferences.getInstance(SettingsActivity.this).setFingerScannerEnabled(true);
					bioToggle.setChecked(false);
					AppPreferences.getInstance(SettingsActivity.this).setBioAuthEnabled(false);
					TextView txt = (TextView) findViewById(R.id.settings_biotitle);
					txt.setText(getString(R.string.face_voice_enable));
				}else{

					EzTokenApplication.logDebug(">> no security setting enabled, switching off face-voice");
					bioToggle.setChecked(false);
					AppPreferences.getInstance(SettingsActivity.this).setBioAuthEnabled(false);
					TextView txt = (TextView) findViewById(R.id.settings_biotitle);
					txt.setText(getString(R.string.face_voice_enable));
				}

			}else{
				if(pendingOp == 2){
					fingerToggle.setChecked(false);
					AppPreferences.getInstance(SettingsActivity.this).setFingerScannerEnabled(false);
				}else if(pendingOp == 0){
					secureToggle.setChecked(false);
					AppPreferences.getInstance(SettingsActivity.this).setPinEnabled(false);
				}

				bioToggle.setChecked(true);
				AppPreferences.getInstance(SettingsActivity.this).setBioAuthEnabled(true);
				TextView txt = (TextView) findViewById(R.id.settings_biotitle);
				txt.setText(getString(R.string.face_voice_disable));
			}

			// Both are cleared so the next toggle flow starts with no leftover operation.
			pendingFlow = -1;				        	

			pendingOp = -1;

		}else if(requestCode == 10004){
			// RESULT_OK turns face-voice on; any other result shows the timeout toast.
			switch(resultCode){
			case Activity.RESULT_OK:
				bioToggle.setChecked(true);
				AppPreferences.getInstance(SettingsActivity.this).setBioAuthEnabled(true);
				break;
			default:
				Toast.makeText(this, getString(R.string.timeout_msg), Toast.LENGTH_SHORT).show();
				break;
			}

			pendingFlow = -1;

		}else if(requestCode == 10005){
			
			SharedPreferences authStatusPreferences = getSharedPreferences("authStatus", MODE_PRIVATE);
			int code = authStatusPreferences.getInt("authCode", -1);
			
			if(code == 0){
				deleteEnrollment();
			}else{
				Toast.makeText(this, getString(R.string.timeout_msg), Toast.LENGTH_SHORT).show();

				findViewById(R.id.deletelayout).setEnabled(true);
				findViewById(R.id.deletelayout).setClickable(true);
				TextView txt = (TextView) findViewById(R.id.settings_biotitle);
				txt.setText(getString(R.string.face_voice_disable));
				findViewById(R.id.delBioLayer).setVisibility(View.GONE);
			}
			
			authStatusPreferences.edit().clear().apply();

			pendingFlow = -1;		

		}else if(requestCode == 8004){

			switch(resultCode){
			case -999:{
				Intent mainIntent = new Intent(this, HomeActivity.class);
				mainIntent.putExtra("showSplash", false);
				startActivity(mainIntent);
				finish();
				break;
			}
			case -1:{
				
				String token = data.getStringExtra("extra");
				
				if(token != null && token.length() > 0){

					if(pendingOp == 1){

						if(!biometricEnrolled){
							startEnrollment();
						}else{
							bioToggle.setChecked(true);
							AppPreferences.getInstance(SettingsActivity.this).setBioAuthEnabled(true);
							TextView txt = (TextView) findViewById(R.id.settings_biotitle);
							txt.setText(getString(R.string.face_voice_disable));
						}

					}else if(pendingOp == 2){
						fingerToggle.setChecked(true);
						AppPreferences.getInstance(SettingsActivity.this).setFingerScannerEnabled(true);
					}										
					secureToggle.setChecked(false);
					AppPreferences.getInstance(SettingsActivity.this).setPinEnabled(false);
					findViewById(R.id.settings_changepin).setEnabled(false);
					findViewById(R.id.settings_changepin).setClickable(false);
					findViewById(R.id.changePinLayer).setVisibility(View.VISIBLE);
					TextView txt = (TextView) findViewById(R.id.settings_securetitle);
					txt.setText(getString(R.string.settings_enable_pin));	 

				}else{
					if(pendingOp == 1){
						bioToggle.setChecked(false);
						AppPreferences.getInstance(SettingsActivity.this).setBioAuthEnabled(false);
					}else if(pendingOp == 2){
						fingerToggle.setChecked(false);
						AppPreferences.getInstance(SettingsActivity.this).setFingerScannerEnabled(false);
					}
					secureToggle.setChecked(true);
					AppPreferences.getInstance(SettingsActivity.this).setPinEnabled(true);
				}

				break;
			}
			// A cancelled PIN check reverts the same way as a failed one.
			case 0:
				if(pendingOp == 1){
					bioToggle.setChecked(false);
					AppPreferences.getInstance(SettingsActivity.this).setBioAuthEnabled(false);
				}else if(pendingOp == 2){
					fingerToggle.setChecked(false);
					AppPreferences.getInstance(SettingsActivity.this).setFingerScannerEnabled(false);
				}
				secureToggle.setChecked(true);
				AppPreferences.getInstance(SettingsActivity.this).setPinEnabled(true);

				break;
			}

		}else if(requestCode == 8001){
			// pinToggleOp false means SetPinActivity was opened by handleIntent for activation, so
			// the flow continues home with the saved activation data. True means a toggle opened
			// it: the new PIN is marked set and enabled, and the other methods are turned off.
			// Cancelling leaves the PIN off.
			if(resultCode == Activity.RESULT_OK){
				EzTokenApplication.logDebug(">> onActivityResult, isPINToggleOp ? "+pinToggleOp);

				if(!pinToggleOp){
					proceedToHome();
				}else{
					secureToggle.setChecked(true);
					AppPreferences.getInstance(this).setPinEnabled(true);
					AppPreferences.getInstance(this).setPinSet(true);
					fingerToggle.setChecked(false);
					AppPreferences.getInstance(SettingsActivity.this).setFingerScannerEnabled(false);
					bioToggle.setChecked(false);
					AppPreferences.getInstance(SettingsActivity.this).setBioAuthEnabled(false);
					TextView txt = (TextView) findViewById(R.id.settings_biotitle);
					txt.setText(getString(R.string.face_voice_enable));

					findViewById(R.id.settings_changepin).setEnabled(true);
					findViewById(R.id.settings_changepin).setClickable(true);
					findViewById(R.id.changePinLayer).setVisibility(View.GONE);
					txt = (TextView) findViewById(R.id.settings_securetitle);
					txt.setText(getString(R.string.settings_disable_pin));
				}
			}else if(resultCode == Activity.RESULT_CANCELED){
				secureToggle.setChecked(false);
				AppPreferences.getInstance(this).setPinEnabled(false);
			}
		}
	}

	@Override
	public void onBackPressed() {
		this.finish();
		this.overridePendingTransition(R.anim.left_in, R.anim.right_out);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// In DeX the screen has no layout, only the DeX dialog.
		if(hasFocus && !isDexEnabled()){
			
			//apply custom type face for font consistency...
			View rootView = (View) this.findViewById(android.R.id.content);
			this.applyTypeface(rootView);
			
			biometricEnrolled = isUserEnrolled();
			Log.d("EzToken", ">>window has focus "+biometricEnrolled);
			// The delete row is usable only while a profile exists; otherwise delBioLayer covers
			// it.
			findViewById(R.id.deletelayout).setEnabled(biometricEnrolled);
			findViewById(R.id.deletelayout).setClickable(biometricEnrolled);
			findViewById(R.id.settings_del_biotitle).setEnabled(biometricEnrolled);
			findViewById(R.id.delBioLayer).setVisibility(biometricEnrolled ? View.GONE : View.VISIBLE);
			TextView txt = (TextView) findViewById(R.id.settings_del_biotitle);
			txt.setTypeface(typeface);
			txt.setEnabled(biometricEnrolled);
			txt.setClickable(biometricEnrolled);

			boolean bioEnabled = AppPreferences.getInstance(this).isBioAuthEnabled();
			txt = (TextView) findViewById(R.id.settings_biotitle);
			txt.setText(getString(bioEnabled ? R.string.face_voice_disable : R.string.face_voice_enable));

			txt = (TextView) findViewById(R.id.settings_gatewaysubtitle);
			txt.setText(AppPreferences.getInstance(this).getGatewayURL());

			// With fingerprint enabled in preferences, the toggle shows on only if the device
			// supports and has registered fingerprints, or if both actionBar flags are true.
			// Otherwise the row is hidden but the preference is left as it is, unlike in
			// setupViews.
			if(AppPreferences.getInstance(this).isFingerScannerEnabled()){
				if(fingerprintSupported && fingerprintRegistered){
					fingerToggle.setChecked(true);
					findViewById(R.id.fingerauthlayout).setVisibility(View.VISIBLE);
				}else{
					if(actionBarHomeEnabled && actionBarLogoEnabled){
						fingerToggle.setChecked(true);
						findViewById(R.id.fingerauthlayout).setVisibility(View.VISIBLE);
					}else{
						findViewById(R.id.fingerauthlayout).setVisibility(View.GONE);
						findViewById(R.id.settings_fingertitlelayout).setVisibility(View.GONE);
					}
				}
			}else{
				fingerToggle.setChecked(false);


				if(fingerprintSupported){
					if(!fingerprintRegistered){
						findViewById(R.id.fingerauthlayout).setVisibility(View.GONE);
						findViewById(R.id.settings_fingertitlelayout).setVisibility(View.GONE);
					}else{
						findViewById(R.id.fingerauthlayout).setVisibility(View.VISIBLE);
					}
				}else
					if(actionBarHomeEnabled){
						if(!actionBarLogoEnabled){
							findViewById(R.id.fingerauthlayout).setVisibility(View.GONE);
							findViewById(R.id.settings_fingertitlelayout).setVisibility(View.GONE);
						}else{
							findViewById(R.id.fingerauthlayout).setVisibility(View.VISIBLE);
						}
					}
			}

			// Refreshed here so the token label is updated on every focus gain, not only on
			// creation.
			updateGcmTokenLabel();
		}
	}

	/**
	 * PinActivity is opened with "isFromSettings" under request 8004; the result handler uses
	 * pendingOp to decide what the verified PIN allows.
	 */
	private void openPinVerification() {
		Intent pinIntent = new Intent(SettingsActivity.this, PinActivity.class);
		pinIntent.putExtra("isFromSettings", true);

		startActivityForResult(pinIntent, 8004);
		overridePendingTransition(R.anim.right_in, R.anim.left_out);

	}

	/**
	 * fingerprintFlow 3 lets the callback act on pendingOp. If the device reports no support or no
	 * registered fingerprint, the requested PIN or face-voice change is rolled back, fingerprint
	 * is set on and pendingOp cleared, and the scan is then started anyway. Any exception,
	 * including one from the SDK checks, shows the scan error dialog.
	 */
	private void startFingerprintAuth() {

		fingerprintFlow = 3;

		try {

			if(!EzTokenSDK.isFingerprintSupported(this) || !EzTokenSDK.isFingerprintRegistered(this)){
				
				EzTokenApplication.logDebug(">> "+EzTokenSDK.isFingerprintSupported(this)+", "+EzTokenSDK.isFingerprintRegistered(this));
				
				if(pendingOp == 0){
					secureToggle.setChecked(false);
					AppPreferences.getInstance(this).setPinEnabled(false);
				}else if(pendingOp == 1){
					bioToggle.setChecked(false);
					AppPreferences.getInstance(this).setBioAuthEnabled(false);
				}

				fingerToggle.setChecked(true);
				AppPreferences.getInstance(this).setFingerScannerEnabled(true);

				pendingOp = -1;
			}

			createFingerprintCallback();
			authenticateFingerprint(fingerprintCallback);

		} catch (Exception e) {
			showCustomDialog(getString(R.string.error_title), getString(R.string.error_finger_scan), getString(R.string.button_ok), new OnClickListener(){
				@Override
				public void onClick(View view) {
					dismissCustomDialog();	
				}
			}, null, null);
		}
	}

	/**
	 * Turns liveness on in EzBioSDK and starts EzAuthenticationActivity for the stored user under
	 * 10003. Its outcome comes back through the "authStatus" preferences.
	 */
	private void startFaceAuth(){

		pendingFlow = 3;
		Intent bioAuthIntent = new Intent(SettingsActivity.this, EzAuthenticationActivity.class);
		EzBioSDK.setUseLiveness(true);
		bioAuthIntent.putExtra("user_id", AppPreferences.getInstance(SettingsActivity.this).getUserBioId());
		bioAuthIntent.putExtra("auth_mode", 12289);
		startActivityForResult(bioAuthIntent, 10003);
		overridePendingTransition(R.anim.right_in, R.anim.left_out);		
	}	


	public void setGatewayURL(View view){
	}

	/**
	 * Deletion needs network access. On API 23 and up the camera permission is checked first
	 * through requestCameraAuth(true), which sets enrollStep 2 so a later grant continues to the
	 * confirmation prompt.
	 */
	public void deleteBioProfile(View view){
		if(!isNetworkConnected()){
			showCustomDialog(getString(R.string.error_title), getString(R.string.alert_internet_connection_error_msg), getString(R.string.button_ok), new OnClickListener(){

				@Override
				public void onClick(View view) {
					dismissCustomDialog();
				}
			}, null, null);
			return;
		}

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			requestCameraAuth(true);
		}else
			confirmDeleteBioProfile();
	}

	/**
	 * Yes disables the delete row, shows the overlay and sets the label to "enable" before face
	 * authentication runs under 10005. The row stays disabled until that result fails or the next
	 * focus refresh.
	 */
	protected void confirmDeleteBioProfile(){

		showCustomDialog(getString(R.string.user_delete_title), getString(R.string.user_delete_prompt), getString(android.R.string.yes), 
				new OnClickListener(){

			@Override
			public void onClick(View view) {

				dismissCustomDialog();

				findViewById(R.id.deletelayout).setEnabled(false);
				findViewById(R.id.deletelayout).setClickable(false);
				TextView txt = (TextView) findViewById(R.id.settings_biotitle);
				txt.setText(getString(R.string.face_voice_enable));
				findViewById(R.id.delBioLayer).setVisibility(View.VISIBLE);

				pendingFlow = 4;
				Intent bioAuthIntent = new Intent(SettingsActivity.this, EzAuthenticationActivity.class);
				EzBioSDK.setUseLiveness(true);
				bioAuthIntent.putExtra("user_id", AppPreferences.getInstance(SettingsActivity.this).getUserBioId());
				bioAuthIntent.putExtra("auth_mode", 12289);
				startActivityForResult(bioAuthIntent, 10005);	
				overridePendingTransition(R.anim.right_in, R.anim.left_out);
			}
		}, getString(android.R.string.no), new OnClickListener(){

			@Override
			public void onClick(View view) {
				dismissCustomDialog();
			}
		});

	}

	/**
	 * deleteMode 2 makes onDeleteUserResult delete the local SDK profile once sendBiometricData,
	 * called with false and no gateway, reports a non-negative code. The progress dialog is
	 * dismissed in that handler.
	 */
	protected void deleteEnrollment(){

		Log.d("EzToken", "=========== deleting enrollment =============");
		deleteMode = 2;
		showProgressDialog(getString(R.string.pls_wait), getString(R.string.deleting_enrollment));
		sendBiometricData(false, null, false, new ResultCallback() {

			@Override
			public void onResult(int code) {
				onDeleteUserResult(code, -1);
			}
		});
	}

	/**
	 * A negative code shows error dialog 31 and leaves deleteMode unchanged. For deleteMode 1,
	 * securitySetting picks the method that replaces face-voice: 0 PIN, 2 fingerprint, anything
	 * else just face-voice off. For deleteMode 2, the profile is deleted through EzBioSDK.
	 * deleteEnrollment passes -1 as securitySetting.
	 */
	public void onDeleteUserResult(int code, int securitySetting){

		dismissProgressDialog();
		EzTokenApplication.logDebug("============ postDeleteUserReq enters code = ["+code+"] =========");

		if(code >= 0){
			if(deleteMode == 1){

				deleteMode = -1;
				
				if(securitySetting == 0){
					
					if(AppPreferences.getInstance(SettingsActivity.this).isPinEnabled()){
						secureToggle.setChecked(true);
						AppPreferences.getInstance(SettingsActivity.this).setPinEnabled(true);
						bioToggle.setChecked(false);
						AppPreferences.getInstance(SettingsActivity.this).setBioAuthEnabled(false);
						TextView txt = (TextView) findViewById(R.id.settings_biotitle);
						txt.setText(getString(R.string.face_voice_enable));
					}else{
						pinToggleOp = true;
						Intent pinIntent = new Intent(SettingsActivity.this, SetPinActivity.class);
						startActivityForResult(pinIntent, 8001);
						overridePendingTransition(R.anim.right_in, R.anim.left_out);
					}
					
				}else if(securitySetting == 2){
					fingerToggle.setChecked(true);
					AppPreferences.getInstance(SettingsActivity.this).setFingerScannerEnabled(true);
					bioToggle.setChecked(false);
					AppPreferences.getInstance(SettingsActivity.this).setBioAuthEnabled(false);
					TextView txt = (TextView) findViewById(R.id.settings_biotitle);
					txt.setText(getString(R.string.face_voice_enable));
				}else{
					bioToggle.setChecked(false);
					AppPreferences.getInstance(SettingsActivity.this).setBioAuthEnabled(false);
					TextView txt = (TextView) findViewById(R.id.settings_biotitle);
					txt.setText(getString(R.string.face_voice_enable));
				}
			}else if(deleteMode == 2){

				EzTokenApplication.logDebug("=========== postDeleteUserReq delete mode =============");

				try {
					EzBioSDK.deleteUser(AppPreferences.getInstance(this).getUserBioId(), 8961,
							new EzBioSDK.DeleteUICallback(){

						@Override
						public void updateUI(Exception error) {

							EzTokenApplication.logDebug("delete delegate firing... error==null? "+(error==null));
							// On successful deletion the stored hash, biometricEnrolled and
							// face-voice are cleared, and "biometricHashSent" is set to false so
							// the app no longer treats the hash as sent.
							if(error == null){

								biometricEnrolled = false;
								AppPreferences.getInstance(SettingsActivity.this).setUserBioHash(null);
								bioToggle.setChecked(false);
								AppPreferences.getInstance(SettingsActivity.this).setBioAuthEnabled(false);
								findViewById(R.id.deletelayout).setEnabled(false);
								findViewById(R.id.deletelayout).setClickable(false);
								TextView txt = (TextView) findViewById(R.id.settings_biotitle);
								txt.setText(getString(R.string.face_voice_enable));
								findViewById(R.id.delBioLayer).setVisibility(View.VISIBLE);

								SettingsActivity.this.getSharedPreferences("appSettings", MODE_PRIVATE).edit().putBoolean("biometricHashSent", false).apply();

							}else{
								Toast.makeText(SettingsActivity.this, "Unable to delete user, "+error.getMessage(), Toast.LENGTH_LONG).show();
							}
						}

					});
				} catch (Exception e) {
					Toast.makeText(SettingsActivity.this, "Unable to delete user, "+e.getMessage(), Toast.LENGTH_LONG).show();
					e.printStackTrace();
				}

				// deleteMode is reset right after deleteUser is called, without waiting for its
				// callback.
				deleteMode = -1;
			}else{
				deleteMode = -1;
			}
		}else{
			showErrorDialog(31, 0, SettingsActivity.this);
		}
	}

	/**
	 * Receives the code from sendBiometricData after enrollment. With "forcedEnrollForAuth" set
	 * and code 0, face-voice is enabled and the flag removed. Otherwise code 0 makes face-voice
	 * the only method, with PIN and fingerprint off. Code 2 leaves face-voice off and goes home.
	 * Any other code restores the earlier method and deletes the just-enrolled local profile.
	 * Every branch dismisses the progress dialog opened in the enrollment result.
	 */
	public void onBioHashSent(int code){

		EzTokenApplication.logDebug(">> postSendBioHashReq enters with code "+code);
		SharedPreferences sharedPreferences = getSharedPreferences("appSettings", MODE_PRIVATE);

		boolean forcedEnrolment = sharedPreferences.getBoolean("forcedEnrollForAuth", false);
		AppPreferences authPrefs = AppPreferences.getInstance(this);

		if(forcedEnrolment && code == 0){
			authPrefs.setBioAuthEnabled(true);
			bioToggle.setChecked(true);
			TextView txt = (TextView) findViewById(R.id.settings_biotitle);
			txt.setText(getString(R.string.face_voice_disable));

			sharedPreferences.edit().putBoolean("biometricHashSent", true).apply();
			sharedPreferences.edit().remove("forcedEnrollForAuth").apply();

			dismissProgressDialog();
		}else{

			if(code == 0){

				authPrefs.setPinEnabled(false);
				authPrefs.setFingerScannerEnabled(false);

				authPrefs.setBioAuthEnabled(true);
				bioToggle.setChecked(true);
				fingerToggle.setChecked(false);
				secureToggle.setChecked(false);

				sharedPreferences.edit().putBoolean("biometricHashSent", true).apply();

				Toast.makeText(SettingsActivity.this, getString(R.string.enroll_complete), Toast.LENGTH_LONG).show();
				TextView txt = (TextView) findViewById(R.id.settings_biotitle);
				txt.setText(getString(R.string.face_voice_disable));

				dismissProgressDialog();
			}else if(code == 2){

				bioToggle.setChecked(false);
				authPrefs.setBioAuthEnabled(false);
				findViewById(R.id.deletelayout).setEnabled(true);
				findViewById(R.id.deletelayout).setClickable(true);
				TextView txt = (TextView) findViewById(R.id.settings_biotitle);
				txt.setText(getString(R.string.face_voice_enable));
				findViewById(R.id.delBioLayer).setVisibility(View.VISIBLE);

				// proceedToHome finishes the screen, but the rest of this call still runs, so the
				// progress dialog is dismissed afterwards.
				proceedToHome();

				dismissProgressDialog();
			}else{
				authPrefs.setBioAuthEnabled(false);
				bioToggle.setChecked(false);
				Toast.makeText(SettingsActivity.this, "Failed to add your profile.", Toast.LENGTH_LONG).show();
				showErrorDialog(30, 0, SettingsActivity.this);

				// Same restore rule as the failed-enrollment path: savedToggleOp 0 turns the PIN
				// back on, and 2 turns fingerprint back on.
				if(savedToggleOp == 0){
					disablePinSecurity();
				}else if(savedToggleOp == 2){
					fingerToggle.setChecked(true);
					AppPreferences.getInstance(this).setFingerScannerEnabled(true);
				}

				savedToggleOp = -1;

				try {
					EzBioSDK.deleteUser(AppPreferences.getInstance(this).getUserBioId(), 8961,
							new EzBioSDK.DeleteUICallback(){

						@Override
						public void updateUI(Exception error) {

							if(error == null){
								bioToggle.setChecked(false);
								authPrefs.setBioAuthEnabled(false);
								authPrefs.setUserBioHash(null);
								findViewById(R.id.deletelayout).setEnabled(false);
								findViewById(R.id.deletelayout).setClickable(false);
								TextView txt = (TextView) findViewById(R.id.settings_biotitle);
								txt.setText(getString(R.string.face_voice_enable));
								findViewById(R.id.delBioLayer).setVisibility(View.VISIBLE);

								SettingsActivity.this.getSharedPreferences("appSettings", MODE_PRIVATE).edit().putBoolean("biometricHashSent", false).apply();
							}							

						}

					});
				} catch (Exception e) {
					e.printStackTrace();
				}
				dismissProgressDialog();
			}
		}
	}

	/**
	 * Only CAMERA is checked here. If it is missing, the 9001 grant handler then checks
	 * RECORD_AUDIO before continuing. If it is already held, the flow continues directly without
	 * checking the microphone.
	 */
	protected void requestCameraAuth(boolean deleting){

		enrollStep = deleting ? 2 : 1;

		int hasPermission = ContextCompat.checkSelfPermission(SettingsActivity.this,
				Manifest.permission.CAMERA);

		if(hasPermission != PackageManager.PERMISSION_GRANTED){
			ActivityCompat.requestPermissions(SettingsActivity.this, 
					new String[]{Manifest.permission.CAMERA}, 9001);
		}else{
			
			if(deleting)
				confirmDeleteBioProfile();
			else
				startFaceAuth();			
		}
	}

	/**
	 * Code 0 with fingerprintFlow 3 turns fingerprint off, since the scan proved it and it is
	 * being replaced or switched off. pendingOp 0 then turns the PIN on, reusing a stored PIN or
	 * opening SetPinActivity, and 1 turns face-voice on, enrolling first if there is no profile.
	 * Codes -1 and 3 revert the requested toggle, keep fingerprint on and clear pendingOp. Other
	 * codes are ignored.
	 */
	private void createFingerprintCallback() {
		
		fingerprintCallback = new EzTokenSDK.AbsFingerprint(this) {
			
			@Override
			public void fingerprintAuthenticated(int code, String message) {
				switch(code){
				case 0:
					if(fingerprintFlow == 3){
						
						fingerToggle.setChecked(false);
						AppPreferences.getInstance(SettingsActivity.this).setFingerScannerEnabled(false);

						fingerprintSucceeded = true;

						if(pendingOp == 0){

							if(!AppPreferences.getInstance(SettingsActivity.this).isPinEnabled()){

								if(AppPreferences.getInstance(SettingsActivity.this).isPinSet()){
									disablePinSecurity();
								}else{
									pinToggleOp = true;
									Intent pinIntent = new Intent(SettingsActivity.this, SetPinActivity.class);
									startActivityForResult(pinIntent, 8001);
									overridePendingTransition(R.anim.right_in, R.anim.left_out);
								}
							}else{
								secureToggle.setChecked(true);
								AppPreferences.getInstance(SettingsActivity.this).setPinEnabled(true);
							}

						}else if(pendingOp == 1){
							if(!biometricEnrolled){
								startEnrollment();
							}else{
								bioToggle.setChecked(true);
								AppPreferences.getInstance(SettingsActivity.this).setBioAuthEnabled(true);
							}
						}
					}
					break;
					
				case -1: 
				case 3:{
					
					if(fingerprintFlow == 3){
						
						if(pendingOp == 0){
							secureToggle.setChecked(false);
							AppPreferences.getInstance(SettingsActivity.this).setPinEnabled(false);
						}else if(pendingOp == 1){
							bioToggle.setChecked(false);
							AppPreferences.getInstance(SettingsActivity.this).setBioAuthEnabled(false);
						}
					}
					
					fingerToggle.setChecked(true);
					AppPreferences.getInstance(SettingsActivity.this).setFingerScannerEnabled(true);
					
					pendingOp = -1;
					break;
				}
				}
			}
		};
	}

	/**
	 * The sender id comes from resources. The label lookup is null-checked, so a layout without
	 * that view skips the update.
	 */
	private void updateGcmTokenLabel(){

		EzTokenApplication.logDebug(">> calling updateGCMTokenLabel in settings...");
		String senderId = getString(R.string.gcm_project_number);

		TextView gcm_regtoken_label = (TextView) findViewById(R.id.settings_gcmregtoken_txt);
		if(gcm_regtoken_label != null){
			gcm_regtoken_label.setTypeface(typeface);
			updateGcmTokenInfo(senderId, gcm_regtoken_label);
		}
	}
	
	/**
	 * Works only when the PIN is enabled. PinActivity opens with "isPINChange" through
	 * startActivity, not for a result, and this screen finishes, so no result returns here.
	 */
	private void changePin(){
		
		if(AppPreferences.getInstance(this).isPinEnabled()){
		
			Intent pinIntent = new Intent(SettingsActivity.this, PinActivity.class);
			pinIntent.putExtra("isFromSettings", true);
			pinIntent.putExtra("isPINChange", true);
			startActivity(pinIntent);
			this.finish();
			overridePendingTransition(R.anim.right_in, R.anim.left_out);
		}
	}
	
	/**
	 * Rebuilds the home intent from "activationData", where saveActivationData stored the values.
	 * It runs after child activities return, when the launching intent is not at hand. Missing
	 * values default to null or false.
	 */
	private void proceedToHome(){
		
		SharedPreferences preferences = this.getSharedPreferences("activationData", Context.MODE_PRIVATE);
		String gateway = preferences.getString("pushRegistrationGateway", null);
		boolean justFinished = preferences.getBoolean("justFinishedActivation", false);
		String serviceName = preferences.getString("serviceName", null);

		Intent intent = new Intent();
		intent.putExtra("pushRegistrationGateway", gateway);
		intent.putExtra("serviceName", serviceName);
		intent.putExtra("justFinishedActivation", justFinished);
		this.goToHome(intent);
	}
	
}
