/*
 * Shows the stored token accounts in a list and lets the user get a one-time password for an
 * account, remove an account, view its details or scan a QR code for it. onCreate either upgrades
 * old accounts first, once READ_PHONE_STATE is granted, or starts InitTask, whose onPostExecute
 * builds the list through refreshAccounts and setupAccountList. A row's key button runs
 * requestOtp, which picks fingerprint, PinActivity, a camera and microphone authentication screen,
 * or no check at all, and the successful paths end in generateOtp. Results come back through
 * onActivityResult and onRequestPermissionsResult by request code, so the fields scanMode,
 * authMode, selectedTokenKey and the inherited otpButtonPressed flag carry state between these
 * asynchronous steps.
 */
package com.telrinia.android.eztoken.activity;

import android.Manifest;
import android.animation.Animator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telrinia.android.eztoken.EzTokenApplication;
import com.telrinia.android.eztoken.R;
import com.telrinia.android.eztoken.appdata.AccountStore;
import com.telrinia.android.eztoken.barcode.BarcodeCaptureActivity;
import com.telrinia.android.eztoken.sdk.BiometricHelper;
import com.telrinia.android.eztoken.sdk.DeviceSecurityChecker;
import com.telrinia.android.eztoken.sdk.TokenUtil;
import com.telrinia.android.eztoken.session.AppPreferences;
import com.telrinia.android.eztoken.session.TokenStore;
import com.telrinia.ezbio.android.sdk.EzBioSDK;
import com.telrinia.sdk.eztoken.AccountMigrator;
import com.telrinia.sdk.eztoken.EzAccount;
import com.telrinia.sdk.eztoken.EzTokenSDK;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class HomeActivity extends SuperActivity  {

	/**
	 * Last intent handed to the activity; onCreate and onNewIntent read their extras from it.
	 */
	private Intent launchIntent;

	/**
	 * Static, so the value outlives a single activity instance; onCreate overwrites it from the
	 * "editMode" extra (default false), the edit button toggles it, a row removal sets it true,
	 * and an empty list or a finished activation forces it false.
	 */
	private static boolean editMode  = false;

	/**
	 * Set by animateListReflow after a row is removed and consumed once by the next
	 * setupAccountList, which then calls notifyDataSetChanged on the new adapter.
	 */
	private boolean needsRefresh  = false ;
	/**
	 * Row whose delete button was tapped last. The confirmation dialog's OK handler runs after the
	 * click handler has stored the row, and animateRowRemoval and animateListReflow read it then.
	 */
	private View selectedRowView = null;

	/**
	 * Values 1 to 4 choose which auth_mode constant launchAuthentication sends; requestOtp sets it
	 * just before startScan(1, ...).
	 */
	private int authMode;

	
	/**
	 * Account string requestOtp was called for; generateOtp reads it later, after the asynchronous
	 * authentication step has returned.
	 */
	private	String selectedTokenKey;
	private AccountAdapter accountAdapter = null;
	private ListView accountList = null;

	private String userName;
	private String gid;
	private String svcName;

	private int tokenSecurityType;
	private Dialog dialog2;

	/**
	 * -1 until startScan runs. 0 adds an account, 1 leads to authentication before an OTP, 2 scans
	 * for the account chosen in the options sheet; permission callbacks branch on it after the
	 * request returns.
	 */
	private int scanMode = -1;

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// These inherited flags and the title are assigned ahead of super.onCreate, so they
		// already hold these values while SuperActivity.onCreate executes.
		useTitleBar = true;
		editButtonVisible = true;
		menuButtonVisible = true;
		backArrowEnabled = false;
		titleLongClickEnabled = true;

		title = getString(R.string.app_name);

		super.onCreate(savedInstanceState);

		// When isDexEnabled() returns true, only dialog 35 is shown and none of the setup below
		// runs.
		if(isDexEnabled()) {
			showDialog(35, HomeActivity.this);
			return;
		}

		// Placeholder layout; setupAccountList later replaces it with homelayout once InitTask
		// finishes or activation ends.
		setContentView(R.layout.home_loading);

		launchIntent = getIntent();

		// The Handler belongs to the main thread, so the folder cleanup runs there after onCreate
		// has returned instead of during it.
		new Handler().post(new Runnable() {
			public void run() {
				removeOldModelFolder();
			}
		});

		if(launchIntent != null) {
			editMode = launchIntent.getBooleanExtra("editMode", false);
			// Removing the extra keeps a later read of this same intent from putting the list back
			// into edit mode.
			launchIntent.removeExtra("editMode");
		}

		// The settings button stays disabled until setupAccountList has built the list and enables
		// it.
		menuButton.setClickable(false);
		menuButton.setEnabled(false);
		menuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent setting = new Intent(HomeActivity.this,
						SettingsActivity.class);
				startActivity(setting);
				overridePendingTransition(R.anim.right_in,R.anim.left_out);
			}
		});

		// A true result sends startup through the phone-state permission and upgradeAccounts,
		// which starts InitTask only if the upgrade succeeds; otherwise InitTask starts at once.
		if(needsTokenUpgrade()) {
			EzTokenApplication.logDebug(">> token upgrade required...");

            requestPhoneStatePermission();
		}
		else {
			startInitTask();
		}
	}

    @Override
    public void onNewIntent(Intent intent) {
        // Runs when an intent reaches the already running instance instead of creating a new one.
        super.onNewIntent(intent);

        EzTokenApplication.logDebug(">> HomeActivity onNewIntent fired...");

        launchIntent = intent;

        // A null argument falls back to the intent the activity was started with.
        if(launchIntent == null) {
            launchIntent = this.getIntent();
        }

        EzTokenApplication.logDebug(">>> onNewIntent callingIntent null ? " + (launchIntent == null));

        if(launchIntent != null) {

            boolean justFinishedActivation = launchIntent.getBooleanExtra("justFinishedActivation", false);
            EzTokenApplication.logDebug(">> HomeActivity justFinishedActivation " + justFinishedActivation);

            if (justFinishedActivation) {
                String serviceName = launchIntent.getStringExtra("serviceName");
                String gatewayURL = launchIntent.getStringExtra("pushRegistrationGateway");
                EzTokenApplication.logDebug(">> HomeActivity serviceName " + serviceName);
                EzTokenApplication.logDebug(">> HomeActivity gatewayURL " + gatewayURL);

				// A newly activated account is shown in normal mode, so edit mode is left before
				// the list is rebuilt.
				editMode = false;

                refreshAccounts();

                // Push pre-registration needs a non-empty service name; the gateway URL is passed
                // on as read and may be null.
                if (serviceName != null && serviceName.length() > 0)
                    preRegisterGcm(HomeActivity.this, serviceName, gatewayURL);
            }
        }

        // Called on every new intent; its result is not used here, whereas InitTask uses it to
        // decide whether to build the list.
        hasRecentPushTransaction();
    }

    @Override
	public void onResume() {
		super.onResume();

		// Restores the "done" label after a resume while edit mode is still on; otherwise the
		// label set by setupAccountList stays.
		if(editMode) {
			((TextView)editButton).setText(R.string.done);
			editButton.invalidate();
		}

		// The click listener is installed again on each resume and replaces the previous one.
		editButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Taps before the list exists are ignored, because there is no adapter to redraw
				// yet.
				if(accountList != null) {
					editMode = !editMode;
					((AccountAdapter)accountList.getAdapter()).notifyDataSetChanged();

					Handler.Callback cb = new Handler.Callback() {
						@Override
						public boolean handleMessage(Message message) {
							updateEditButtonText();
							return true;
						}
					};

					// Timer runs on its own thread. The Handler is created here on the main
					// thread, so updateEditButtonText touches the button on the UI thread.
					Handler h = new Handler(cb);
					// The label changes 100 ms after the toggle; cancelling the Timer inside its
					// only task ends the timer's thread after that single run.
					Timer t = new Timer();
					t.schedule(new TimerTask() {
						@Override
						public void run() {
							h.sendEmptyMessage(0);
							t.cancel();
						}
					},100);
				}
			}
		});
	}


	/**
	 * Sets the edit button label to "done" while edit mode is on and "edit" otherwise.
	 */
	private void updateEditButtonText() {
		if(editMode)
			((TextView)editButton).setText(R.string.done);
		else
			((TextView)editButton).setText(R.string.edit);
		editButton.invalidate();
	}


	/**
	 * storedClass names this activity only while its window has focus; losing focus, pausing,
	 * stopping and destroying all clear it.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if(hasFocus)
			EzTokenApplication.storedClass = HomeActivity.class;
		else
			EzTokenApplication.storedClass = null;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// A dialog still showing is closed on pause and the reference dropped, so no window stays
		// attached to the paused activity.
		if(dialog2 != null && dialog2.isShowing()) {
			dialog2.dismiss();
			dialog2 = null;
		}

		EzTokenApplication.storedClass = null;
	}

	@Override
	protected void onStop() {
		super.onStop();
		EzTokenApplication.storedClass = null;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		EzTokenApplication.storedClass = null;
	}

	/**
	 * Called by each successful authentication path. The pin argument is non-null only when it
	 * comes from the PinActivity result; the fingerprint, face and voice and no-check paths pass
	 * null.
	 */
	private void generateOtp(String pin) {
		EzTokenApplication.logDebug(">> generateOTPInner for "+selectedTokenKey);

		EzTokenApplication.logDebug(">> generateOTPInner pin null? "+(pin == null));

		// The overlay started here is dismissed by the error dialog's OK handler below.
		startOverlay();

		try {
			String actualPin = null;
			// When a PIN is set, a null argument means the user passed another check, so the
			// stored PIN is taken from BiometricHelper; when no PIN is set, null goes to the SDK.
			if(AppPreferences.getInstance(HomeActivity.this).isPinSet())
			{
				if(pin == null)
					actualPin = BiometricHelper.getInstance(this).getSecuredPIN(this);
				else
					actualPin = pin;
			}
			String otp = TokenUtil.getInstance(HomeActivity.this).generateOTP(HomeActivity.this,selectedTokenKey,actualPin,
					getString(R.string.sdkKeystoreAlias));

			// A null or empty OTP is treated as a failure and gets the same dialog as an
			// exception.
			if(otp == null || otp.length() <= 0)
			{
				EzTokenApplication.logDebug(">> generateOTPInner received null otp ");

				showCustomDialog(getString(R.string.error_title),
						getString(R.string.generate_otp_error_message),getString(R.string.button_ok),
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Releasing the tap guard lets the user try again from the key
								// button.
								otpButtonPressed = false;
								dismissOverlay();
								dismissCustomDialog();
							}},null,null);
			}
			else
				showOtpDialog(otp);
		} catch (Exception e) {
			EzTokenApplication.logDebug(">> generateOTPInner exception "+e.getMessage());
			EzTokenApplication.logException(e);

			showCustomDialog(getString(R.string.error_title),
					getString(R.string.generate_otp_error_message),getString(R.string.button_ok),
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							otpButtonPressed = false;
							dismissOverlay();
							dismissCustomDialog();
						}},null,null);

			e.printStackTrace();
		}
	}

	/**
	 * Starts OTP generation for the given account after the
	 * authentication its access control type asks for.
	 *
	 * @param dataKey
	 *            the account data string of the selected row
	 */
	private void requestOtp(final String dataKey) {

		EzTokenApplication.logDebug(">> otpBtnPressed ? "+otpButtonPressed);

	    // Guards against double taps while one request is in progress; the failure and cancel
	    // handlers below set it back to false.
	    if(otpButtonPressed)
	    	return;
	    else
	    	otpButtonPressed = true;

		selectedTokenKey = dataKey;

		EzTokenApplication.logDebug(">> currentSelectedTokenKey ? "+dataKey);

		try {

            // Make sure the device environment is secure
            boolean envSecure = DeviceSecurityChecker.getInstance(this).isDeviceEnvironmentSecure(this);
            if(!envSecure) {
                EzTokenApplication.logDebug(">> device environment not secure...");
                throw new Exception("Unable to generate OTP");
            }

			// Loads the account from its stored string with the SDK keystore alias; a failure here
			// lands in the catch block and shows the error dialog.
			EzAccount ezAccount = TokenUtil.getInstance(HomeActivity.this).getEzAccount(HomeActivity.this,
					dataKey,getString(R.string.sdkKeystoreAlias));

            EzTokenApplication.logDebug(">> generateOTP ezAccount retrieved? "+(ezAccount != null));

			tokenSecurityType = ezAccount.getAccessControlType();

			EzTokenApplication.logDebug(">> generateOTP tokenSecurityType "+tokenSecurityType);

			// types 1 to 4 follow the app settings
			if(tokenSecurityType >= 1 && tokenSecurityType <= 4)
				tokenSecurityType = -1;

			switch(tokenSecurityType)
			{
				// Settings are checked in this order: fingerprint, then face and voice, then PIN,
				// then no check. With both fingerprint and PIN enabled, only fingerprint is used.
				case -1:
					AppPreferences tokenSettings =
							AppPreferences.getInstance(HomeActivity.this);

					if(tokenSettings.isFingerScannerEnabled())
					{
						authenticateFingerprint(new EzTokenSDK.AbsFingerprint(this) {
							@Override
							public void fingerprintAuthenticated(int status , String pin) {

								// Status 0 or 2 goes on to OTP generation with a null PIN, and
								// status 1 releases the tap guard.
								if(status == 0 || status == 2) {
									generateOtp(null);
								}
								else if(status == 1){
									otpButtonPressed = false;
								}
							}
						});
					}
					else if(tokenSettings.isBioAuthEnabled()){
						// Mode 1 makes launchAuthentication send the same constant it uses for
						// unknown modes.
						authMode = 1;

						startScan(1, null);
					}
					else if(tokenSettings.isPinEnabled())
					{
						Intent pub = new Intent(HomeActivity.this,PinActivity.class);
						// Request code 8004 is matched in onActivityResult, which passes the
						// entered PIN to generateOtp.
						startActivityForResult(pub,8004);
						overridePendingTransition(R.anim.right_in,R.anim.left_out);
					}
					else
						generateOtp(null);
					break;
				case 1:
				case 2:
				case 3:
				case 4:
					authMode = tokenSecurityType;
					startScan(1,null);
				break;
				case 5: // Fingerscan

					authenticateFingerprint(new EzTokenSDK.AbsFingerprint(this) {
						@Override
						public void fingerprintAuthenticated(int status , String pin) {

							if(status == 0 || status == 2) {
								generateOtp(null);
							}
							else if(status == 1){
								otpButtonPressed = false;
							}
						}
					});
				break;
				case 6: // PIN
					Intent pub = new Intent(HomeActivity.this,PinActivity.class);
					startActivityForResult(pub,8004);
					overridePendingTransition(R.anim.right_in,R.anim.left_out);
					break;
				case 0: // NONE
					generateOtp(null);
				break;
				default:
					generateOtp(null);
				break;
			};
			
		} catch (Exception e) {
			EzTokenApplication.logDebug(">> generateOTP:: exception "+ e.getMessage());
			
			EzTokenApplication.logException(e);

			showCustomDialog(getString(R.string.error_title),
					getString(R.string.generate_otp_error_message),getString(R.string.button_ok),
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							otpButtonPressed = false;
							dismissOverlay();
							dismissCustomDialog();
						}},null,null);

		}
	}

	protected void startAddAccount() {

		// The first-time hint is shown until the user taps its OK button, because only that
		// handler writes isFirstTime as false.
		SharedPreferences loadPreferences = getApplicationContext().getSharedPreferences("appSettings", MODE_PRIVATE);
		if (loadPreferences.getBoolean("isFirstTime", true)) {

			showCustomDialog(getString(R.string.alert_qrcode_title),
					getString(R.string.alert_qrcode_msg), getString(R.string.button_ok),
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							dismissCustomDialog();

							loadPreferences.edit()
									.putBoolean("isFirstTime", false).apply();

							startScan(0, null);
						}
					}, null, null);
		} else {
			startScan(0, null);
		}
    }

	/**
	 * Mode 0 or 2 opens the scanner; mode 1 goes through camera and microphone permissions and the
	 * enrollment check to authentication. Other values do nothing beyond storing the mode.
	 */
	private void startScan(int scanMode, String customAuth) {

		// scanMode is kept in a field because the permission callbacks and launchScanner
		// read it later.
		this.scanMode = scanMode;

		switch(scanMode) {
			case 0:
				launchScanner();
				break;
			case 1:
				checkCameraPermissions(customAuth);
				break;
			case 2:
				launchScanner();
				break;
		}
    }

    /**
     * Asks for the camera first with code 9001; that callback calls this method again in mode 1,
     * which then asks for the microphone with 9002. For example, with neither permission held:
     * camera request, grant, re-check, microphone request, grant, ensureEnrolled. Before Android
     * M, permissions are granted at install time, so it goes straight to ensureEnrolled.
     */
    private void checkCameraPermissions(String customAuth) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int cameraPerm = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
            int recordPerm = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);

            if (cameraPerm != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},
                        9001);
            }
			else if (cameraPerm == PackageManager.PERMISSION_GRANTED &&
					recordPerm != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO},
						9002);
			}
			else if (cameraPerm != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
						9003);
			}
			else {
				ensureEnrolled();
			}
        }
        else {
			ensureEnrolled();
        }
    }

	protected void launchScanner() {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int perm = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
            // Without the camera, the scanner is not opened here; the 9001 callback continues once
            // the user has answered.
            if (perm != PackageManager.PERMISSION_GRANTED) {

				// Adding an account also asks for READ_PHONE_STATE, and the 9001 handler's mode 0
				// branch reads that second result.
				if(scanMode == 0) {
					ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE},
							9001);
				}
				else {
					ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},
							9001);
				}
            }
            else {
				Intent i = new Intent(HomeActivity.this,
						BarcodeCaptureActivity.class);
				i.putExtra("scanMode", scanMode);

				// Mode 2 sends the account fields that the row tap stored in gid, userName and
				// svcName.
				if(scanMode == 2) {
					i.putExtra("uid", userName);
					i.putExtra("gid", gid);
					i.putExtra("svcname", svcName);
				}

				startActivity(i);

				overridePendingTransition(R.anim.right_in,
						R.anim.left_out);
            }
        }
		else {
			Intent i = new Intent(HomeActivity.this,
					BarcodeCaptureActivity.class);
			i.putExtra("scanMode", scanMode);

			if(scanMode == 2) {
				i.putExtra("uid", userName);
				i.putExtra("gid", gid);
				i.putExtra("svcname", svcName);
			}

			startActivity(i);

			overridePendingTransition(R.anim.right_in,
					R.anim.left_out);
		}
    }

	@Override
	public void onRequestPermissionsResult(int requestCode,
			@NonNull String[] permissions, @NonNull int[] grantResults) {
		
		switch (requestCode) {
		case 9001:
			// An empty result array, as after an interrupted request, counts as a denial.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				// For mode 0 the scanner opens only after both camera and phone-state grants; a
				// phone-state denial shows a rationale whose OK asks again under code 9004.
				if(scanMode == 0) {
					if(permissions[1].equals(Manifest.permission.READ_PHONE_STATE) &&
							grantResults[1] == PackageManager.PERMISSION_GRANTED)
						launchScannerAfterPermission();
					else
						showCustomDialog(getString(R.string.read_phone_state_err_title),
							getString(R.string.permission_read_phone_state_rationale),getString(R.string.btn_ok),new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									dismissCustomDialog();
									ActivityCompat.requestPermissions(HomeActivity.this,new String[]{Manifest.permission.READ_PHONE_STATE}, 9004);
								}
							},null,null);
				}
				// Mode 1 goes on to the microphone, which the voice scan needs as well.
				else if(scanMode == 1)
					checkCameraPermissions(null);
			}
			else {

				showCustomDialog(getString(R.string.cam_perm_err_title),
						getString(R.string.permission_camera_rationale),getString(R.string.btn_ok),new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								
								// Calls launchScanner again, which asks for the camera
								// again while it is still denied.
								launchScanner();
							}
						},null,null);
			}
			break;
		case 9002:
			// Only a grant moves on to the enrollment check.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				ensureEnrolled();
			}
			break;
		case 9003:
            if(grantResults.length > 0 && grantResults.length == 2 &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                            grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
                ensureEnrolled();
            }
        case 9004:
        	// A grant opens the scanner without account extras; a denial shows a dialog whose OK
        	// asks for the permission again with the same code.
        	if (grantResults.length > 0
        			&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				launchScannerAfterPermission();
            } else {
            	showCustomDialog(getString(R.string.read_phone_state_err_title),
            			getString(R.string.permission_read_phone_state_rationale),getString(R.string.btn_ok),
            			new View.OnClickListener() {
            				
            				@Override
            				public void onClick(View v) {
            					ActivityCompat.requestPermissions(HomeActivity.this,new String[]{Manifest.permission.READ_PHONE_STATE}, 9004);
            				}
            			},
            			null,null);
            }
        	break;
        case 9005:
			// Phone-state grant during startup continues the account upgrade; a denial shows a
			// dialog whose OK asks again with 9005.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                EzTokenApplication.logDebug(">> READ_PHONE_STATE granted...");
                upgradeAccounts();
			} else {
				showCustomDialog(getString(R.string.read_phone_state_err_title),
						getString(R.string.permission_read_phone_state_rationale),getString(R.string.btn_ok),
						new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								ActivityCompat.requestPermissions(HomeActivity.this,new String[]{Manifest.permission.READ_PHONE_STATE}, 9005);
							}
						},
						null,null);
			}
			break;
		// Handles the notification request made by setupAccountList; a grant needs no further
		// action.
		case 9006:
			if(!(grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

				boolean showRationale = false;
				// shouldShowRequestPermissionRationale returns false once the user has chosen not
				// to be asked again, and then OK only closes the dialog.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					showRationale = shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS);
				}

				// Copied into a local that is never reassigned so the anonymous listener may
				// capture it.
				boolean finalShowRationale = showRationale;

				showCustomDialog(getString(R.string.post_notifications_err_title),
						getString(R.string.permission_post_notifications_rationale),getString(R.string.btn_ok),
						new View.OnClickListener() {

							@Override
							public void onClick(View v) {

								if(!finalShowRationale) {
									dismissCustomDialog();
								}
								else {
									dismissCustomDialog();
									ActivityCompat.requestPermissions(HomeActivity.this,
											new String[]{Manifest.permission.POST_NOTIFICATIONS}, 9006);
								}
							}
						},
						null,null);
			}
			break;
		}
	}
	
	/**
	 * Unlike launchScanner, this adds no account extras, only the scan mode.
	 */
	private void launchScannerAfterPermission() {
		
		// Used after the phone-state grant on the add-account path, where the scanner needs only
		// the mode.
		Intent i = new Intent(HomeActivity.this,
				BarcodeCaptureActivity.class);
		i.putExtra("scanMode", scanMode);
		startActivity(i);

		overridePendingTransition(R.anim.right_in,
				R.anim.left_out);
	}
	
	private void ensureEnrolled() {

		// Not enrolled: the dialog's OK releases the tap guard and no authentication starts;
		// enrolled: the authentication screen opens.
		if(!isUserEnrolled()) {

			String body = getString(R.string.enrollment_required);

			showCustomDialog(
					getString(R.string.enrollment_required_title),
					body, getString(R.string.button_ok),
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							otpButtonPressed = false;
							dismissCustomDialog();
						}
					}, null, null);
		}
		else {
			launchAuthentication();

		}
	}

	private boolean isUserEnrolled() {

		boolean enrolled = false;

		// Any exception while checking counts as not enrolled, because enrolled keeps its false
		// default.
		try {
			AppPreferences appPrefs = AppPreferences.getInstance(HomeActivity.this);

			enrolled = EzBioSDK.isUserEnrolled(appPrefs.getUserBioId(),
					8961);
		}
		catch(Exception ex) {
		}

		return enrolled;
	}

	private void  launchAuthentication() {

		Intent i = new Intent(HomeActivity.this,EzAuthenticationActivity.class);

		AppPreferences tokenSettings =
				AppPreferences.getInstance(HomeActivity.this);

		i.putExtra("user_id", tokenSettings.getUserBioId());

		// Maps authMode 1 to 4 onto four auth_mode constants; any other value gets the same
		// constant as mode 1.
		if(authMode == 1)
			i.putExtra("auth_mode",12289);
		else if(authMode == 2)
			i.putExtra("auth_mode",12290);
		else if(authMode == 3)
			i.putExtra("auth_mode",12291);
		else if(authMode == 4)
			i.putExtra("auth_mode",12292);
		else
			i.putExtra("auth_mode",12289);

		EzBioSDK.setUseLiveness(true);

		// The outcome is not read from the result intent: onActivityResult takes it from the
		// "authStatus" preferences under code 4015.
		startActivityForResult(i, 4015);

		overridePendingTransition(R.anim.right_in,R.anim.left_out);
	}
	
	
	/**
	 * The options sheet passes the whole account string here, and it is used as the key for
	 * fetching the stored account.
	 */
	private void showAccountDetails(String gid) {
		
		String ezAccountSt = TokenStore
				.getInstance(HomeActivity.this)
				.getEzAccountString(gid);
		
		try {
			// Nothing is shown if loading fails; the catch at the end swallows the exception.
			EzAccount ezAccount = TokenUtil.getInstance(HomeActivity.this).loadEzAccount(ezAccountSt,getString(R.string.sdkKeystoreAlias));
			
			
			Dialog infoDialog = new Dialog(HomeActivity.this,R.style.MyDialogTheme);
			
			LayoutInflater inflater = LayoutInflater.from(this);
			
			RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.dlog_empty, null);
			
			// title
			TextView title = new TextView(HomeActivity.this);

			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);

			layoutParams.gravity = Gravity.CENTER;
			title.setLayoutParams(layoutParams);
			title.setGravity(Gravity.CENTER);
			
			title.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
			
			title.setText(getString(R.string.account_dlg_title));
			title.setTypeface(this.typeface);
			title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);

			((LinearLayout) view.findViewById(R.id.titleLayout)).addView(title);

			LinearLayout txtLayout = (LinearLayout) view.findViewById(R.id.txtLayout);
			
			TextView serialNo = new TextView(HomeActivity.this);
			serialNo.setTypeface(this.typeface);
			serialNo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
			
			serialNo.setPadding(10, 5, 10, 5);
			serialNo.setText(getString(R.string.token_dialog_sn));
			serialNo.setGravity(Gravity.CENTER);
			
			TextView valueSerial = new TextView(HomeActivity.this);
			valueSerial.setTypeface(this.typeface);
			valueSerial.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
			
			valueSerial.setPadding(10, 5, 10, 10);
			
			String svalSerial = ezAccount
					.getAccountSerialNumber();
			
			LinearLayout ll = new LinearLayout(this);
			ll.setOrientation(LinearLayout.VERTICAL);

			// The dialog is built and shown only for an account with a non-empty serial number.
			if(svalSerial != null && svalSerial.length()>0)
			{
				StringBuilder svalue = new StringBuilder(svalSerial);
				// group the serial number with dashes, as far as it reaches
				if (svalue.length() > 4) svalue.insert(4, "-");
				if (svalue.length() > 9) svalue.insert(9, "-");
				if (svalue.length() > 14) svalue.insert(14, "-");

				valueSerial.setText(svalue.toString());
			
				valueSerial.setGravity(Gravity.CENTER);

				txtLayout.addView(serialNo);
				txtLayout.addView(valueSerial);
				
				// Offline tokens get no gateway row; an online token with no gateway of its own
				// shows the app-wide setting.
				if(!ezAccount.isOfflineToken()) {

					String gtwVal = ezAccount.getGatewayURL();

					if (gtwVal == null || gtwVal.length() == 0) {

						//Use setting value instead...
						AppPreferences tokenSettings =
								AppPreferences.getInstance(HomeActivity.this);

						gtwVal = tokenSettings.getGatewayURL();
					}

					TextView gateway = new TextView(HomeActivity.this);
					gateway.setTypeface(this.typeface);
					gateway.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);

					gateway.setPadding(10, 5, 10, 5);
					gateway.setText(getString(R.string.token_dialog_gateway_url));
					gateway.setGravity(Gravity.CENTER);

					TextView valueGateway = new TextView(HomeActivity.this);
					valueGateway.setTypeface(this.typeface);
					valueGateway.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);

					valueGateway.setPadding(10, 5, 10, 10);

					valueGateway.setGravity(Gravity.CENTER);
					valueGateway.setText(gtwVal);

					txtLayout.addView(gateway);
					txtLayout.addView(valueGateway);
				}

				TextView date = new TextView(HomeActivity.this);
				date.setTypeface(this.typeface);
				date.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
				
				date.setPadding(10, 5, 10, 5);
				date.setText(getString(R.string.token_dialog_date));
				date.setGravity(Gravity.CENTER);
				
				TextView valueDate = new TextView(HomeActivity.this);
				valueDate.setTypeface(this.typeface);
				valueDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
				
				valueDate.setPadding(10, 5, 10, 10);
				valueDate.setGravity(Gravity.CENTER);
				
				long dateVal = ezAccount.getTimeCreated();
				// A creation time of -1 leaves out both date rows; the date uses the device's
				// default locale.
				if (dateVal != -1) {
					Date val = new Date(dateVal);
					String valueDt = new SimpleDateFormat("dd-MMM-yyyy")
							.format(val);
					valueDate.setText(valueDt);
					
					txtLayout.addView(date);
					txtLayout.addView(valueDate);
				}
				
				((Button) view.findViewById(R.id.btnPositive)).setTypeface(this.typeface);
				((Button) view.findViewById(R.id.btnPositive)).setText(getString(R.string.btn_ok));
				view.findViewById(R.id.btnPositive).setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						infoDialog.dismiss();
					}
				});
				
				infoDialog.setContentView(view);
				// The dialog has a single OK button, so the negative button is hidden.
				view.findViewById(R.id.btnNegative).setVisibility(View.GONE);
				
				infoDialog.show();
			}
		} catch (Exception e) {
		}
	}
	

	private void confirmRemoveAccount(final String key) {
		try {
			// confirm before removing the account
			showCustomDialog(getString(R.string.warning_title),
					getString(R.string.remove_account), getString(R.string.btn_ok),
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// The account leaves the store before the row animation starts;
							// animateRowRemoval and animateListReflow then remove it from the
							// adapter.
							TokenStore.getInstance(HomeActivity.this).removeEzAccount(key);

							dismissCustomDialog();
							animateRowRemoval();
						}
					}, getString(R.string.btn_cancel),
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							dismissCustomDialog();
						}
					});
		} catch (Exception e) {

			// The fallback dialog only offers OK and removes nothing.
			showCustomDialog(getString(R.string.warning_title),
					getString(R.string.remove_account), getString(R.string.btn_ok),
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							dismissCustomDialog();
						}
					}, null,null);
		}
	}

	private void refreshAccounts() {
		setupAccountList();
	}
	
	/**
	 * Each call sets the whole content view again, so accountList and the buttons always refer to
	 * views of the newly inflated layout.
	 */
	private void setupAccountList() {

		if(editMode)
			((TextView)editButton).setText(R.string.done);
		else
			((TextView)editButton).setText(R.string.edit);
		editButton.invalidate();

		setContentView(R.layout.homelayout);

		accountList = (ListView)findViewById(R.id.account_list);
		accountList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		accountList.setEnabled(true);

		// Each row item is one account data string as stored in TokenStore.
		ArrayList<String> listData = TokenStore.getInstance(getApplicationContext()).listTokenDataKeys();

		// An adapter is made only when there are accounts; with none, the list keeps no adapter
		// and shows the empty view below.
		if(listData != null && listData.size() > 0) {

			EzTokenApplication.logDebug(">>> listData size "+listData.size());
			accountAdapter = new HomeActivity.AccountAdapter(HomeActivity.this,listData);
		}

		if(listData != null && listData.size()>0)
		{
			EzTokenApplication.logDebug(">>> more than 0 accounts found...");
			accountList.setAdapter(accountAdapter);

			if(needsRefresh) {
				needsRefresh = false;
				accountAdapter.notifyDataSetChanged();
			}
		}
		
		Button btnAdd;
		if (listData == null || listData.size() == 0) {
			EzTokenApplication.logDebug(">>> 0 accounts found...");

			LayoutInflater mInflater = LayoutInflater.from(this);
			View emptyView = mInflater.inflate(R.layout.no_account_layout,null);

			// The empty view must also be added to the layout, because setEmptyView only toggles
			// visibility and does not attach the view.
			accountList.setEmptyView(emptyView);

			((ViewGroup)findViewById(R.id.root)).addView(emptyView);

			TextView nacc = (TextView) findViewById(R.id.no_account_txt);
			nacc.setTypeface(typeface);
			
			// With no accounts, the add button inside the empty view is the one wired up below.
			btnAdd = ((Button) emptyView.findViewById(R.id.addAccountBtn));
			setEditButtonVisible(false);
			findViewById(R.id.addAccountBtn).setVisibility(View.INVISIBLE);
			// An empty list cannot be edited, so edit mode is turned off.
			editMode = false;
		} else {

			findViewById(R.id.addAccountBtn).setVisibility(View.VISIBLE);
			btnAdd = ((Button) findViewById(R.id.addAccountBtn));
			setEditButtonVisible(true);
		}
		
		btnAdd.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startAddAccount();
			}
		});
		btnAdd.setText(R.string.btn_add_account);
		btnAdd.setTypeface(typeface);
		
		// Enabled only now that the list is built, which unlocks the button disabled in onCreate.
		menuButton.setClickable(true);
		menuButton.setEnabled(true);

		// Runs on every list build and returns at once once the "ezbioCheck" flag is stored.
		checkEzBioMigration();

		// On Android 13 and later, with at least one account and no notification permission, the
		// first list build asks once; later builds ask again only while the system says a
		// rationale should be shown.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			if(listData != null && listData.size()>0) {
				int perm = ContextCompat.checkSelfPermission(HomeActivity.this, Manifest.permission.POST_NOTIFICATIONS);
				if(perm != PackageManager.PERMISSION_GRANTED) {
					SharedPreferences tokenSettings = getApplicationContext().getSharedPreferences("appSettings", MODE_PRIVATE);
					if (!tokenSettings.getBoolean("isNotificationPermissionRequested", false)) {
						tokenSettings
								.edit()
								.putBoolean("isNotificationPermissionRequested", true).apply();

						ActivityCompat.requestPermissions(HomeActivity.this, new String[]{Manifest.permission.POST_NOTIFICATIONS},
								9006);
					}
					else {
						boolean showRationale = shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS);

						if(showRationale) {
							ActivityCompat.requestPermissions(HomeActivity.this, new String[]{Manifest.permission.POST_NOTIFICATIONS},
									9006);
						}
					}
				}
			}
		}
	}

	/**
	 * Deletes the app's "model" directory with all its content, but only when it has an entry
	 * named face-lr_pnn; otherwise the directory is left alone.
	 */
	protected void removeOldModelFolder()
	{
		File modelFolder = getDir("model", MODE_PRIVATE);

		if(modelFolder.exists() && modelFolder.isDirectory()) {
			EzTokenApplication.logDebug(">> found models folder...");

			boolean removeFolder = false;

			String fileList[] = modelFolder.list();
			for (String oldFile : fileList) {

				if (oldFile.equals("face-lr_pnn")) {
					removeFolder = true;

					break;
				}
			}

			if (removeFolder)
				deleteRecursively(modelFolder);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		if(requestCode == 4015) {

			// The authentication screen reports its result through these preferences; a missing
			// authCode reads as -1 and counts as a failure.
			SharedPreferences results = getSharedPreferences("authStatus", MODE_PRIVATE);

			int authCode = results.getInt("authCode", -1);

			if(authCode == 0)
				generateOtp(null);
			else
			{
                showCustomDialog(getString(R.string.auth_label),
                        getString(R.string.auth_failed), getString(R.string.button_ok),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                otpButtonPressed = false;
                                dismissCustomDialog();
                            }
                        },null,null);
			}

			// Cleared after each read so the next authentication cannot pick up this result.
			results.edit().clear().apply();
		}
		else if(requestCode == 8004) {
			// -1 is Activity.RESULT_OK. A cancelled PIN entry only releases the tap guard.
			if(resultCode == -1) {
				String pin = data.getStringExtra("extra");

				generateOtp(pin);
			}
			else
				otpButtonPressed = false;
		}
	}


	/**
	 * Slides the removed row left by its full width over 200 ms while its background fades from a
	 * 100 ms delay; the list stays disabled until animateListReflow's first end action enables it.
	 */
	private void animateRowRemoval() {

		// Blocks taps on other rows while the removal animation runs.
		accountList.setEnabled(false);

		final LinearLayout rowFg = (LinearLayout)selectedRowView.findViewById(R.id.rowForeground);
		final LinearLayout rowBg = (LinearLayout)selectedRowView.findViewById(R.id.rowBackground);

		rowFg.animate().setDuration(200L)
				.translationX(-selectedRowView.getWidth())
				.setListener(new Animator.AnimatorListener() {

					@Override
					public void onAnimationStart(android.animation.Animator animation) {
						rowBg.animate().setDuration(200L)
						.setStartDelay(100)
						.alpha(0);
					}

					@Override
					public void onAnimationRepeat(android.animation.Animator animation) {
					}

					@Override
					public void onAnimationEnd(android.animation.Animator animation) {
						// The row view is recycled by the ListView, so the moved foreground and the
						// faded background are reset before it is reused for another account.
						rowBg.setAlpha(1);
						rowFg.setTranslationX(0);

						animateListReflow();
					}

					@Override
					public void onAnimationCancel(android.animation.Animator animation) {
					}
				});
	}



	/**
	 * Records the top of every visible row except the removed one, keyed by its stable id, removes
	 * the item, and then moves each row from its old position to its new one on the next frame.
	 * Example: a row that was at top 300 and is laid out at 150 gets translationY 150 and slides
	 * up to 0 over 200 ms.
	 */
	private void animateListReflow() {

		final HashMap<Long, Integer> idToTop = new HashMap<>();
		int rowfirstIdx = accountList.getFirstVisiblePosition();
		for(int iRow = 0; iRow < accountList.getChildCount() ; iRow++) {
			View rowView = accountList.getChildAt(iRow);
			int top = rowView.getTop();
			if(rowView != selectedRowView) {
				// Ids come from AccountAdapter's map of original positions, so the same account
				// keeps the same id after the removal shifts its position.
				idToTop.put(accountAdapter.getItemId(rowfirstIdx + iRow),top);
			}
		}

		int pos = accountList.getPositionForView(selectedRowView);
		String item = accountAdapter.getItem(pos);
		accountAdapter.remove(item);

		// The next setupAccountList will refresh the new adapter, and the list stays in edit mode
		// after a delete.
		needsRefresh = true;
		editMode = true;

		// Removing the last account rebuilds the layout so the empty view and its add button
		// appear.
		if(accountAdapter.getCount() == 0)
			refreshAccounts();

		final ViewTreeObserver observer = accountList.getViewTreeObserver();
		observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				// Removed at once so the offsets are applied only on the first frame after the
				// removal.
				observer.removeOnPreDrawListener(this);

				// Only the first moving row gets the end action that enables the list again.
				boolean firstAnimation = true;

				int firstVisPos = accountList.getFirstVisiblePosition();

				for(int i = 0 ; i < accountList.getChildCount() ; i++) {

					final View child = accountList.getChildAt(i);
					int position = firstVisPos + i;

					long itemId = accountAdapter.getItemId(position);

					Integer startTop = idToTop.get(itemId);

					int top = child.getTop();

					if(startTop != null) {

						if(startTop != top) {

							int delta = startTop - top;

							child.setTranslationY(delta);

							child.animate().setDuration(200L)
									.translationY(0);

							if(firstAnimation) {
								child.animate().withEndAction(new Runnable() {
									@Override
									public void run() {
										accountList.setEnabled(true);
									}
								});

								firstAnimation = false;
							}
						}
					}
					else {

						// Animate new views along with the others. The
						// catch is that they did not exist in the start
						// state, so we must calculate their starting
						// position ourselves.
						int childHeight = child.getHeight() + accountList.getDividerHeight();
						// Example: a row 120 pixels high with a 2-pixel divider that appears at
						// top 600 below the first row starts at 722 and slides up; a new first row
						// starts one row height above.
						startTop = (i > 0) ? top + childHeight : top - childHeight;
						int delta = startTop - top;

						child.setTranslationY(delta);

						child.animate().setDuration(200L)
								.translationY(0);

						if(firstAnimation) {
							child.animate().withEndAction(new Runnable() {
								@Override
								public void run() {
									accountList.setEnabled(true);
								}
							});

							firstAnimation = false;
						}

					}
				}

				idToTop.clear();

				// Returning true lets this frame draw with the starting offsets already applied.
				return true;
			}

		});

	}
	
	/**
	 * Adapter of account strings whose ids are their positions in the list handed to the
	 * constructor; the map is never updated, so ids stay the same after removals, as hasStableIds
	 * declares.
	 */
	private class AccountAdapter extends ArrayAdapter<String> {

		private final LinkedHashMap<String, Integer> mIdMap = new LinkedHashMap<>();

		AccountAdapter(Activity context, List<String> objects) {
			super(context,R.layout.account_row_layout,objects);

			for (int i = 0; i < objects.size(); ++i) {
				// Duplicate account strings share one key, so both get the index of the later one.
				mIdMap.put(objects.get(i), i);
			}

			EzTokenApplication.logDebug(">> EzAccountArrayAdapter enters... ");

		}

		@Override
		public long getItemId(int position)
		{
			// Positions at or past the current count get -1.
			if (getCount() > position)
			{
				String item = getItem(position);
				if(item!=null)
					return mIdMap.get(item);
			}
			return -1;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@SuppressLint("InflateParams")
		@NonNull
		@Override
		public View getView(int position, View convertView, @NonNull ViewGroup parent) {
			
			final String accountString = getItem(position);
			
			EzTokenApplication.logDebug(">> item is ["+accountString+"]");
			
			// A new row is inflated only when none is recycled; the holder caches its child views
			// in the row's tag.
			if (convertView == null) {
				LayoutInflater inflater = getLayoutInflater();
				convertView = inflater.inflate(R.layout.account_row_layout, null);
				RowHolder holder = new RowHolder();
				holder.groupText = (TextView)convertView.findViewById(R.id.grpRowTxt);
				holder.userText = (TextView)convertView.findViewById(R.id.usrRowTxt);
				holder.deleteButton = (ImageView)convertView.findViewById(R.id.deleteBtn);
				holder.optionsButton = (ImageView)convertView.findViewById(R.id.optionsBtn);
				holder.optionsButton.setImageResource(R.drawable.key);
				holder.rowTextLayout = convertView.findViewById(R.id.rowTxtLayout);
				holder.rowView = convertView;
				
				convertView.setTag(holder);
			}

			// A null item returns the row unchanged, which for a recycled row still shows the
			// previous account.
			if(accountString == null)
			{
				return convertView;
			}

			try {
				
				final RowHolder holder = (RowHolder)convertView.getTag();
				
				// Fields sit at fixed "::" positions: 3 is the gid, 4 the service name, 5 the user
				// name. A string with fewer than six parts throws, is logged below, and the row
				// keeps its earlier content.
				String[] accountParts = accountString.split("::");
				
				final String gid = accountParts[3];
				final String userName = accountParts[5];
				final String svcName = accountParts[4];

				EzTokenApplication.logDebug(">> "+gid+", "+userName+", "+svcName);
				
				holder.groupText.setText(svcName);
				holder.groupText.setTypeface(typeface);
				holder.userText.setText(userName);
				holder.userText.setTypeface(typeface);
				
				// Edit mode shows the delete button, hides the key button and disables tapping the
				// row text.
				if(editMode) {

					EzTokenApplication.logDebug(">> edit mode enabled...");

					holder.deleteButton.setVisibility(View.VISIBLE);
					
					holder.deleteButton.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							confirmRemoveAccount(accountString);

							// Stored when the delete button is tapped; it is read later by the
							// dialog's OK handler when the row is animated out.
							selectedRowView = holder.rowView;
						}
					});

					holder.optionsButton.setVisibility(View.INVISIBLE);
					holder.rowTextLayout.setEnabled(false);
				}
				else {
					EzTokenApplication.logDebug(">> edit mode disabled...");
					holder.deleteButton.setVisibility(View.GONE);
					
					holder.optionsButton
							.setVisibility(View.VISIBLE);
					holder.rowTextLayout.setEnabled(true);
				}

				// An account string whose last character is 0 gets no key button, whatever the
				// mode.
				if(accountString.endsWith("0")) {

					holder.optionsButton.setVisibility(View.INVISIBLE);

					holder.optionsButton.setEnabled(false);
				}
				else {

					// The row view may be reused from an account without a key button.
					holder.optionsButton.setEnabled(true);
					holder.optionsButton.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							// Checked again at tap time, so taps in edit mode or while another
							// request is running are ignored.
							if (!editMode && !otpButtonPressed)
								requestOtp(accountString);
						}
					});
				}
				
				holder.rowTextLayout.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {

						// Kept in activity fields so launchScanner can add them as extras when the
						// sheet starts a mode 2 scan.
						HomeActivity.this.gid = gid;
						HomeActivity.this.userName = userName;
						HomeActivity.this.svcName = svcName;

						showAccountOptions(accountString);
					}
				});
				
			} catch (Exception e) {
				EzTokenApplication.logDebug(">> exception loading account data "+e.getMessage());

				e.printStackTrace();
			}
			return convertView;
		}

		private class RowHolder {
			TextView groupText;
			TextView userText;
			ImageView deleteButton;
			ImageView optionsButton;
			View rowTextLayout;
			View rowView;
		}
	}

	private void showAccountOptions(String accountData) {

		// Set before the sheet opens, so a permission callback started from the sheet's scan
		// button sees mode 2.
		scanMode = 2;

		AccountOptionsSheet sheet = new AccountOptionsSheet();
		sheet.setAccountData(accountData);
		sheet.setActivity(HomeActivity.this);
		sheet.setTypeface(typeface);
		sheet.show(getSupportFragmentManager(), sheet.getTag());
	}

	/**
	 * Bottom sheet with scan, details and cancel buttons for one account; the activity must call
	 * the three setters before show.
	 */
	public static class AccountOptionsSheet extends BottomSheetDialogFragment {

		private String accountData;
		private String uid;
		private String gid;
		private String svcName;
		private HomeActivity activity;
		private Typeface typeface;

		/**
		 * Reads the same "::" positions as the row, plus position 2 as uid; the string needs at
		 * least five parts.
		 */
		public void setAccountData(String data){
			accountData = data;

			String accountParts[] = accountData.split("::");
			uid = accountParts[2];
			gid = accountParts[3];
			svcName = accountParts[4];
		}

		public void setActivity(HomeActivity activity) {
			this.activity = activity;
		}

		public void setTypeface(Typeface typeface) {
			this.typeface = typeface;
		}

		@Override
		public void setupDialog(Dialog dialog, int style) {
			Window window = dialog.getWindow();

			if (window != null) {
				// A transparent window lets the rounded layout show without the default sheet
				// background.
				window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			}

			View contentView = View.inflate(getContext(), R.layout.account_dialog_layout, null);
			Button scanQRBtn = (Button)contentView.findViewById(R.id.scanQRBtn);
			scanQRBtn.setTypeface(typeface);
			Button tokenInfoBtn = (Button)contentView.findViewById(R.id.tokenInfoBtn);
			tokenInfoBtn.setTypeface(typeface);
			Button cancelBtn = (Button)contentView.findViewById(R.id.cancelBtn);
			cancelBtn.setTypeface(typeface);

			// Scanning is offered only for account strings ending in 0 or 2 whose gid is not "-1".
			if((accountData.endsWith("0") || accountData.endsWith("2")) &&
					(gid != null && !gid.equals("-1"))) {

				scanQRBtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						activity.startScan(2, null);
						dismiss();
					}
				});
			}
			else {
				scanQRBtn.setVisibility(View.GONE);
			}

			tokenInfoBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.showAccountDetails(accountData);
					dismiss();
				}
			});

			cancelBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});

			dialog.setContentView(contentView);
		}
	}

	private boolean needsTokenUpgrade() {
		// Its true result means the stored accounts must be upgraded before startup continues.
		return AccountStore.getInstance(this).loadAccounts();
	}

	private void upgradeAccounts() {
		boolean success = AccountMigrator.upgradeAccounts(this);

		// On failure the dialog has no handler, and the list is not built in this run.
		if(!success) {
			showCustomDialog(getString(R.string.error_title), getString(R.string.upgrade_token_fail_msg),
					getString(R.string.ok), null,null,null);
		}
		else {
			startInitTask();
		}
	}

	private void requestPhoneStatePermission() {

		EzTokenApplication.logDebug(">> requestPhoneStatePermForUpgrade...");

		// From Android M the permission must be granted at run time; its answer comes back under
		// code 9005.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			int perm = ContextCompat.checkSelfPermission(HomeActivity.this, Manifest.permission.READ_PHONE_STATE);
			if(perm != PackageManager.PERMISSION_GRANTED) {

				EzTokenApplication.logDebug(">> READ_PHONE_STATE not granted, requesting...");
				ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.READ_PHONE_STATE},
						9005);
			}
			else {

				EzTokenApplication.logDebug(">> READ_PHONE_STATE granted...");
				upgradeAccounts();
			}
		}
		else {
            EzTokenApplication.logDebug(">> perm req READ_PHONE_STATE not required...");
            upgradeAccounts();
        }
	}

	private void startInitTask() {
		AppPreferences tokenSettings =
				AppPreferences.getInstance(HomeActivity.this);

		InitTask initTask = new InitTask(HomeActivity.this,tokenSettings);
		initTask.execute();
	}

	/**
	 * Loads the app preferences off the main thread and then builds the account list, holding the
	 * activity only weakly so a finished task does not keep a closed activity alive.
	 */
	private static class InitTask extends AsyncTask<Void, Void, Void> {

		private final WeakReference<HomeActivity> activityRef;
		private final AppPreferences tokenSettings;

		InitTask(HomeActivity context,AppPreferences tokenSettings) {
			activityRef = new WeakReference<>(context);
			this.tokenSettings = tokenSettings;
		}

		@Override
		protected  Void doInBackground(Void... params) {

			// Looper.prepare throws if the thread already has a Looper, so it runs only for a
			// thread without one.
			if(Looper.myLooper() == null)
				Looper.prepare();

			tokenSettings.load();
			// Face and voice authentication is switched off on every start.
			tokenSettings.setBioAuthEnabled(false);

			return null;
		}

		@Override
		protected  void onPostExecute(Void result) {

			// Runs before the activity check, so the push id is fetched even when the activity is
			// gone.
			tokenSettings.fetchPushId();

			HomeActivity activity = activityRef.get();
			if(activity == null)
				return;

			// Only a warning: the list is still built afterwards.
			if(!activity.isNetworkConnected() && !tokenSettings.canWorkOffline()) {
				// tell the user there is no network
				activity.showDialog(10, activity);
			}

			// When a recent push transaction exists, the list is not built here.
			if(!activity.hasRecentPushTransaction()) {

				activity.refreshAccounts();
			}

		}
	}


	private void checkEzBioMigration() {

		EzTokenApplication.logDebug(">> performEzBioCheck enters... ");

		final SharedPreferences tokenSettings = getSharedPreferences("appSettings", MODE_PRIVATE);
		// The check runs until "ezbioCheck" is stored. With no stored user it is marked done at
		// once; with a user and isPre86 set a dialog handles it; with a user and no isPre86
		// nothing is written, so it runs again on each list build.
		if(!tokenSettings.contains("ezbioCheck")){

			final AppPreferences appPrefs = AppPreferences.getInstance(HomeActivity.this);

			SharedPreferences sharedPreferences = getSharedPreferences("pre86",
					MODE_PRIVATE);

			boolean userExists = sharedPreferences.getBoolean("userBioExists",false);
			if(userExists) {
				EzTokenApplication.logDebug(">> userExists... ");

				boolean isPre86 = sharedPreferences.getBoolean("isPre86",false);
				if(isPre86) {

					EzTokenApplication.logDebug(">> isPre86, therefore show alert to re-enrol... ");

					showCustomDialog(getString(R.string.repeat_face_voice_registration_title),
							getString(R.string.repeat_face_voice_registration),
							getString(R.string.ok),new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									EzTokenApplication.logDebug(">> dismissing isPre86 alert..");

									// Written first, so the dialog does not come back even if the
									// folder is not found below.
									tokenSettings.edit().putBoolean("ezbioCheck", true).apply();
									// remove the old enrollment files of this user
									File file = getDir("trulysecure", MODE_PRIVATE);
									boolean exists = file.exists();

									if (exists && file.isDirectory()) {
										EzTokenApplication.logDebug(">> found ts Folder with getDir!!!");

										//enrollments
										File enrFolder = new File(file,
												"enrollments");

										if(enrFolder.exists() && enrFolder.isDirectory()) {
											EzTokenApplication.logDebug(">> Found the ens folder");
											String userBioId = appPrefs.getUserBioId();
											for (File enFile : enrFolder.listFiles()) {
												EzTokenApplication.logDebug(">> Found file in ens folder " + enFile.getName());
												// Files whose names start with the user's bio id are
												// deleted; the folder itself can be removed only
												// once it is empty.
												if (enFile.getName().startsWith(userBioId)) {
													boolean b = enFile.delete();

													EzTokenApplication.logDebug(">> deleted file " + enFile.getName() + "? " + b);
												}
											}

											boolean deleted = enrFolder.delete();
											EzTokenApplication.logDebug(">> Deleted ens folder? " + deleted);

											// Clears face and voice authentication state, so the
											// user must enroll again before using it.
											AppPreferences appPreferences = AppPreferences.getInstance(HomeActivity.this);
											appPreferences.setBioAuthEnabled(false);
											appPreferences.setUserBioHash(null);
											appPreferences.setUserBioId((String)null);

											sharedPreferences.edit()
													.remove("isPre86").apply();

											tokenSettings.edit().putBoolean("ezbioCheck", true)
													.apply();

										}
									} else {
										EzTokenApplication.logDebug(">> did not found ts Folder with getDir!!!");
									}

									dismissCustomDialog();
								}
							},null,null);
				}
			}
			else {
				tokenSettings.edit().putBoolean("ezbioCheck", true).apply();
				EzTokenApplication.logDebug(">> user does not exist... ");
			}
		}
	}


	/**
	 * Deletes depth first, because File.delete fails on a directory that still has entries. The
	 * return value reflects only the top-level delete; failures on children are ignored, and a
	 * path that is neither file nor directory returns false.
	 */
	private static boolean deleteRecursively(File file) {
		boolean bDeleted = false;

		if(file.isFile())
		{
			String sfileName = file.getName();

			bDeleted = file.delete();

			System.out.println("======== doDeepDelete deleted file "+sfileName+" ?"+bDeleted);
		}
		else if(file.isDirectory()) {
			System.out.println("======== doDeepDelete detected a folder.. processing");

			String sfileName = file.getName();

			File[] listFiles = file.listFiles();

			for(File lf:listFiles)
			{
				deleteRecursively(lf);
			}

			bDeleted = file.delete();

			System.out.println("======== doDeepDelete deleted folder "+sfileName+" ?"+bDeleted);
		}

		return bDeleted;
	}
}
