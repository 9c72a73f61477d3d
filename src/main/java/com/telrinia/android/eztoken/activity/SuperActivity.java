/*
 * Provides the base that the app's screens extend. onCreate picks a theme and builds a custom
 * action bar from static flags, which callers set before an activity starts, and it loads the one
 * typeface that every dialog here reuses. The class also supplies the dialogs screens share:
 * numbered error dialogs, progress, custom, PIN-attempt, fingerprint, OTP and overlay dialogs,
 * each held in an instance or static field. Push registration runs as a chain: preRegisterGcm
 * waits for a network, RegisterGcmTask fetches the Firebase token, SendGcmTokenTask posts it to a
 * gateway, and handlePostGcmTokenResult records that gateway and may call sendBiometricData.
 * sendBiometricData posts one payload per gateway and reports a single summary code through
 * ResultCallback. Shared preference files named appSettings, pushDataPrefs, activationData and
 * sendBioHashStatus carry state between these steps and between screens.
 */
package com.telrinia.android.eztoken.activity;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telrinia.android.eztoken.EzTokenApplication;
import com.telrinia.android.eztoken.R;
import com.telrinia.android.eztoken.sdk.BiometricHelper;
import com.telrinia.android.eztoken.sdk.HttpClient;
import com.telrinia.android.eztoken.sdk.LogManager;
import com.telrinia.android.eztoken.sdk.SetupChecker;
import com.telrinia.android.eztoken.sdk.TokenUtil;
import com.telrinia.android.eztoken.session.AppPreferences;
import com.telrinia.android.eztoken.session.TokenStore;
import com.telrinia.android.eztoken.widgets.OtpProgressDialog;
import com.telrinia.ezbio.android.sdk.EzBioSDK;
import com.telrinia.sdk.eztoken.EzAccount;
import com.telrinia.sdk.eztoken.EzTokenSDK;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most of the configuration below is static, so a flag set for one screen stays set for every
 * activity created afterwards until someone changes it. The one exception is
 * titleLongClickEnabled, which onCreate resets after use. Subclasses get the action bar, typeface
 * and dialog helpers only if they let onCreate run through super.onCreate.
 */
public class SuperActivity extends AppCompatActivity {

    /**
     * Read once in onCreate to put a long-press handler on the title that opens the logs menu.
     * onCreate sets it back to false right after, so it affects only the next activity built with
     * a title bar.
     */
    protected static boolean titleLongClickEnabled;

    /**
     * Both are read only while onCreate builds the bar, so changing them later does not touch a
     * bar that already exists. backArrowEnabled turns the edit button into a button with no text
     * and a left-side arrow drawable.
     */
    public static boolean backArrowEnabled, editButtonVisible;
    /**
     * Chooses VISIBLE or INVISIBLE for the menu button when the bar is built. INVISIBLE keeps the
     * button's layout space, so the title does not shift sideways when the button is hidden.
     */
    public static boolean menuButtonVisible;
    /**
     * Holds the menu button of the title bar created most recently. Because the field is static,
     * it points to the last activity built, which need not be the one in front.
     */
    public static ImageView menuButton;
    /**
     * Decides both the theme and whether any of the action bar setup runs. When it is false,
     * editButton stays null and the custom title view is never installed.
     */
    public static boolean useTitleBar = true;

    public static boolean actionBarHomeEnabled;
    public static boolean actionBarLogoEnabled;

    /**
     * Refreshed by checkFingerprintStatus on every onResume. If the SDK query throws, both are
     * forced to false, so a failed check reads the same as having no fingerprint support.
     */
    public static boolean fingerprintSupported, fingerprintRegistered;

    /**
     * Counts consecutive -1 results across all fingerprint dialogs in the process, since it is
     * static. Any result from 0 to 3 sets it back to 0. From the fifth miss on, the dialog title
     * switches to the maximum-attempts text in red.
     */
    private static int wrongFingerprintCount;

    /**
     * Filled by loadTypeface during onCreate and then applied to titles, messages and buttons of
     * the dialogs. Any dialog built before onCreate runs gets a null typeface.
     */
    protected Typeface typeface = null;
    /**
     * Holds only the latest dialog from showProgressDialog. dismissProgressDialog cancels it and
     * clears the field.
     */
    private Dialog progressDialog;

    /**
     * Shared by showErrorDialog and showCustomDialog. Each of them replaces it, the error dialogs'
     * buttons set it back to null, and dismissCustomDialog cancels whatever it holds at that
     * moment.
     */
    private Dialog dialog;

    /**
     * Static, and created on the overlay thread rather than on the main thread. The dismiss
     * message cancels it and clears it, so a dismissOverlay from any instance can close an overlay
     * that another instance opened.
     */
    private static Dialog overlayDialog;

    /**
     * Non-null only while preRegisterGcm is waiting for a network. The receiver clears this field
     * itself once it has registered, and onDestroy unregisters it if it is still pending.
     */
    private BroadcastReceiver connectivityReceiver;
    /**
     * Created anew by each showOtpDialog call. The cancel delegate passed to it resets
     * otpButtonPressed to false.
     */
    protected OtpProgressDialog otpDialog;
    protected boolean otpButtonPressed;

    /**
     * Looked up in the inflated title layout during onCreate. No click listener is attached here,
     * so a subclass wires any click behaviour itself.
     */
    public View editButton;

    /**
     * Saved by preRegisterGcm so that the Retry button of error dialog 29 can resend the token to
     * the same gateway. SendGcmTokenTask falls back to the gateway stored in preferences when this
     * is null or empty.
     */
    private String gatewayUrl;

    /**
     * The thread started by the latest startOverlay. dismissOverlay sends its message only to this
     * thread, so overlays from earlier calls are reached only through the shared static dialog.
     */
    private OverlayThread overlayThread;

    /**
     * Written into the custom action bar during onCreate. A subclass has to change it before
     * calling super.onCreate for the new text to appear; after that, setTitleText is the only way
     * to change the text.
     */
    protected String title = "EzToken";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The theme is set before super.onCreate, so the window is created with or without an
        // action bar as useTitleBar asks. Changing the theme after the content exists would not
        // restyle views that were already inflated.
        if (!useTitleBar)
            setTheme(R.style.AppTheme_NoTitleBar);
        else
            setTheme(R.style.AppTheme_TitleBar);

        // Loaded before the bar is built because the custom title text uses this typeface.
        loadTypeface();

        if (useTitleBar) {

            ActionBar actionBar = getSupportActionBar();

            if (actionBar != null) {
                // Turns off the standard title, home-as-up, home icon and logo, so that only the
                // custom view installed below is drawn, over the actionbarbkgrnd drawable.
                actionBar.setDisplayShowTitleEnabled(false);
                actionBar.setDisplayHomeAsUpEnabled(false);
                actionBar.setDisplayShowHomeEnabled(false);
                actionBar.setDisplayUseLogoEnabled(false);
                actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.actionbarbkgrnd));
            }

            // Inflated with no parent. The layout params below make it fill the whole width and
            // height of the action bar.
            View titleView = LayoutInflater.from(this).inflate(R.layout.custom_actionbar, null);

            ActionBar.LayoutParams params = new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            TextView customTitle = (TextView) titleView.findViewById(R.id.title_text);
            customTitle.setTypeface(typeface);

            if (actionBar != null) {
                actionBar.setCustomView(titleView, params);
                actionBar.setDisplayShowCustomEnabled(true);
                // The text is set through getCustomView, which returns the view that was just
                // installed. The null check covers a bar that did not keep the custom view, in
                // which case the title text is left as the layout defines it.
                if (actionBar.getCustomView() != null) {
                    ((TextView) actionBar.getCustomView().findViewById(R.id.title_text)).setTypeface(typeface);
                    ((TextView) actionBar.getCustomView().findViewById(R.id.title_text)).setText(title);
                }
            }

            // Found through titleView rather than through the action bar, so it exists even when
            // getSupportActionBar returned null.
            editButton = titleView.findViewById(R.id.editBtn);

            // INVISIBLE rather than GONE keeps the button's space in the row, so the title stays
            // centred whether or not the button is shown.
            if(editButtonVisible) {
                editButton.setVisibility(View.VISIBLE);
            } else {
                editButton.setVisibility(View.INVISIBLE);
            }

            if (backArrowEnabled) {
                ((Button) editButton).setText("");
                // The getDrawable overload that takes a theme exists only from Lollipop on, so
                // older devices use the one-argument form. The cast requires back_arrow2 to
                // resolve to a bitmap drawable.
                BitmapDrawable backArrow = (BitmapDrawable) (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? getResources().getDrawable(R.drawable.back_arrow2, null) : getResources().getDrawable(R.drawable.back_arrow2));
                // setCompoundDrawables draws nothing for a drawable without bounds. The bounds are
                // therefore set to the bitmap's pixel size first; for example, a 48 by 48 bitmap
                // gets bounds 0, 0, 48, 48.
                backArrow.setBounds(0, 0, backArrow.getBitmap().getWidth(), backArrow.getBitmap().getHeight());
                ((Button) editButton).setCompoundDrawables(backArrow, null, null, null);
            }

            // Stored in the static field, so it replaces whatever menu button an earlier activity
            // left there.
            menuButton = titleView.findViewById(R.id.menuBtn);
            if(menuButtonVisible) {
                menuButton.setVisibility(View.VISIBLE);
            } else {
                menuButton.setVisibility(View.INVISIBLE);
            }


            // The handler goes on the title TextView inside the installed custom view and opens
            // showLogsMenu. Returning true consumes the long press, so no ordinary click follows
            // it. This reaches the bar through actionBar, so it needs a non-null action bar.
            if (titleLongClickEnabled) {
                ((TextView) actionBar.getCustomView().findViewById(R.id.title_text)).setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {

                        System.out.println(">> onLongClick...");
                        showLogsMenu();
                        return true;
                    }
                });
                //reset this back to false...
                titleLongClickEnabled = false;

            }

        }

        // Called only after the theme and bar are set up; subclasses calling super.onCreate get a
        // bar that is already configured.
        super.onCreate(savedInstanceState);

        // Runs on every activity creation. The token requests in RegisterGcmTask and
        // UpdateGcmInfoTask go through FirebaseInstanceId.getInstance, which uses the default
        // Firebase app set up here.
        FirebaseApp.initializeApp(this);
    }

    /**
     * Needs the title bar that onCreate built. With useTitleBar false, editButton is null and this
     * throws a NullPointerException.
     */
    public void setEditButtonVisible(boolean visible) {
        if(visible) {
            editButton.setVisibility(View.VISIBLE);
        } else {
            editButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Does nothing when there is no title bar, no installed custom view, or a null title. The
     * title field is not updated, so a later onCreate still shows the old value.
     */
    public void setTitleText (String title) {
        if (useTitleBar) {

            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null && actionBar.getCustomView() != null && title != null) {
                ((TextView) actionBar.getCustomView().findViewById(R.id.title_text)).setText(title);
            }
        }
    }

    /**
     * Tries the bundled font from assets first. If that yields no typeface, it falls back to the
     * system default in normal style, so the field is non-null after a normal return.
     */
    private void loadTypeface() {

        AssetManager assetManager = getAssets();
        if (assetManager != null) {

            typeface = Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Regular.ttf");

        }
        if (typeface == null) {
            typeface = Typeface.defaultFromStyle(Typeface.NORMAL);
        }

    }

    /**
     * Shortcut for the error dialogs that format no code: it passes 0 as the code to
     * showErrorDialog.
     */
    protected void showDialog(final int type, final Activity activity) {

        showErrorDialog(type, 0, activity);

    }

    /**
     * Builds one of a fixed set of dialogs chosen by type. Each uses the dlog_generic layout, a
     * transparent window and the shared typeface, and each case returns right after show. The code
     * argument is used only by types 5 and 7, and activity only by the cases that finish a screen
     * or retry. An unknown type leaves a new, unshown dialog in the field. Any exception while
     * building or showing is caught and dropped, so the caller gets no sign that nothing appeared.
     */
    protected void showErrorDialog(final int type, final int code, final Activity activity) {
        try {
            // Not cancelable, so the back key does not close it. Each case's button is the only
            // way out, and that button sets the field back to null.
            dialog = new Dialog(this, R.style.MyDialogTheme);
            dialog.setCancelable(false);
            View view;
            TextView title;
            TextView message;
            Button btnPositive;
            Button btnNegative;
            switch (type) {
                // Types 28, 24 and 27 show the same title and message; their only button closes
                // the dialog and leaves the current screen in place.
                case 28: {
                    view = LayoutInflater.from(this).inflate(R.layout.dlog_generic, null);
                    Window _window = dialog.getWindow();
                    if (_window != null)
                        _window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    dialog.setContentView(view);

                    title = view.findViewById(R.id.tvTitle);
                    message = view.findViewById(R.id.tvMessage);
                    btnPositive = view.findViewById(R.id.btnPositive);
                    btnNegative = view.findViewById(R.id.btnNegative);

                    title.setTypeface(typeface);
                    message.setTypeface(typeface);
                    btnPositive.setTypeface(typeface);
                    btnNegative.setTypeface(typeface);

                    title.setText(R.string.action_finger_scanner_enable);
                    message.setText(R.string.no_enrolled_fingerprints);
                    message.setGravity(Gravity.CENTER);
                    // The negative button is hidden, leaving one OK button; type 29 is the only
                    // case that keeps both.
                    btnNegative.setVisibility(Button.GONE);
                    btnPositive.setText(R.string.btn_ok);
                    btnPositive.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (dialog != null)
                                dialog.cancel();
                            dialog = null;
                        }
                    });
                    dialog.show();
                    return;
                }
                // Shows its title and message and only closes; the calling activity stays open.
                case 25: {
                    view = LayoutInflater.from(this).inflate(R.layout.dlog_generic, null);
                    Window _window = dialog.getWindow();
                    if (_window != null)
                        _window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    dialog.setContentView(view);

                    title = view.findViewById(R.id.tvTitle);
                    message = view.findViewById(R.id.tvMessage);
                    btnPositive = view.findViewById(R.id.btnPositive);
                    btnNegative = view.findViewById(R.id.btnNegative);

                    title.setTypeface(typeface);
                    message.setTypeface(typeface);
                    btnPositive.setTypeface(typeface);
                    btnNegative.setTypeface(typeface);


                    title.setText(R.string.alert_account_exits_title);
                    message.setText(R.string.error_finger_scan);
                    message.setGravity(Gravity.CENTER);
                    btnNegative.setVisibility(Button.GONE);
                    btnPositive.setText(R.string.btn_ok);
                    btnPositive.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (dialog != null) {
                                dialog.cancel();
                            }
                            dialog = null;
                        }
                    });

                    dialog.show();

                    return;
                }
                // Closing this dialog finishes the given activity and opens HomeActivity with
                // showSplash set to false. Types 6, 7, 12, 13, 15, 19 and 20 end in the same way.
                case 2:
                {
                    view = LayoutInflater.from(this).inflate(R.layout.dlog_generic, null);
                    Window window = dialog.getWindow();
                    if (window != null)
                        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    dialog.setContentView(view);

                    title = view.findViewById(R.id.tvTitle);
                    message = view.findViewById(R.id.tvMessage);
                    btnPositive = view.findViewById(R.id.btnPositive);
                    btnNegative = view.findViewById(R.id.btnNegative);

                    title.setTypeface(typeface);
                    message.setTypeface(typeface);
                    btnPositive.setTypeface(typeface);
                    btnNegative.setTypeface(typeface);

                    title.setText(R.string.activation_failed_title);
                    message.setText(R.string.activation_failed_msg);
                    message.setGravity(Gravity.CENTER);
                    btnNegative.setVisibility(Button.GONE);
                    btnPositive.setText(R.string.btn_ok);
                    btnPositive.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (dialog != null) {
                                dialog.cancel();
                            }
                            dialog = null;
                            // activity has to be non-null here; among the cases that finish a
                            // screen, only type 6 checks it first.
                            activity.finish();
                            // The new screen is started from this activity through the application
                            // context, after the given activity has been told to finish.
                            Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
                            intent.putExtra("showSplash", false);
                            startActivity(intent);
                        }
                    });

                    dialog.show();
                    return;
                }
                // Closing finishes the given activity and then picks the next screen from
                // ProcessingActivity.processAction and the code.
                case 5: {

                    view = LayoutInflater.from(this).inflate(R.layout.dlog_generic, null);
                    Window _window = dialog.getWindow();
                    if (_window != null)
                        _window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    dialog.setContentView(view);

                    title = view.findViewById(R.id.tvTitle);
                    message = view.findViewById(R.id.tvMessage);
                    btnPositive = view.findViewById(R.id.btnPositive);
                    btnNegative = view.findViewById(R.id.btnNegative);

                    title.setTypeface(typeface);
                    message.setTypeface(typeface);
                    btnPositive.setTypeface(typeface);
                    btnNegative.setTypeface(typeface);

                    // The title formats the negated code, so a caller that passes -503 sees 503 in
                    // the title.
                    title.setText(getString(R.string.alert_server_error_title, -code));
                    message.setText(R.string.alert_server_general_error_msg);
                    message.setGravity(Gravity.CENTER);
                    btnNegative.setVisibility(Button.GONE);
                    btnPositive.setText(R.string.btn_ok);
                    btnPositive.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (dialog != null)
                                dialog.cancel();
                            dialog = null;
                            activity.finish();
                            Intent intent;
                            // Returns to transaction details, with previous_fail set, when
                            // processAction is 101 and the code is not 75. For example,
                            // processAction 101 with code 40 opens details, while code 75, or any
                            // other processAction, opens home with no splash.
                            if (ProcessingActivity.processAction == 101 && code != 75)
                            {
                                intent = new Intent(getApplicationContext(), TransactionDetailsActivity.class);
                                intent.putExtra("previous_fail", true);
                            }
                            else
                            {
                                intent = new Intent(getApplicationContext(), HomeActivity.class);
                                intent.putExtra("showSplash", false);
                            }
                            startActivity(intent);
                        }
                    });

                    dialog.show();
                    return;
                }
                // Ends like type 2, but it is the only case that tolerates a null activity: it
                // still closes and opens home.
                case 6: {

                    view = LayoutInflater.from(this).inflate(R.layout.dlog_generic, null);
                    Window _window = dialog.getWindow();
                    if (_window != null)
                        _window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    dialog.setContentView(view);

                    title = view.findViewById(R.id.tvTitle);
                    message = view.findViewById(R.id.tvMessage);
                    btnPositive = view.findViewById(R.id.btnPositive);
                    btnNegative = view.findViewById(R.id.btnNegative);

                    title.setTypeface(typeface);
                    message.setTypeface(typeface);
                    btnPositive.setTypeface(typeface);
                    btnNegative.setTypeface(typeface);

                    title.setText(R.string.alert_connection_error_title);
                    message.setText(R.string.alert_connection_error_msg);
                    message.setGravity(Gravity.CENTER);
                    btnNegative.setVisibility(Button.GONE);
                    btnPositive.setText(R.string.btn_ok);

                    btnPositive.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (dialog != null)
                                dialog.cancel();
                            dialog = null;
                            if (activity != null) {
                                activity.finish();
                            }
                            Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
                            intent.putExtra("showSplash", false);
                            startActivity(intent);
                        }
                    });

                    dialog.show();
                    return;
                }
                // Ends like type 2. The code is formatted into the title as given, unlike type 5,
                // which negates it first.
                case 7: {
                    view = LayoutInflater.from(this).inflate(R.layout.dlog_generic, null);
                    Window _window = dialog.getWindow();
                    if (_window != null)
                        _window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    dialog.setContentView(view);

                    title = view.findViewById(R.id.tvTitle);
                    message = view.findViewById(R.id.tvMessage);
                    btnPositive = view.findViewById(R.id.btnPositive);
                    btnNegative = view.findViewById(R.id.btnNegative);

                    title.setTypeface(typeface);
                    message.setTypeface(typeface);
                    btnPositive.setTypeface(typeface);
                    btnNegative.setTypeface(typeface);

                    // The code is inserted unchanged; for example, 404 appears as 404 in the
                    // title.
                    title.setText(getString(R.string.alert_http_error_title, code));
                    message.setText(R.string.alert_http_general_error_msg);
                    message.setGravity(Gravity.CENTER);
                    btnNegative.setVisibility(Button.GONE);
                    btnPositive.setText(R.string.btn_ok);

                    btnPositive.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (dialog != null)
                                dialog.cancel();
                            dialog = null;
                            activity.finish();
                            Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
                            intent.putExtra("showSplash", false);
                            startActivity(intent);
                        }
                    });
                    dialog.show();
                    return;
                }
                // Only closes the dialog, so the screen that asked for it stays open.
                case 10: {
                    view = LayoutInflater.from(this).inflate(R.layout.dlog_generic, null);
                    Window _window = dialog.getWindow();
                    if (_window != null)
                        _window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    dialog.setContentView(view);

                    title = view.findViewById(R.id.tvTitle);
                    message = view.findViewById(R.id.tvMessage);
                    btnPositive = view.findViewById(R.id.btnPositive);
                    btnNegative = view.findViewById(R.id.btnNegative);

                    title.setTypeface(typeface);
                    message.setTypeface(typeface);
                    btnPositive.setTypeface(typeface);
                    btnNegative.setTypeface(typeface);

                    title.setText(R.string.alert_internet_connection_error_title);
                    message.setText(R.string.alert_internet_connection_error_msg);
                    message.setGravity(Gravity.CENTER);
                    btnNegative.setVisibility(Button.GONE);
                    btnPositive.setText(R.string.btn_ok);

                    btnPositive.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (dialog != null)
                                dialog.cancel();
                            dialog = null;
                        }
                    });
                    dialog.show();
                    return;
                }
                // Ends like type 2: it finishes the given activity and opens home with no splash.
                case 12: {

                    view = LayoutInflater.from(this).inflate(R.layout.dlog_generic, null);
                    Window _window = dialog.getWindow();
                    if (_window != null)
                        _window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    dialog.setContentView(view);

                    title = view.findViewById(R.id.tvTitle);
                    message = view.findViewById(R.id.tvMessage);
                    btnPositive = view.findViewById(R.id.btnPositive);
                    btnNegative = view.findViewById(R.id.btnNegative);

                    title.setTypeface(typeface);
                    message.setTypeface(typeface);
                    btnPositive.setTypeface(typeface);
                    btnNegative.setTypeface(typeface);



                    title.setText(R.string.alert_connection_error_title);
                    message.setText(R.string.alert_connection_error_act_push_msg);
                    message.setGravity(Gravity.CENTER);
                    btnNegative.setVisibility(Button.GONE);
                    btnPositive.setText(R.string.btn_ok);

                    btnPositive.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (dialog != null)
                                dialog.cancel();
                            dialog = null;
                            activity.finish();
                            Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
                            intent.putExtra("showSplash", false);
                            startActivity(intent);
                        }
                    });

                    dialog.show();
                    return;
                }
                // Ends like type 2.
                case 13: {

                    view = LayoutInflater.from(this).inflate(R.layout.dlog_generic, null);
                    Window _window = dialog.getWindow();
                    if (_window != null)
                        _window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    dialog.setContentView(view);

                    title = view.findViewById(R.id.tvTitle);
                    message = view.findViewById(R.id.tvMessage);
                    btnPositive = view.findViewById(R.id.btnPositive);
                    btnNegative = view.findViewById(R.id.btnNegative);

                    title.setTypeface(typeface);
                    message.setTypeface(typeface);
                    btnPositive.setTypeface(typeface);
                    btnNegative.setTypeface(typeface);

                    title.setText(R.string.alert_account_exits_title);
                    message.setText(R.string.alert_account_exits_msg);
                    message.setGravity(Gravity.CENTER);
                    btnNegative.setVisibility(Button.GONE);
                    btnPositive.setText(R.string.btn_ok);
                    btnPositive.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (dialog != null)
                                dialog.cancel();
                            dialog = null;
                            activity.finish();
                            Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
                            intent.putExtra("showSplash", false);
                            startActivity(intent);
                        }
                    });
                    dialog.show();
                    return;
                }
                // Ends like type 2.
                case 15: {
                    view = LayoutInflater.from(this).inflate(R.layout.dlog_generic, null);
                    Window _window = dialog.getWindow();
                    if (_window != null)
                        _window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    dialog.setContentView(view);

                    title = view.findViewById(R.id.tvTitle);
                    message = view.findViewById(R.id.tvMessage);
                    btnPositive = view.findViewById(R.id.btnPositive);
                    btnNegative = view.findViewById(R.id.btnNegative);

                    title.setTypeface(typeface);
                    message.setTypeface(typeface);
                    btnPositive.setTypeface(typeface);
                    btnNegative.setTypeface(typeface);



                    title.setText(R.string.alert_invalid_push_title);
                    message.setText(R.string.alert_invalid_push_msg);
                    message.setGravity(Gravity.CENTER);
                    btnNegative.setVisibility(Button.GONE);
                    btnPositive.setText(R.string.btn_ok);
                    btnPositive.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (dialog != null)
                                dialog.cancel();
                            dialog = null;
                            activity.finish();
                            Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
                            intent.putExtra("showSplash", false);
                            startActivity(intent);
                        }
                    });
                    dialog.show();
                    return;
                }
                // Ends like type 2.
                case 19: {
                    view = LayoutInflater.from(this).inflate(R.layout.dlog_generic, null);
                    Window _window = dialog.getWindow();
                    if (_window != null)
                        _window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    dialog.setContentView(view);

                    title = view.findViewById(R.id.tvTitle);
                    message = view.findViewById(R.id.tvMessage);
                    btnPositive = view.findViewById(R.id.btnPositive);
                    btnNegative = view.findViewById(R.id.btnNegative);

                    title.setTypeface(typeface);
                    message.setTypeface(typeface);
                    btnPositive.setTypeface(typeface);
                    btnNegative.setTypeface(typeface);

                    title.setText(R.string.alert_reg_welcome_title);
                    message.setText(R.string.alert_reg_welcome_msg);
                    message.setGravity(Gravity.CENTER);
                    btnNegative.setVisibility(Button.GONE);
                    btnPositive.setText(R.string.btn_ok);
                    btnPositive.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (dialog != null)
                                dialog.cancel();
                            dialog = null;
                            activity.finish();
                            Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
                            intent.putExtra("showSplash", false);
                            startActivity(intent);
                        }
                    });
                    dialog.show();
                    return;
                }
                // Only closes the dialog.
                case 23: {
                    view = LayoutInflater.from(this).inflate(R.layout.dlog_generic, null);
                    Window _window = dialog.getWindow();
                    if (_window != null)
                        _window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    dialog.setContentView(view);

                    title = view.findViewById(R.id.tvTitle);
                    message = view.findViewById(R.id.tvMessage);
                    btnPositive = view.findViewById(R.id.btnPositive);
                    btnNegative = view.findViewById(R.id.btnNegative);

                    title.setTypeface(typeface);
                    message.setTypeface(typeface);
                    btnPositive.setTypeface(typeface);
                    btnNegative.setTypeface(typeface);

                    title.setText(R.string.alert_cannot_process_tx_title);
                    message.setText(R.string.alert_cannot_process_tx_msg_auth_fail);
                    message.setGravity(Gravity.CENTER);
                    btnNegative.setVisibility(Button.GONE);
                    btnPositive.setText(R.string.btn_ok);
                    btnPositive.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (dialog != null)
                                dialog.cancel();
                            dialog = null;
                        }
                    });
                    dialog.show();
                    return;
                }
                // Only closes the dialog; it uses the same title as type 23 with a different
                // message.
                case 21: {
                    view = LayoutInflater.from(this).inflate(R.layout.dlog_generic, null);
                    Window _window = dialog.getWindow();
                    if (_window != null)
                        _window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    dialog.setContentView(view);

                    title = view.findViewById(R.id.tvTitle);
                    message = view.findViewById(R.id.tvMessage);
                    btnPositive = view.findViewById(R.id.btnPositive);
                    btnNegative = view.findViewById(R.id.btnNegative);

                    title.setTypeface(typeface);
                    message.setTypeface(typeface);
                    btnPositive.setTypeface(typeface);
                    btnNegative.setTypeface(typeface);

                    title.setText(R.string.alert_cannot_process_tx_title);
                    message.setText(R.string.alert_cannot_process_tx_msg);
                    message.setGravity(Gravity.CENTER);
                    btnNegative.setVisibility(Button.GONE);
                    btnPositive.setText(R.string.btn_ok);
                    btnPositive.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (dialog != null)
                                dialog.cancel();
                            dialog = null;
                        }
                    });


                    dialog.show();
                    return;
                }
                // Ends like type 2.
                case 20: {
                    view = LayoutInflater.from(this).inflate(R.layout.dlog_generic, null);
                    Window _window = dialog.getWindow();
                    if (_window != null)
                        _window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    dialog.setContentView(view);

                    title = view.findViewById(R.id.tvTitle);
                    message = view.findViewById(R.id.tvMessage);
                    btnPositive = view.findViewById(R.id.btnPositive);
                    btnNegative = view.findViewById(R.id.btnNegative);

                    title.setTypeface(typeface);
                    message.setTypeface(typeface);
                    btnPositive.setTypeface(typeface);
                    btnNegative.setTypeface(typeface);

                    title.setText(R.string.alert_cannot_pull_tx_title);
                    message.setText(R.string.alert_cannot_pull_tx_msg);
                    message.setGravity(Gravity.CENTER);
                    btnNegative.setVisibility(Button.GONE);
                    btnPositive.setText(R.string.btn_ok);
                    btnPositive.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (dialog != null)
                                dialog.cancel();
                            dialog = null;
                            activity.finish();
                            Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
                            intent.putExtra("showSplash", false);
                            startActivity(intent);
                        }
                    });
                    dialog.show();
                    return;
                }
                // authenticateFingerprint uses this type when no fingerprint is registered; the
                // dialog only closes.
                case 24: {

                    view = LayoutInflater.from(this).inflate(R.layout.dlog_generic, null);
                    Window _window = dialog.getWindow();
                    if (_window != null)
                        _window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    dialog.setContentView(view);

                    title = view.findViewById(R.id.tvTitle);
                    message = view.findViewById(R.id.tvMessage);
                    btnPositive = view.findViewById(R.id.btnPositive);
                    btnNegative = view.findViewById(R.id.btnNegative);

                    title.setTypeface(typeface);
                    message.setTypeface(typeface);
                    btnPositive.setTypeface(typeface);
                    btnNegative.setTypeface(typeface);

                    title.setText(R.string.action_finger_scanner_enable);
                    message.setText(R.string.no_enrolled_fingerprints);
                    message.setGravity(Gravity.CENTER);
                    btnNegative.setVisibility(Button.GONE);
                    btnPositive.setText(R.string.btn_ok);
                    btnPositive.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (dialog != null)
                                dialog.cancel();
                            dialog = null;
                        }
                    });
                    dialog.show();
                    return;
                }
                // authenticateFingerprint uses this type when fingerprints are not supported; the
                // dialog only closes.
                case 27: {

                    view = LayoutInflater.from(this).inflate(R.layout.dlog_generic, null);
                    Window _window = dialog.getWindow();
                    if (_window != null)
                        _window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    dialog.setContentView(view);

                    title = view.findViewById(R.id.tvTitle);
                    message = view.findViewById(R.id.tvMessage);
                    btnPositive = view.findViewById(R.id.btnPositive);
                    btnNegative = view.findViewById(R.id.btnNegative);

                    title.setTypeface(typeface);
                    message.setTypeface(typeface);
                    btnPositive.setTypeface(typeface);
                    btnNegative.setTypeface(typeface);

                    title.setText(R.string.action_finger_scanner_enable);
                    message.setText(R.string.no_enrolled_fingerprints);
                    message.setGravity(Gravity.CENTER);
                    btnNegative.setVisibility(Button.GONE);
                    btnPositive.setText(R.string.btn_ok);
                    btnPositive.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (dialog != null)
                                dialog.cancel();
                            dialog = null;
                        }
                    });
                    dialog.show();
                    return;
                }
                // The only type with two buttons. OK clears gcmTokenAlreadyRegistered in
                // appSettings, while Retry, placed on the negative button, resends the stored
                // token.
                case 29: {

                    view = LayoutInflater.from(this).inflate(R.layout.dlog_generic, null);
                    Window _window = dialog.getWindow();
                    if (_window != null)
                        _window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    dialog.setContentView(view);

                    title = view.findViewById(R.id.tvTitle);
                    message = view.findViewById(R.id.tvMessage);
                    btnPositive = view.findViewById(R.id.btnPositive);
                    btnNegative = view.findViewById(R.id.btnNegative);

                    title.setTypeface(typeface);
                    message.setTypeface(typeface);
                    btnPositive.setTypeface(typeface);
                    btnNegative.setTypeface(typeface);

                    title.setText(R.string.activation_failed_title);
                    message.setText(R.string.alert_send_pushid_fail_msg);
                    message.setGravity(Gravity.CENTER);

                    btnPositive.setText(R.string.btn_ok);
                    btnPositive.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (dialog != null)
                                dialog.cancel();
                            dialog = null;
                            // Writing false marks the push token as not registered, so anything
                            // that reads this flag from appSettings treats registration as still
                            // to be done.
                            SharedPreferences sharedPrefs = getSharedPreferences("appSettings", Context.MODE_PRIVATE);
                            sharedPrefs.edit().putBoolean("gcmTokenAlreadyRegistered", false).apply();
                        }
                    });
                    btnNegative.setText(R.string.btn_retry);
                    btnNegative.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (dialog != null)
                                dialog.cancel();
                            dialog = null;
                            // Resends the token saved by RegisterGcmTask under gcmToken, or an
                            // empty string if none was saved, to the gateway remembered by
                            // preRegisterGcm. A null or empty gatewayUrl makes SendGcmTokenTask
                            // use the gateway stored in preferences.
                            SharedPreferences preferences = getSharedPreferences("appSettings", MODE_PRIVATE);
                            String token = preferences.getString("gcmToken", "");
                            sendGcmTokenToServer(token, activity, gatewayUrl);
                        }
                    });
                    dialog.show();
                    return;
                }
                // Only closes the dialog; message text comes from getString rather than a resource
                // id, with the same result.
                case 30: {
                    view = LayoutInflater.from(this).inflate(R.layout.dlog_generic, null);
                    Window _window = dialog.getWindow();
                    if (_window != null)
                        _window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    dialog.setContentView(view);

                    title = view.findViewById(R.id.tvTitle);
                    message = view.findViewById(R.id.tvMessage);
                    btnPositive = view.findViewById(R.id.btnPositive);
                    btnNegative = view.findViewById(R.id.btnNegative);

                    title.setTypeface(typeface);
                    message.setTypeface(typeface);
                    btnPositive.setTypeface(typeface);
                    btnNegative.setTypeface(typeface);

                    title.setText(R.string.activation_failed_title);
                    message.setText(getString(R.string.alert_send_bio_hash_fail_msg));
                    message.setGravity(Gravity.CENTER);
                    btnNegative.setVisibility(Button.GONE);
                    btnPositive.setText(R.string.btn_ok);

                    btnPositive.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (dialog != null)
                                dialog.cancel();
                            dialog = null;
                        }
                    });

                    dialog.show();
                    return;
                }

                // Only closes the dialog.
                case 31: {
                    view = LayoutInflater.from(this).inflate(R.layout.dlog_generic, null);
                    Window _window = dialog.getWindow();
                    if (_window != null)
                        _window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    dialog.setContentView(view);

                    title = view.findViewById(R.id.tvTitle);
                    message = view.findViewById(R.id.tvMessage);
                    btnPositive = view.findViewById(R.id.btnPositive);
                    btnNegative = view.findViewById(R.id.btnNegative);

                    title.setTypeface(typeface);
                    message.setTypeface(typeface);
                    btnPositive.setTypeface(typeface);
                    btnNegative.setTypeface(typeface);

                    title.setText(R.string.activation_failed_title);
                    message.setText(getString(R.string.alert_del_bio_hash_fail_msg));
                    message.setGravity(Gravity.CENTER);
                    btnNegative.setVisibility(Button.GONE);
                    btnPositive.setText(R.string.btn_ok);

                    btnPositive.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (dialog != null)
                                dialog.cancel();
                            dialog = null;
                        }
                    });

                    dialog.show();
                    return;
                }

                // Only closes the dialog.
                case 32: {
                    view = LayoutInflater.from(this).inflate(R.layout.dlog_generic, null);
                    Window _window = dialog.getWindow();
                    if (_window != null)
                        _window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    dialog.setContentView(view);

                    title = view.findViewById(R.id.tvTitle);
                    message = view.findViewById(R.id.tvMessage);
                    btnPositive = view.findViewById(R.id.btnPositive);
                    btnNegative = view.findViewById(R.id.btnNegative);

                    title.setTypeface(typeface);
                    message.setTypeface(typeface);
                    btnPositive.setTypeface(typeface);
                    btnNegative.setTypeface(typeface);

                    title.setText(R.string.activation_failed_title);
                    message.setText(getString(R.string.alert_no_accounts_err_msg));
                    message.setGravity(Gravity.CENTER);
                    btnNegative.setVisibility(Button.GONE);
                    btnPositive.setText(R.string.btn_ok);

                    btnPositive.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (dialog != null)
                                dialog.cancel();
                            dialog = null;
                        }
                    });

                    dialog.show();
                    return;
                }
                // Only closes the dialog.
                case 33: {
                    view = LayoutInflater.from(this).inflate(R.layout.dlog_generic, null);
                    Window _window = dialog.getWindow();
                    if (_window != null)
                        _window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    dialog.setContentView(view);

                    title = view.findViewById(R.id.tvTitle);
                    message = view.findViewById(R.id.tvMessage);
                    btnPositive = view.findViewById(R.id.btnPositive);
                    btnNegative = view.findViewById(R.id.btnNegative);

                    title.setTypeface(typeface);
                    message.setTypeface(typeface);
                    btnPositive.setTypeface(typeface);
                    btnNegative.setTypeface(typeface);

                    title.setText(R.string.alert_account_exits_title);
                    message.setText(R.string.alert_wrong_pin);
                    message.setGravity(Gravity.CENTER);
                    btnNegative.setVisibility(Button.GONE);
                    btnPositive.setText(R.string.btn_ok);

                    btnPositive.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (dialog != null)
                                dialog.cancel();
                            dialog = null;
                        }
                    });
                    dialog.show();
                    return;
                }
                // Only closes the dialog.
                case 34: {
                    view = LayoutInflater.from(this).inflate(R.layout.dlog_generic, null);
                    Window _window = dialog.getWindow();
                    if (_window != null)
                        _window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    dialog.setContentView(view);

                    title = view.findViewById(R.id.tvTitle);
                    message = view.findViewById(R.id.tvMessage);
                    btnPositive = view.findViewById(R.id.btnPositive);
                    btnNegative = view.findViewById(R.id.btnNegative);

                    title.setTypeface(typeface);
                    message.setTypeface(typeface);
                    btnPositive.setTypeface(typeface);
                    btnNegative.setTypeface(typeface);

                    title.setText(R.string.alert_invalid_gateway_url_title);
                    message.setText(R.string.alert_invalid_gateway_url_msg_txt);
                    message.setGravity(Gravity.CENTER);
                    btnNegative.setVisibility(Button.GONE);
                    btnPositive.setText(R.string.btn_ok);

                    btnPositive.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (dialog != null)
                                dialog.cancel();
                            dialog = null;
                        }
                    });
                    dialog.show();
                    return;
                }
                // Closing finishes the given activity and opens no other screen, so the app
                // returns to whatever is beneath it.
                case 35: {
                    view = LayoutInflater.from(this).inflate(R.layout.dlog_generic, null);
                    Window _window = dialog.getWindow();
                    if (_window != null)
                        _window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    dialog.setContentView(view);

                    title = view.findViewById(R.id.tvTitle);
                    message = view.findViewById(R.id.tvMessage);
                    btnPositive = view.findViewById(R.id.btnPositive);
                    btnNegative = view.findViewById(R.id.btnNegative);

                    title.setTypeface(typeface);
                    message.setTypeface(typeface);
                    btnPositive.setTypeface(typeface);
                    btnNegative.setTypeface(typeface);

                    title.setText(R.string.error_title);
                    message.setText(R.string.samsumg_dex_error);
                    message.setGravity(Gravity.CENTER);
                    btnNegative.setVisibility(Button.GONE);
                    btnPositive.setText(R.string.btn_ok);

                    btnPositive.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (dialog != null)
                                dialog.cancel();
                            dialog = null;
                            activity.finish();
                        }
                    });
                    dialog.show();
                    return;
                }
            }
        } catch (Exception e) {
            // the dialog could not be shown; nothing else to do
        }
    }


    /**
     * Returns false when the connectivity service is unavailable or no network is active. It
     * relies on the NetworkInfo API, so it reflects only the active default network.
     */
    protected boolean isNetworkConnected() {
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr != null ? connMgr.getActiveNetworkInfo() : null;
        return networkInfo != null && networkInfo.isConnected();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A receiver still registered when the activity is destroyed is unregistered here; without
        // this the system reports a leaked receiver.
        if (connectivityReceiver != null) {
            unregisterReceiver(connectivityReceiver);
            connectivityReceiver = null;
        }
    }

    /**
     * Queries the SDK and stores both results in static fields, so other screens read whatever the
     * latest resumed activity found.
     */
    private void checkFingerprintStatus() {
        try {
            fingerprintSupported = EzTokenSDK.isFingerprintSupported(this);
            fingerprintRegistered = EzTokenSDK.isFingerprintRegistered(this);
        } catch (Exception e) {
            fingerprintSupported = false;
            fingerprintRegistered = false;
        }
    }

    /**
     * Starts push registration at once when a network is up; otherwise it registers a one-time
     * connectivity receiver that starts it on the first connected broadcast. fromWhere is not read
     * in this method.
     */
    protected void preRegisterGcm(final Activity activity, String fromWhere, final String gatewayURL) {
        EzTokenApplication.logDebug(">> preRegisterGCM gatwayURL " + gatewayURL);
        // Kept so that error dialog 29's Retry button can post to the same gateway later.
        this.gatewayUrl = gatewayURL;
        //check if network is Connected...
        if (!isNetworkConnected()) {
            // A second call while offline adds no second receiver. The existing one keeps the
            // activity and gateway captured by the first call, and only the gatewayUrl field takes
            // the new value.
            if (connectivityReceiver == null) {
                connectivityReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {

                        boolean connected;
                        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                        NetworkInfo networkInfo = connMgr != null ? connMgr.getActiveNetworkInfo() : null;
                        connected = networkInfo != null && networkInfo.isConnected();
                        // Broadcasts that still show no connection are ignored, so the receiver
                        // keeps waiting.
                        if (connected) {
                            registerGcmToken(activity, gatewayURL);

                            // The receiver unregisters itself after the first successful start,
                            // and clears the field so onDestroy does not unregister it a second
                            // time.
                            if (connectivityReceiver != null) {
                                unregisterReceiver(this);
                                connectivityReceiver = null;
                            }
                        }
                    }
                };
                // Without a handler argument, the broadcast runs on the main thread, so
                // registerGcmToken starts its AsyncTask from there.
                registerReceiver(connectivityReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
            }
        } else {
            registerGcmToken(activity, gatewayURL);
        }
    }

    /**
     * Holds both activities through weak references, so a slow token request does not keep either
     * alive. Each step reads the references again before using them.
     */
    private static class RegisterGcmTask extends AsyncTask<Void, Void, String> {
        private final WeakReference<SuperActivity> activityRef;
        private final WeakReference<Activity> hostActivityRef;
        private final String gatewayUrl;

        RegisterGcmTask(SuperActivity activity, Activity hostActivity, String gatewayURL) {
            activityRef = new WeakReference<>(activity);
            hostActivityRef = new WeakReference<>(hostActivity);
            gatewayUrl = gatewayURL;
        }

        @Override
        protected String doInBackground(Void... voids) {
            return fetchToken(voids);
        }

        @Override
        protected void onPostExecute(String token) {
            handleToken(token);
        }

        /**
         * Runs on the AsyncTask background thread because getToken blocks on the network. The
         * sender id comes from the gcm_project_number string and the scope is FCM. An IOException
         * is logged and yields null.
         */
        protected String fetchToken(Void... params) {
            String regId = null;
            // The activity may have been collected while the task waited to run.
            SuperActivity activity = activityRef.get();
            if (activity == null)
                return null;
            String senderId = activity.getString(R.string.gcm_project_number);
            FirebaseInstanceId firebaseInstanceId = FirebaseInstanceId.getInstance();
            try {
                regId = firebaseInstanceId.getToken(senderId, "FCM");
            } catch (IOException ex) {
                EzTokenApplication.logDebug(">>> RegisterGCMTask doInBackground exception " + ex.getMessage());
                ex.printStackTrace();
            }
            return regId;
        }

        /**
         * Runs on the main thread. A non-empty token is saved under gcmToken in appSettings before
         * being sent, so dialog 29's Retry and showTokenInfo can read it later. A null or empty
         * token shows dialog 29 instead.
         */
        protected void handleToken(String regid) {
            EzTokenApplication.logDebug(">>> RegisterGCMTask onPostExecute " + regid);
            // Nothing is left to report to once the activity has been collected.
            final SuperActivity activity = activityRef.get();
            if (activity == null)
                return;
            if (regid != null && regid.length() > 0) {
                activity.getSharedPreferences("appSettings", MODE_PRIVATE).edit().putString("gcmToken", regid).apply();
                // hostActivityRef may already have been collected; in that case null is passed on
                // and later reaches dialog 29 as its activity.
                activity.sendGcmTokenToServer(regid, hostActivityRef.get(), gatewayUrl);
            } else {
                // runOnUiThread runs the runnable at once when it is already on the main thread,
                // which onPostExecute is.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.showErrorDialog(29, 0, hostActivityRef.get());
                    }
                });
            }
        }
    }

    private void registerGcmToken(Activity activity, String gatewayURL) {
        // Each call makes a new task. AsyncTask.execute uses the app-wide serial executor, so this
        // waits behind any other AsyncTask that is already running.
        new RegisterGcmTask(this, activity, gatewayURL).execute();
    }

    private void sendGcmTokenToServer(String token, Activity activity, String gatewayURL) {
        // The token, host activity and gateway are copied into the task so that it does not depend
        // on this activity's fields changing while it runs.
        new SendGcmTokenTask(this, token, activity, gatewayURL).execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fingerprint support is checked again on each resume, since the user may have enrolled or
        // removed fingerprints in system settings meanwhile.
        checkFingerprintStatus();
    }

    /**
     * Shows a spinner with the given title and message in the shared dialog layout. It is not
     * cancelable and has no buttons, so it stays until dismissProgressDialog is called. A second
     * call replaces the field without closing the first dialog.
     */
    protected void showProgressDialog(String title, String message) {
        progressDialog = new Dialog(this, R.style.MyDialogTheme);
        progressDialog.setCancelable(false);

        View view = LayoutInflater.from(this).inflate(R.layout.dlog_generic, null);
        Window progressDialogWindow = progressDialog.getWindow();
        if (progressDialogWindow != null) {
            progressDialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        progressDialog.setContentView(view);

        ProgressBar clockProgress = view.findViewById(R.id.processing);
        // mutate gives this bar its own copy of the drawable, so the colour filter does not tint
        // other spinners loaded from the same resource.
        Drawable mDrawable = clockProgress.getIndeterminateDrawable().mutate();
        mDrawable.setColorFilter(getResources().getColor(R.color.statusbar), PorterDuff.Mode.MULTIPLY);
        clockProgress.setIndeterminateDrawable(mDrawable);
        clockProgress.setVisibility(View.VISIBLE);


        TextView titleTV = view.findViewById(R.id.tvTitle);
        TextView messageTV = view.findViewById(R.id.tvMessage);
        Button btnPositive = view.findViewById(R.id.btnPositive);
        Button btnNegative = view.findViewById(R.id.btnNegative);

        titleTV.setTypeface(typeface);
        messageTV.setTypeface(typeface);
        btnPositive.setTypeface(typeface);
        btnNegative.setTypeface(typeface);

        titleTV.setText(title);
        messageTV.setText(message);
        messageTV.setGravity(Gravity.CENTER);
        // Both buttons are hidden; the user has no way to close this dialog.
        btnPositive.setVisibility(Button.GONE);
        btnNegative.setVisibility(Button.GONE);

        progressDialog.show();
    }

    protected void showSetPinProgress() {
        // Uses the same progress dialog with the set-PIN title and message; dismissProgressDialog
        // closes it.
        showProgressDialog(getString(R.string.set_pin_process_title), getString(R.string.set_pin_process_message));
    }

    protected void dismissProgressDialog() {
        // A dialog that exists but is no longer showing stays in the field and is replaced by the
        // next showProgressDialog.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
            progressDialog = null;
        }
    }

    /**
     * Fetches a token in the background and writes a short hash comparison into tvToken. The
     * TextView is held weakly, so it is skipped if it has been collected by the time the result
     * arrives.
     */
    protected void updateGcmTokenInfo(String gcmToken, TextView tvToken) {
        EzTokenApplication.logDebug(">> calling updateGCMTokenInfo in super...");
        new UpdateGcmInfoTask(this, gcmToken, tvToken, typeface).execute();
    }

    /**
     * Carries the activity's typeface with it, so the TextView can be restyled without reading the
     * activity's field.
     */
    private static class UpdateGcmInfoTask extends AsyncTask<Object, Object, String> {
        private final WeakReference<SuperActivity> activityRef;
        private final String token;
        private final WeakReference<TextView> viewRef;
        private final Typeface typeface;

        UpdateGcmInfoTask(SuperActivity activity,
        String gcmToken, TextView textView, Typeface typeface) {
            activityRef = new WeakReference<>(activity);
            token = gcmToken;
            viewRef = new WeakReference<>(textView);
            this.typeface = typeface;
        }

        @Override
        protected String doInBackground(Object... params) {
            return fetchToken(params);
        }

        @Override
        protected void onPostExecute(String gcmToken) {
            showTokenInfo(gcmToken);
        }

        /**
         * Runs off the main thread. The token given to the task is passed as the first argument of
         * getToken, with the FCM scope, and an IOException yields null.
         */
        protected String fetchToken(Object... params) {
            FirebaseInstanceId instance = FirebaseInstanceId.getInstance();
            String ret = null;
            instance.c();
            try {
                ret = instance.getToken(token, "FCM");
                EzTokenApplication.logDebug(">> got token " + ret);
            } catch (IOException e) {
                EzTokenApplication.logDebug(">> firebaseInstanceId exception " + e.getMessage());
                e.printStackTrace();
            }
            return ret;
        }

        /**
         * Compares the stored token with the fetched one. When both are present but differ, it
         * shows the first 16 hex digits of each MD5 hash on two lines, stored first. When they are
         * equal it shows one 16-digit line. When no token is stored or the fetch returned null, it
         * shows the gcmRegTokenNA text.
         */
        protected void showTokenInfo(String newToken) {

            EzTokenApplication.logDebug(">> UpdateGCMInfoTask in onPostExecute...");
            SuperActivity activity = activityRef.get();

            if (activity == null) {
                return;
            }

            TextView textView = viewRef.get();
            if (typeface != null && textView != null)
                textView.setTypeface(typeface);

            // getStoredGcmToken returns an empty string rather than null when nothing is saved, so
            // md5Hex receives a non-null value here.
            final String gcmToken = activity.getStoredGcmToken();
            String oldHash = activity.md5Hex(gcmToken);

            if (gcmToken != null && !gcmToken.equals("") && newToken != null) {
                if (!gcmToken.equals(newToken)) {
                    String hash = activity.md5Hex(newToken);
                    String display = null;
                    if (oldHash != null && hash != null) {
                        // A 32-digit hash is cut to its first 16 digits, so two different tokens
                        // can be compared at a glance in the same TextView.
                        display = oldHash.substring(0, 16) + "\n" + hash.substring(0, 16);
                    }
                    if (textView != null) {
                        textView.setText(display);
                    }
                } else {
                    if (oldHash != null && textView != null)
                        textView.setText(oldHash.substring(0, 16));
                }
            } else {
                if (textView != null)
                    textView.setText(activityRef.get().getString(R.string.gcmRegTokenNA));
            }
        }
    }

    /**
     * Posts a push token to a gateway and passes the reply back to the activity. Like
     * RegisterGcmTask, it holds both activities weakly.
     */
    private static class SendGcmTokenTask extends AsyncTask<String, String, String> {
        private final WeakReference<SuperActivity> activityRef;
        private final WeakReference<Activity> hostActivityRef;
        private final String token;
        private final String gatewayUrl;

        SendGcmTokenTask(SuperActivity activity, String gcmToken, Activity hostActivity, String gatewayURL) {
            activityRef = new WeakReference<>(activity);
            hostActivityRef = new WeakReference<>(hostActivity);
            token = gcmToken;
            gatewayUrl = gatewayURL;
        }

        @Override
        protected String doInBackground(String... voids) {
            return postToken(voids);
        }

        @Override
        protected void onPostExecute(String result) {
            handleResponse(result);
        }

        /**
         * Returns null when the activity has been collected. Otherwise it returns whatever
         * HttpClient.post gives back, or an Error-prefixed string when building the JSON body
         * fails.
         */
        protected String postToken(String... params) {
            String response = null;
            if (activityRef.get() == null)
                return null;

            // A null or empty gateway falls back to the gateway stored in preferences;
            // handleResponse repeats the same choice.
            String tokenURL = gatewayUrl == null || gatewayUrl.length() == 0 ? AppPreferences.getInstance(activityRef.get()).getGatewayURL() : gatewayUrl;

            // Describes the device as a small JSON object with OS name and version, model and
            // manufacturer, sent in the Device-Info header. sendBiometricData builds the same
            // header.
            String deviceInfoStr = "{\"os\":{\"name\":\"Android\",\"version\":\"" + Build.VERSION.RELEASE + "\"},\"model\":\"" + Build.MODEL + "\",\"manufacturer\":{\"name\":\"" + Build.MANUFACTURER + "\"}}";
            HashMap<String, String> headers = new HashMap<String, String>();
            headers.put("Device-Info", deviceInfoStr);

            try {
                JSONObject payload = new JSONObject();
                // The body carries the app push id from preferences, the token, and the device
                // type Android.
                payload.put("appPushId", AppPreferences.getInstance(activityRef.get()).fetchPushId());
                payload.put("deviceToken", token);
                payload.put("deviceType", "Android");
                response = HttpClient.getInstance(activityRef.get()).post(activityRef.get(), tokenURL + "/ezcommsgr-app/rest/engine/push/amazon/regPushAppDevOpen", headers, payload.toString());
            } catch (JSONException e) {
                e.printStackTrace();
                // A JSON error becomes a string starting with Error, which handleResponse treats
                // the same as a failed request.
                return "Error\nJSONException making activation http call: " + e.getMessage();
            }

            return response;
        }


        /**
         * Runs on the main thread. Null or Error-prefixed replies show dialog 29. A reply starting
         * with CertPathValidatorException goes to onGcmTokenChanged. Any other reply is parsed by
         * handlePostGcmTokenResult.
         */
        protected void handleResponse(String res) {

            EzTokenApplication.logDebug(">>> SendGCMTokenTask onPostExecute " + res);

            SuperActivity activity = activityRef.get();

            if (res == null || res.startsWith("Error")) {
                if (activity != null) {
                    activity.showErrorDialog(29, 0, hostActivityRef.get());
                }
                return;
            }

            if (res.startsWith("CertPathValidatorException")) {
                if (activity != null) {
                    activity.onGcmTokenChanged(token);
                }
            } else {
                if(activityRef.get() != null) {
                    // Chooses the gateway the same way postToken did, so the registered-gateway
                    // list records the URL that was actually posted to.
                    String gatewayURL = gatewayUrl == null || gatewayUrl.length() == 0 ? AppPreferences.getInstance(activityRef.get()).getGatewayURL() : gatewayUrl;
                    // The SuperActivity itself, not the host activity, is passed on, so any dialog
                    // 29 raised from the result uses this activity for its Retry.
                    activityRef.get().handlePostGcmTokenResult(res, activityRef.get(), gatewayURL);
                }

            }
        }
    }

    private String getStoredGcmToken() {
        // Returns an empty string when no token was ever saved.
        SharedPreferences sharedPrefs = getSharedPreferences("appSettings", Context.MODE_PRIVATE);
        return sharedPrefs.getString("gcmToken", "");
    }

    private void onGcmTokenChanged(String regid) {

    }

    /**
     * Returns the MD5 of the string's bytes in the platform default charset, as 32 lowercase hex
     * digits. BigInteger drops leading zero digits, so %32s pads on the left with spaces, which
     * are then turned into zeros; a digest whose first byte is 0x0a gives 31 digits and gains one
     * leading 0. A null message throws a NullPointerException.
     */
    private String md5Hex(String message) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] thedigest = md.digest(message.getBytes());
            return String.format("%32s", new BigInteger(1, thedigest).toString(16)).replace(' ', '0');
        } catch (NoSuchAlgorithmException e) {
            EzTokenApplication.logDebug("Exception while getting digest " + e);
            e.printStackTrace();
            // Returns null only when the MD5 algorithm is unavailable; callers check for null
            // before taking a substring.
            return null;
        }
    }

    protected String getStoredPinHash() {
        // Delegates fully to BiometricHelper, passing this activity as the context.
        BiometricHelper biometricHelper = BiometricHelper.getInstance(this);
        return biometricHelper.getSecuredPIN(this);
    }

    /**
     * Hashes the bytes with SHA-256 and encodes the 32-byte digest as Base64 without line breaks,
     * which gives 44 characters ending in one '='. Returns null if SHA-256 is unavailable.
     */
    protected String sha256Base64(byte[] bytes) {
        MessageDigest sha256 = null;
        try {
            sha256 = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        if (sha256 != null) {
            // The digest was just created, so reset does nothing here; digest itself also resets
            // the instance afterwards.
            sha256.reset();
            return Base64.encodeToString(sha256.digest(bytes), Base64.NO_WRAP);
        }
        return null;
    }

    /**
     * Records one failed PIN entry in preferences and either warns the user or starts the reset.
     * For example, with a maximum of 5 and 3 stored, the count becomes 4 and one try remains, so
     * the final-attempt message shows; with 4 stored, none remain and the reset dialog opens.
     */
    protected void handlePinAttempt(final Activity activity) {
        AppPreferences pref = AppPreferences.getInstance(this);
        int attempts = pref.getTiltAttempts();
        int maxAttempts = pref.getMaxTiltAttempts();
        attempts++;
        final int remainingAttempts = maxAttempts - attempts;
        // The new count is saved before any dialog appears, so a crash or an exit still counts the
        // attempt.
        pref.setTiltAttempts(attempts);
        // Built before the branch but shown only in the warning branch. In the reset branch it is
        // dropped without being shown.
        final Dialog pinDialog = new Dialog(this, R.style.MyDialogTheme);

        android.view.Window window = pinDialog.getWindow();
        if (window != null)
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        pinDialog.setContentView(R.layout.dlog_generic);
        pinDialog.setCancelable(false);

        TextView title = pinDialog.findViewById(R.id.tvTitle);
        TextView message = pinDialog.findViewById(R.id.tvMessage);
        Button btnPositive = pinDialog.findViewById(R.id.btnPositive);
        Button btnNegative = pinDialog.findViewById(R.id.btnNegative);

        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pinDialog.dismiss();
            }
        });

        btnPositive.setText(R.string.btn_ok);
        btnPositive.setTypeface(typeface);

        btnNegative.setVisibility(Button.GONE);

        message.setTextColor(Color.BLACK);
        message.setGravity(Gravity.CENTER);

        // A remainder of 0 or less triggers the reset, also when the stored count was already past
        // the maximum (the app closed while the reset dialog showed).
        if (remainingAttempts <= 0) {
            showResetAppDialog(activity);

        } else {

            title.setText(R.string.pin_error_title);
            // Two or more remaining tries go into pin_error_msg as a number; exactly one uses the
            // separate final-attempt text.
            message.setText(remainingAttempts > 1 ? (getString(R.string.pin_error_msg, remainingAttempts)) : getString(R.string.pin_error_final_msg));

            pinDialog.show();

            // The typeface is set after show; text views update in place, so the change still
            // appears.
            title.setTypeface(typeface);
            message.setTypeface(typeface);
        }
    }


    /**
     * OK is the only button and the dialog cannot be cancelled, so the user can only accept the
     * reset, which then runs resetApp.
     */
    private void showResetAppDialog(final Activity activity) {
        final Dialog pinDialog = new Dialog(this, R.style.MyDialogTheme);

        android.view.Window window = pinDialog.getWindow();
        if (window != null)
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        pinDialog.setContentView(R.layout.dlog_generic);
        pinDialog.setCancelable(false);

        TextView title = pinDialog.findViewById(R.id.tvTitle);
        TextView message = pinDialog.findViewById(R.id.tvMessage);
        Button btnPositive = pinDialog.findViewById(R.id.btnPositive);
        Button btnNegative = pinDialog.findViewById(R.id.btnNegative);

        btnPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pinDialog.dismiss();
                resetApp(activity);
            }
        });

        btnPositive.setText(R.string.btn_ok);
        btnPositive.setTypeface(typeface);

        btnNegative.setVisibility(Button.GONE);

        message.setTextColor(Color.BLACK);
        message.setGravity(Gravity.CENTER);

        message.setText(getString(R.string.app_reset_msg));
        title.setText(R.string.app_reset_title);
        pinDialog.show();
        title.setTypeface(typeface);
        message.setTypeface(typeface);

    }

    /**
     * Clears preferences and the token store on a background thread. When that task ends, on the
     * main thread, it opens HomeActivity with justFinishedActivation set.
     */
    private void resetApp(final Activity activity) {

        final AppPreferences prefs = AppPreferences.getInstance(this);
        final TokenStore tokenstore = TokenStore.getInstance(this);

        // Each call creates a new cached pool; its thread ends by itself after being idle.
        Task<Void> resetTask = Tasks.call(Executors.newCachedThreadPool(), new Callable<Void>() {
            @Override
            public Void call() {
                prefs.reset();
                tokenstore.clearAll();
                // The given activity is asked to finish from the background thread, after the
                // stores have been cleared.
                activity.finish();
                EzTokenApplication.logDebug(">>> app reset...");
                return null;
            }
        });

        // Without an executor, the listener runs on the main thread. onComplete fires whether the
        // task succeeded or failed, so home opens in both cases.
        resetTask.addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                EzTokenApplication.logDebug(">>> re-starting home activity...");
                Intent intent = new Intent(SuperActivity.this, HomeActivity.class);
                intent.putExtra("justFinishedActivation", true);
                startActivity(intent);
            }
        });
    }

    /**
     * Walks the view tree recursively and sets the shared typeface on every TextView, buttons
     * included, because Button extends TextView. Each view keeps its existing style, so a bold
     * label stays bold in the new font. Views that are neither groups nor text are left as they
     * are.
     */
    protected void applyTypeface(View view) {
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            for (int i = 0; i < vg.getChildCount(); i++) {

                View child = vg.getChildAt(i);
                applyTypeface(child);
            }
        } else if (view instanceof TextView) {
            TextView tv = (TextView) view;
            Typeface existing = tv.getTypeface();
            if (existing != null) {
                int style = existing.getStyle();
                tv.setTypeface(typeface, style);
            } else {
                tv.setTypeface(typeface);
            }
        }
    }


    /**
     * Parses the gateway's reply to the token post. On SUCCESS_OK it clears activationData, sets
     * gcmTokenAlreadyRegistered, records the gateway and may resend the biometric hash. Any other
     * code, or any parse error, shows dialog 29.
     */
    private void handlePostGcmTokenResult(String result, SuperActivity activity,
                                          String gatewayURL) {
        EzTokenApplication.logDebug(">> handlePostGCMTokenSuccess enters " + result);
        int returnCode = 0;
        String errorCode = null;
        try {
            JSONObject json = new JSONObject(result);
            // getString throws when the reply has no code field, and that exception leads to
            // dialog 29 through the catch below.
            errorCode = json.getString("code");

            if (errorCode.equals("SUCCESS_OK")) {
                // Activation data is cleared only on success, so a failed registration keeps it
                // for another try.
                clearActivationData();
                if (activity != null) {
                    SharedPreferences sharedPrefs = activity.getSharedPreferences("appSettings", Context.MODE_PRIVATE);
                    sharedPrefs.edit().putBoolean("gcmTokenAlreadyRegistered", true).apply();

                    // The gateway just registered is appended with a trailing semicolon, once.
                    // Starting from empty, two successes for gateway G give G;.
                    String existingRegisteredGateways = sharedPrefs.getString("registeredPushGateways", "");
                    // The check wraps the list in semicolons so that only whole entries match. For
                    // example, with A; stored and gateway B, the text ;A; does not contain ;B;, so
                    // the list becomes A;B;.
                    if (!(";" + existingRegisteredGateways).contains(";" + gatewayURL + ";"))
                        existingRegisteredGateways += gatewayURL + ";";
                    sharedPrefs.edit().putString("registeredPushGateways", existingRegisteredGateways).apply();

                    String appBiometricHash = AppPreferences.getInstance(activity).getUserBioHash();
                    // Only a non-empty stored bio hash triggers a resend. It posts to the gateway
                    // just registered, with fingerprintSet true and fromSetting false, and the
                    // result code is ignored.
                    if (appBiometricHash != null && appBiometricHash.length() > 0 && !appBiometricHash.equalsIgnoreCase("")) {
                        //Send the biometrichash to server
                        sendBiometricData(true, gatewayURL, false, new ResultCallback() {
                            @Override
                            public void onResult(int result) {

                            }
                        });
                    }
                }
            } else {
                if (activity != null) {
                   activity.showErrorDialog(29, returnCode, activity);
                }
            }
        } catch (Exception e) {
            EzTokenApplication.logDebug(">> handlePostGCMTokenSuccess exception " + e.getMessage());
            if (activity != null) {
                activity.showErrorDialog(29, returnCode, activity);
            }
        }
    }

    /**
     * Treats a push stored less than 30 seconds ago as pending and opens it at once. For example,
     * a push stored 10 seconds earlier gives a delta of 10000 ms, under 30000, so the transaction
     * opens and true is returned; at 40 seconds nothing opens.
     */
    protected boolean hasRecentPushTransaction() {
        boolean hasPush = false;
        final SharedPreferences prefs = getSharedPreferences("pushDataPrefs", Context.MODE_PRIVATE);
        if (prefs.contains("txTimeStamp")) {
            long now = System.currentTimeMillis();
            long txTimeStamp = prefs.getLong("txTimeStamp", -1);
            EzTokenApplication.logDebug(">> found txTimeStamp " + txTimeStamp);
            long delta = now - txTimeStamp;
            EzTokenApplication.logDebug(">> time delta " + delta);
            // A timestamp of -1, the default when reading, never counts as recent even though the
            // key exists.
            if (txTimeStamp != -1 && delta < (1000 * 30)) {
                hasPush = true;
                openPendingTransaction();
            }
        }
        return hasPush;
    }

    /**
     * Reads the stored push, then clears the whole pushDataPrefs file before starting anything, so
     * the same push cannot open twice. If no details were stored, the file is still cleared and
     * nothing opens.
     */
    protected void openPendingTransaction() {
        SharedPreferences prefs = getSharedPreferences("pushDataPrefs", Context.MODE_PRIVATE);
        String txDetails = prefs.getString("txDetails", null);
        String pendingGatewayURL = prefs.getString("gatewayUrl", null);
        String pendingTxSno = prefs.getString("txSno", null);
        prefs.edit().clear().apply();
        if (txDetails != null) {
            Intent intent = new Intent(this, TransactionDetailsActivity.class);
            Bundle bundle = new Bundle();
            // The details go under com.parse.Data with isFromService set, along with the gateway
            // and the transaction serial saved with the push.
            bundle.putString("com.parse.Data", txDetails);
            bundle.putBoolean("isFromService", true);
            bundle.putString("gatewayUrl", pendingGatewayURL);
            bundle.putString("txSno", pendingTxSno);
            intent.putExtras(bundle);
            // Slides the new screen in from the right, and this activity is finished after the
            // start call.
            ActivityOptions options = ActivityOptions.makeCustomAnimation(this, R.anim.right_in, R.anim.left_out);
            startActivity(intent, options.toBundle());
            finish();
        }
    }

    /**
     * Shows a dialog with a title, a message and one or two buttons; the caller's listeners decide
     * what each button does. A null positive text becomes OK, and a null alternate text hides the
     * second button. The dialog is not cancelable, so a listener must close it, usually through
     * dismissCustomDialog.
     */
    protected void showCustomDialog(final String title, final String message, final String positiveBtnText, final View.OnClickListener positiveClickListener, final String alternateBtnText, final View.OnClickListener alternateBtnClickListener) {

        // The dialog is created on the calling thread and stored in the shared field at once,
        // before the runnable fills it on the main thread.
        dialog = new Dialog(SuperActivity.this, R.style.MyDialogTheme);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        // Inflating and showing happen in a runnable on the main thread, so this method can be
        // called from a background thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View view = LayoutInflater.from(SuperActivity.this).inflate(R.layout.dlog_generic, null);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.setContentView(view);

                TextView mTitle = view.findViewById(R.id.tvTitle);
                TextView mMessage = view.findViewById(R.id.tvMessage);
                Button btnPositive = view.findViewById(R.id.btnPositive);
                Button btnNegative = view.findViewById(R.id.btnNegative);

                mTitle.setTypeface(typeface);
                mMessage.setTypeface(typeface);
                // The buttons load the font from assets again instead of using the typeface field.
                Typeface buttonTypeface = Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Regular.ttf");
                btnPositive.setTypeface(buttonTypeface);
                btnNegative.setTypeface(buttonTypeface);

                mTitle.setText(title);
                mMessage.setText(message);
                mMessage.setGravity(Gravity.CENTER);
                if (alternateBtnText == null) {
                    btnNegative.setVisibility(View.GONE);
                } else {
                    btnNegative.setText(alternateBtnText);
                }
                if (positiveBtnText == null) {
                    btnPositive.setText(R.string.btn_ok);
                } else {
                    btnPositive.setText(positiveBtnText);
                }

                btnPositive.setOnClickListener(positiveClickListener);
                // With alternate text but no listener, the second button shows but does nothing
                // when pressed.
                if (alternateBtnClickListener != null) {
                    btnNegative.setOnClickListener(alternateBtnClickListener);
                }
                dialog.show();
            }
        });
    }

    protected void dismissCustomDialog() {
        // Cancels whatever dialog the shared field holds, which may come from showErrorDialog. The
        // field is not cleared.
        if (dialog != null && dialog.isShowing()) {
            dialog.cancel();
        }
    }

    /**
     * Checks fingerprint support and enrolment first and shows dialog 27 or 24 when either is
     * missing. Otherwise it builds a scanning dialog and hands it to the SDK with a callback. That
     * callback updates the dialog and passes results 0 to 3 to userDefinedFingerprintCallback; -1
     * stays inside.
     */
    protected void authenticateFingerprint(final EzTokenSDK.AbsFingerprint userDefinedFingerprintCallback) {

        try {
            if (!EzTokenSDK.isFingerprintSupported(this)) {
                showDialog(27,  this);
                return;
            }
            if (!EzTokenSDK.isFingerprintRegistered(this)) {
                showDialog(24, this);
                return;
            }
        } catch(Exception ex){
            EzTokenApplication.logDebug(">> Exception ex "+ex.getMessage());
            showCustomDialog(getString(R.string.error_title), getString(R.string.error_finger_scan), getString(R.string.button_ok), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissCustomDialog();
                }
            }, null, null);
            return;
        }


        // Not cancelable by touch or back key; the Cancel button wired by the SDK call below is
        // the way to close it.
        final Dialog fingerprintDialog = new Dialog(this, R.style.MyDialogTheme);
        fingerprintDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        fingerprintDialog.setCanceledOnTouchOutside(false);
        fingerprintDialog.setCancelable(false);

        View view = LayoutInflater.from(this)
                .inflate(R.layout.fingerprint_dlg, null);
        Button btnCancel = view.findViewById(R.id.btnCancel);
        btnCancel.setTypeface(typeface);

        fingerprintDialog.setContentView(view);

        final TextView title = view.findViewById(R.id.dlgTitle);
        final ImageView img = view.findViewById(R.id.fingerprintimg);

        EzTokenSDK.AbsFingerprint sdkFingerprintCallback = new EzTokenSDK.AbsFingerprint(SuperActivity.this) {
            @Override
            public void fingerprintAuthenticated(int result, String authToken) {

                EzTokenApplication.logDebug(">> fingerprintAuthenticated " + result);
                // Results 0, 1 and 2 stop the scan and close the dialog before the user callback
                // runs. Result 3 leaves the dialog open, showing the red maximum-attempts title.
                if (result == 0 || result == 2 || result == 1) {

                    try {
                        EzTokenSDK.stopFingerprintAuth(this);
                        if (fingerprintDialog.isShowing())
                            fingerprintDialog.dismiss();

                    } catch (Exception e) {
                        EzTokenApplication.logDebug(">> Exception e " + e.getMessage());
                        e.printStackTrace();
                    }

                }

                // 3, 0, 1 and 2 reset the shared miss counter and forward the result and auth
                // token. -1 only counts the miss and shakes the image. Any other value is ignored.
                switch (result) {
                    case 3:
                        wrongFingerprintCount = 0;
                        if (title != null) {
                            title.setTextColor(Color.RED);
                            title.setText(R.string.wrong_finger_scanned_max_msg);
                        }
                        userDefinedFingerprintCallback.fingerprintAuthenticated(result, authToken);
                        break;
                    case 0:
                    case 1:
                    case 2:
                        wrongFingerprintCount = 0;
                        userDefinedFingerprintCallback.fingerprintAuthenticated(result, authToken);
                        break;

                    case -1:
                        wrongFingerprintCount++;
                        if (title != null) {
                            // The first four misses show the retry text; the fifth and later turn
                            // the title red with the maximum text. For example, after 4 misses a
                            // fifth makes the count 5, which is not below 5.
                            if (wrongFingerprintCount < 5) {
                                title.setText(R.string.wrong_finger_scanned_msg);

                            } else {
                                title.setTextColor(Color.RED);
                                title.setText(R.string.wrong_finger_scanned_max_msg);

                            }
                            // The shake is inside the title null check, so it is skipped when the
                            // layout has no title view.
                            Animation shake = AnimationUtils.loadAnimation(SuperActivity.this, R.anim.shake);
                            img.startAnimation(shake);
                        }
                        break;
                    default:
                        break;
                }
            }
        };

        try {
            // The dialog is resized only after this call; any exception it throws replaces the
            // scan with the generic error dialog.
            EzTokenSDK.doFingerprintAuth(fingerprintDialog, R.layout.fingerprint_dlg, R.id.btnCancel, sdkFingerprintCallback);
            DisplayMetrics displaymetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            // Widens the dialog to 90 percent of the screen width and keeps its current height; on
            // a 1080-pixel-wide screen that gives 972 pixels.
            int width = (int) (displaymetrics.widthPixels * 0.90f);
            int height = fingerprintDialog.getWindow().getAttributes().height;
            fingerprintDialog.getWindow().setLayout(width, height);
        } catch (Exception ex)
        {
            EzTokenApplication.logDebug(">> Exception ex2 " + ex.getMessage());
            showCustomDialog(getString(R.string.error_title), getString(R.string.error_finger_scan),
                    getString(R.string.button_ok), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dismissCustomDialog();
                        }
                    }, null, null);
        }
    }

    /**
     * Closes any progress overlay first, then shows the OTP in a countdown dialog of 30 seconds.
     * If starting the countdown throws, an OTP error is shown through showCustomDialog.
     */
    protected void showOtpDialog(String otp) {
        dismissOverlay();
        otpDialog = new OtpProgressDialog(this, getString(R.string.otp_dlg_title),
                otp, new OtpProgressDialog.CancelDelegate() {
            @Override
            public void onCancelRequested() {
                EzTokenApplication.logDebug(">> onCancel otpBtnPressed " + otpButtonPressed);
                // Cancelling the OTP dialog clears otpButtonPressed, so subclasses read false
                // after the dialog goes.
                otpButtonPressed = false;
            }
        });

        android.view.Window window = otpDialog.getWindow();
        if (window != null)
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        otpDialog.setDurationSeconds(30);
        try {
            otpDialog.startCountdown();
        } catch (Exception ex)
        {
            showCustomDialog(getString(R.string.error_title), getString(R.string.generate_otp_error_message),
                    getString(R.string.button_ok), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dismissCustomDialog();
                        }
                    }, null, null);
        }
    }

    /**
     * Builds one biometric payload per gateway and posts each to that gateway's bind-data
     * endpoint. Results are recorded in sendBioHashStatus and the token store, and successCallback
     * gets one code: -1 when every post failed or payload building failed, 0 when at least one
     * succeeded and fromSetting is true, 2 when at least one succeeded otherwise. A non-null
     * gatewayURL limits the work to that gateway; null covers every stored account's gateway.
     */
    protected void sendBiometricData(boolean fingerprintSet, String gatewayURL,
                                     final boolean fromSetting, final ResultCallback successCallback) {
        EzTokenApplication.logDebug(">> sendBiometricDataPayload enters....");

        TokenStore tokenstore = TokenStore.getInstance(this);
        ArrayList<String> tkeys = tokenstore.listTokenDataKeys();
        final AppPreferences prefs = AppPreferences.getInstance(this);

        // Wiped first, so that the completion check reads only the endpoints of this run. apply
        // updates the in-memory copy at once, so the later reads see the cleared state.
        SharedPreferences sd = getSharedPreferences("sendBioHashStatus", Context.MODE_PRIVATE);
        sd.edit().clear().apply();

        HashMap<String, String> gatewayPayloadMap = new HashMap<>();
        boolean shouldSendBio = true;

        // Single-gateway mode: gateways with no serial numbers produce no payload.
        if (gatewayURL != null) {
            ArrayList<String> serialNos = tokenstore.listSerialNumbersByGateway(gatewayURL, getString(R.string.sdkKeystoreAlias));
            EzTokenApplication.logDebug(">> got serialNos for gateway " + gatewayURL + ", " + serialNos);
            if (serialNos.size() > 0) {
                String[] serialNumbersArr = serialNos.toArray(new String[0]);
                // FV marks a fingerprint as set and N marks none; with N the bio hash is sent as
                // an empty string.
                String fingerprintSetStatus = fingerprintSet ? "FV" : "N";
                String appBioHash = AppPreferences.getInstance(this).getUserBioHash();
                for (String serialNo : serialNumbersArr) {
                    EzTokenApplication.logDebug(">> gateway " + gatewayURL + ": " + serialNo);
                }
                EzTokenApplication.logDebug(">> appBioHash present? " + (appBioHash != null && appBioHash.length() > 0));
                try {
                    String payload = EzBioSDK.getBiometricDataPayload(getString(R.string.app_name), AppPreferences.getInstance(this).fetchPushId(), serialNumbersArr, fingerprintSetStatus, !fingerprintSet ? "" : appBioHash);
                    // Line breaks are removed from the payload before it is URL-encoded into the
                    // form body.
                    gatewayPayloadMap.put(gatewayURL, payload.replace("\n", ""));
                } catch (Exception e) {
                    e.printStackTrace();
                    shouldSendBio = false;
                }
            }
        } else {
            // All-gateways mode: loops over every stored account and builds at most one payload
            // per gateway.
            for (String accKey : tkeys)
            {
                String accountStr = tokenstore.getEzAccountString(accKey);
                try {
                    EzAccount account = TokenUtil.getInstance(this).loadEzAccount(accountStr, getString(R.string.sdkKeystoreAlias));
                    // Checking if offline token is processed
                    if(account.isOfflineToken()){
                        continue;
                    }
                    String accGatewayUrl = account.getGatewayURL();
                    // Accounts with no gateway of their own use the default gateway from
                    // preferences.
                    if (accGatewayUrl == null)
                    {
                        //set to the default as this is followed as protocol until now
                        accGatewayUrl = AppPreferences.getInstance(this).getGatewayURL();
                    }
                    // A gateway already in the map is skipped, because its payload already lists
                    // every serial number for that gateway.
                    if (gatewayPayloadMap.keySet().contains(accGatewayUrl)) {
                        continue;
                    }

                    ArrayList<String> serialNos = tokenstore.listSerialNumbersByGateway(accGatewayUrl, getString(R.string.sdkKeystoreAlias));
                    EzTokenApplication.logDebug(">> got serialNos for gateway " + accGatewayUrl + ", "+serialNos);
                    if(serialNos.size() == 0)
                        continue;

                    String[] serialNumbersArr = serialNos.toArray(new String[0]);
                    String fingerprintSetStatus = fingerprintSet ? "FV" : "N";
                    String appBioHash = AppPreferences.getInstance(this).getUserBioHash();
                    for (String serialNo : serialNumbersArr) {
                        EzTokenApplication.logDebug(">> gateway " + accGatewayUrl + ": " + serialNo);
                    }
                    EzTokenApplication.logDebug(">> appBioHash present? " + (appBioHash != null && appBioHash.length() > 0));
                    String appName = getString(R.string.app_name);
                    String pushId = AppPreferences.getInstance(this).fetchPushId();
                    if (!fingerprintSet) {
                        appBioHash = "";
                    }

                    String payload = EzBioSDK.getBiometricDataPayload(appName, pushId, serialNumbersArr, fingerprintSetStatus, appBioHash);
                    gatewayPayloadMap.put(accGatewayUrl, payload.replace("\n", ""));

                } catch (Exception e) {
                    EzTokenApplication.logDebug(">> exception gathering gateways to send hashes " + e.getMessage());
                    e.printStackTrace();
                    // One failing account stops the loop and cancels the whole send, so
                    // successCallback gets -1 even if other gateways had payloads ready.
                    shouldSendBio = false;
                    break;
                }
            }
        }

        EzTokenApplication.logDebug(">> sending hash ? " + shouldSendBio);
        EzTokenApplication.logDebug(">> gateways to send biohash.. " + gatewayPayloadMap);
        if (shouldSendBio) {
            Set<String> itGateways = gatewayPayloadMap.keySet();
            final List<Task<?>> tasks = new ArrayList<>();
            for (final String itUrl : itGateways) {
                // The endpoint URL doubles as the key in the result map, in sendBioHashStatus, and
                // in the token store's updateBioHash calls.
                final String endPoint = itUrl + "/ezwsrest/rest/engine/softtk/m/secsavetkbinddata";
                final String payload = gatewayPayloadMap.get(itUrl);
                EzTokenApplication.logDebug(">> sending payload for " + itUrl);
                // Each post runs through Tasks.call on its own new cached pool, so the gateways
                // are contacted in parallel. A thrown exception fails the task and reaches the
                // failure listener.
                Task<?> deviceInfoTask = Tasks.call(Executors.newCachedThreadPool(), new Callable() {
                    @Override
                    public Object call() throws UnsupportedEncodingException {
                        return sendPayload();
                    }

                    public HashMap<String, String> sendPayload() throws UnsupportedEncodingException {
                        HashMap<String, String> map = new HashMap<>();
                        String deviceInfoStr = "{\"os\":{\"name\":\"Android\",\"version\":\"" + Build.VERSION.RELEASE + "\"},\"model\":\"" + Build.MODEL + "\",\"manufacturer\":{\"name\":\"" + Build.MANUFACTURER + "\"}}";
                        HashMap<String, String> headers = new HashMap<String, String>();
                        headers.put("Device-Info", deviceInfoStr);
                        headers.put("Content-Type", "application/x-www-form-urlencoded");
                        // Sent as form data: data= followed by the URL-encoded payload, with the
                        // result stored under the endpoint.
                        map.put(endPoint, HttpClient.getInstance(SuperActivity.this).post(SuperActivity.this, endPoint, headers, "data=" + URLEncoder.encode(payload, "UTF-8")));
                        EzTokenApplication.logDebug(">> task result " + map);
                        return map;
                    }
                });
                // Listeners tied to this activity are removed when it stops, so a reply that
                // arrives after onStop records nothing for its endpoint.
                deviceInfoTask.addOnSuccessListener(this, new OnSuccessListener() {
                    @Override
                    public void onSuccess(Object result) {
                        handleResult((HashMap<String, String>) result);
                    }

                    public void handleResult(HashMap<String, String> result) {
                        EzTokenApplication.logDebug(">> onSuccess " + result);
                        try {
                            String response = result.get(endPoint);
                            JSONObject obj = new JSONObject(response);
                            int returnCode = obj.getInt("returnCode");
                            // returnCode 0 stores the user's bio hash with status 2 and marks the
                            // endpoint true. Any other code, an unparsable reply or a missing
                            // field clears the hash with status 3 and marks the endpoint false.
                            if (returnCode == 0) {
                                EzTokenApplication.logDebug(">> got returncode 0");
                                TokenStore.getInstance(SuperActivity.this).updateBioHash(endPoint, prefs.getUserBioHash(), 2, getString(R.string.sdkKeystoreAlias));
                                SharedPreferences sd = getSharedPreferences("sendBioHashStatus", Context.MODE_PRIVATE);
                                sd.edit().putBoolean(endPoint, true).apply();
                            } else {
                                EzTokenApplication.logDebug(">> got returncode " + returnCode);
                                TokenStore.getInstance(SuperActivity.this).updateBioHash(endPoint, null, 3, getString(R.string.sdkKeystoreAlias));
                                SharedPreferences sd = getSharedPreferences("sendBioHashStatus", Context.MODE_PRIVATE);
                                sd.edit().putBoolean(endPoint, false).apply();
                            }

                        } catch (Exception e) {
                            EzTokenApplication.logDebug(">> exception in onSuccess " + e.getMessage());
                            TokenStore.getInstance(SuperActivity.this).updateBioHash(endPoint, null, 3, getString(R.string.sdkKeystoreAlias));
                            SharedPreferences sd = getSharedPreferences("sendBioHashStatus", Context.MODE_PRIVATE);
                            sd.edit().putBoolean(endPoint, false).apply();
                        }
                    }
                }).addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // A failed post is recorded the same way as a rejected reply: hash
                        // cleared, status 3, endpoint marked false.
                        EzTokenApplication.logDebug(">> onFailure " + e.getMessage());
                        TokenStore.getInstance(SuperActivity.this).updateBioHash(endPoint, null, 3, getString(R.string.sdkKeystoreAlias));
                        SharedPreferences sd = getSharedPreferences("sendBioHashStatus", Context.MODE_PRIVATE);
                        sd.edit().putBoolean(endPoint, false).apply();
                    }
                });
                tasks.add(deviceInfoTask);
            }
            if (tasks.size() > 0) {
                // whenAllComplete succeeds once every task has finished, whether each one
                // succeeded or failed, so this listener runs after all the posts.
                Task<List<Task<?>>> t = Tasks.whenAllComplete(tasks);
                t.addOnSuccessListener(this, new OnSuccessListener<List<Task<?>>>() {
                    @Override
                    public void onSuccess(List<Task<?>> taskSnapshots) {
                        handleCompletion(taskSnapshots);
                    }

                    public void handleCompletion(List<Task<?>> taskSnapshots) {
                        EzTokenApplication.logDebug(">> All completed callback.." + taskSnapshots.size());

                        // One true entry is enough to count the run as not failed. For example,
                        // gateway A true and gateway B false leads to 0 or 2 depending on
                        // fromSetting.
                        SharedPreferences sd = getSharedPreferences("sendBioHashStatus", Context.MODE_PRIVATE);
                        Map<String, ?> statusMap = sd.getAll();
                        boolean allFailed = true;
                        for (String key : statusMap.keySet()) {
                            boolean success = sd.getBoolean(key, false);
                            EzTokenApplication.logDebug(">> bio hash sent successfully for " + key + "? " + success);
                            if (success) {
                                allFailed = false;
                                break;
                            }
                        }
                        if (allFailed) {
                            EzTokenApplication.logDebug(">> all failed...");
                            successCallback.onResult(-1);
                        } else {
                            if (fromSetting) {
                                EzTokenApplication.logDebug(">> not all failed and user set from settings screen");
                                successCallback.onResult(0);
                            } else {
                                EzTokenApplication.logDebug(">> not all failed and not set from settings screen");
                                successCallback.onResult(2);
                            }
                        }
                    }
                });
            }
        } else {
            successCallback.onResult(-1);
        }
    }

    private void clearActivationData() {
        // Clears every key in the activationData file; it runs after a successful token
        // registration.
        SharedPreferences sharedPrefs = getSharedPreferences("activationData", Context.MODE_PRIVATE);
        sharedPrefs.edit().clear().apply();
    }

    /**
     * Starts a new handler thread, waits for its looper, and asks it to show the overlay. Each
     * call makes a new thread, and the field points only to the newest one.
     */
    protected void startOverlay() {
        overlayThread = new OverlayThread();
        overlayThread.start();
        // getLooper blocks until the thread has started and prepared its looper, so the handler
        // below is bound to a live looper.
        overlayThread.ensureHandler();
        overlayThread.handler.sendMessage(android.os.Message.obtain(overlayThread.handler, 1));
    }

    /**
     * Does nothing before the first startOverlay. The message goes to the thread of the most
     * recent startOverlay, and cancelling there is skipped when no overlay is showing. That
     * thread ends once the message has been handled.
     */
    protected void dismissOverlay() {
        if (overlayThread != null) {
            // quitSafely still delivers messages that are already due, so the dismiss message sent
            // just before it is handled before the thread ends.
            overlayThread.handler.sendMessage(android.os.Message.obtain(overlayThread.handler, 2));
            overlayThread.quitSafely();
        }
    }

    protected boolean isDexEnabled() {
        // Delegates to SetupChecker with this activity as the context.
        return SetupChecker.isDexEnabled(this);
    }

    /**
     * Runs overlay show and dismiss requests on its own looper. The dialog is created and shown on
     * this thread, not on the main thread.
     */
    private class OverlayThread extends HandlerThread {

        Handler handler;

        OverlayThread() {
            super("OverlayHandlerThread");
        }

        /**
         * Creates the handler only once per thread and binds it to this thread's looper.
         * startOverlay calls it before sending the first message.
         */
        void ensureHandler() {
            if (handler == null) {
                handler = new Handler(getLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        // Message 1 creates and shows the overlay and stores it in the static
                        // field. Message 2 cancels it if it is showing and clears the field. Other
                        // values do nothing.
                        switch (msg.what) {
                            case 1:
                                EzTokenApplication.logDebug(">> displaying dialog...");

                                // A second show message replaces the static field, so only the
                                // newest overlay can be cancelled by message 2.
                                overlayDialog = new Dialog(SuperActivity.this,R.style.MyDialogTheme);
                                android.view.Window window = overlayDialog.getWindow();
                                if (window != null)
                                    window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));


                                View view = LayoutInflater.from(SuperActivity.this)
                                        .inflate(R.layout.progress_overlay, null);
                                overlayDialog.setContentView(view);

                                ProgressBar clockProgress = view.findViewById(R.id.progressBar);
                                Drawable mDrawable = clockProgress.getIndeterminateDrawable().mutate();
                                mDrawable.setColorFilter(getResources().getColor(R.color.statusbar), PorterDuff.Mode.MULTIPLY);
                                clockProgress.setIndeterminateDrawable(mDrawable);


                                if (overlayDialog != null)
                                    overlayDialog.show();
                                break;
                            case 2:
                                EzTokenApplication.logDebug(">> dismissing dialog...");
                                if (overlayDialog != null && overlayDialog.isShowing()) {
                                    overlayDialog.cancel();
                                    overlayDialog = null;
                                }

                        }
                    }
                };
            }
        }
    }

    /**
     * Offers two actions on the collected logs: Send Logs passes this activity to
     * LogManager.sendLogs, and Delete logs calls clearLogs. The dialog can be cancelled, in which
     * case neither runs.
     */
    private void showLogsMenu() {
        AlertDialog.Builder menuDialog = new AlertDialog.Builder(SuperActivity.this);
        menuDialog.setTitle("EzToken Logs menu");
        menuDialog.setMessage("Tap on clear logs to Delete the logs or Send logs to send the logs");
        menuDialog.setPositiveButton("Send Logs", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {

                LogManager.getInstance((Context) SuperActivity.this).sendLogs(SuperActivity.this);

            }
        });

        menuDialog.setNegativeButton("Delete logs", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                LogManager.getInstance((Context) SuperActivity.this).clearLogs();
            }
        });

        AlertDialog menuAlertDialog = menuDialog.create();

        menuAlertDialog.show();

    }

    /**
     * Receives the summary code from sendBiometricData: -1, 0 or 2, as set there.
     */
    protected interface ResultCallback {
        void onResult(int errCode);
    }

}
