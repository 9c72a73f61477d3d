/*
 * Shows a full-screen camera preview, scans it for a QR code with the Play Services vision barcode
 * detector, and passes the first decoded value to BarcodeSubmitter. onCreate reads the scan mode
 * and ids from the intent and builds the detector and camera source. Each onResume adds a new
 * preview and top bar to the container. When the preview's surface is created, the camera starts,
 * at once or after an online/offline choice when scanMode is 0. Until a code is found, autofocus
 * is requested 1.5 seconds after each focus completes, and onPause removes the views that onResume
 * added.
 */
package com.telrinia.android.eztoken.barcode;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.telrinia.android.eztoken.EzTokenApplication;
import com.telrinia.android.eztoken.R;
import com.telrinia.android.eztoken.transaction.BarcodeSubmitter;
import com.google.android.gms.common.images.Size;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.util.List;

public class BarcodeCaptureActivity extends AppCompatActivity {

    //show the camera
    private SurfaceView preview;

    /**
     * Stays empty when the intent extras lack "uid" or "gid"; it is used only by the
     * offline-transaction path of handleBarcode.
     */
    private String userId = "";
    private String groupId = "";
    /**
     * A value of 0 selects the activation path with the online/offline dialog; any other value,
     * including -1 when there are no extras, submits an offline transaction.
     */
    private int scanMode = -1; //activity scan mode passed in the intent extras
    /**
     * 0 means online and 1 means offline; the choice dialog sets it, and only submitActivationQr
     * receives it.
     */
    private int offlineMode = 0; //offline or not

    private FrameLayout container;
    private LinearLayout topBar;

    private Typeface typeface = null;

    /**
     * Set once by the detector callback and never reset, so after a code is found, neither the
     * autofocus loop nor a later camera start schedules focusing again.
     */
    private boolean barcodeFound = false; //no barcode yet

    private CameraSource cameraSource;
    private BarcodeDetector detector;

    /**
     * Assigned in CameraPreview.onMeasure; its width and height are replaced there with the camera
     * source's actual preview size before the aspect ratio is taken.
     */
    private Camera.Size previewSize;

    /**
     * Replaced in onCreate by the display's pixel size before setupCameraSource passes them as the
     * requested preview size.
     */
    int screenWidth = 240, screenHeight = 320;

    //auto focus
    private void scheduleAutoFocus() {
        // new Handler() binds to the looper of the calling thread, so each caller of
        // scheduleAutoFocus must run on a thread that has one.
        Handler h = new Handler();
        h.postDelayed(autoFocusRunnable, 1500);
    }
    Runnable autoFocusRunnable = new Runnable() {
        @Override
        public void run() {
            // The next request is scheduled only from this callback, so focus attempts never
            // overlap: each starts 1.5 s after the previous one reports.
            cameraSource.autoFocus(new CameraSource.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success) {
                    EzTokenApplication.logDebug("auto focused ? " + success);
                    if (!barcodeFound) scheduleAutoFocus();
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setStatusBarColor exists only from API 21, hence the version check.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(this.getResources().getColor(R.color.statusbar));
        }

        // The metrics must be read before setupCameraSource runs, because the camera source is
        // built with the screen size as its requested preview size.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenHeight = dm.heightPixels;
        screenWidth = dm.widthPixels;

        Intent i = getIntent();
        if (i != null) {
            Bundle b = i.getExtras();
            if (b != null) {
                // Bundle.getInt returns 0 for a missing key, so extras without "scanMode" select
                // the activation path.
                scanMode = b.getInt("scanMode");
                userId = b.getString("uid", "");
                groupId = b.getString("gid", "");

            }
        }
        setContentView(R.layout.activity_qrcode);
        // The container must exist before onResume, because setupPreview adds views to it on each
        // resume.
        container = (FrameLayout) findViewById(R.id.topLayout);

        AssetManager am = getAssets();
        if (am != null) {
            // typeface stays null when there is no AssetManager; the top bar checks for that
            // before applying it.
            typeface = Typeface.createFromAsset(am, "fonts/OpenSans-Regular.ttf");
        }

        setupCameraSource();
    }



    private void setupCameraSource() {

        // Only QR_CODE is enabled, so other barcode formats produce no detections.
        detector = new BarcodeDetector.Builder(this)
                .setBarcodeFormats(Barcode.QR_CODE)
                .build();

        detector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void release() {

            }

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                final SparseArray<Barcode> barcodes = detections.getDetectedItems();

                // Frames with no codes are ignored. The first non-empty frame releases the
                // detector and sets barcodeFound, which ends the autofocus loop. If several codes
                // are in that frame, only the item at index 0 is used.
                if (barcodes.size() != 0) {
                    detector.release();
                    barcodeFound = true;

                    AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    // The beep plays only in normal ringer mode, so silent and vibrate modes stay
                    // quiet; the tone is 200 ms at volume 100 on the music stream.
                    if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                        final ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 100);
                        toneGenerator.startTone(ToneGenerator.TONE_CDMA_PIP, 200);
                        // Its native resources are freed once the tone has played.
                        new Handler(android.os.Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                toneGenerator.release();
                            }
                        }, 200);
                    }
                    handleBarcode(barcodes.valueAt(0));
                }
            }

        });

        // Continuous-video focus is set here as well as the manual autofocus loop that starts
        // after the camera opens.
        cameraSource = new CameraSource.CameraSourceBuilder(this, detector)
                .setRequestedPreviewSize(screenWidth, screenHeight)
                .setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)
                .build();

    }

    /**
     * The raw value is trimmed before it is submitted. scanMode 0 sends it as an activation QR
     * with the current offlineMode; any other mode sends it with userId and groupId.
     */
    public void handleBarcode(Barcode barcode) {

        if (scanMode == 0) {
            //the online/offline choice is passed along with the scanned value
            EzTokenApplication.logDebug(">> onBarCodeDetected scanMode " + scanMode);

            BarcodeSubmitter s = new BarcodeSubmitter(this);
            s.submitActivationQr(barcode.rawValue.trim(), offlineMode);
        } else {
            BarcodeSubmitter s = new BarcodeSubmitter(this);
            s.submitOfflineTx(barcode.rawValue.trim(), userId, groupId);
        }
    }

    @Override
    public void onBackPressed() {

        // By default super.onBackPressed already finishes; overridePendingTransition then swaps
        // the exit animation for left_in/right_out.
        super.onBackPressed();
        this.finish();
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }

    /**
     * The View parameter gives it the signature of a layout onClick handler; it leaves with the
     * same slide animation as the back button.
     */
    public void closeScreen(View view) {
        this.finish();
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onPause removes the preview and top bar, so a new pair is built and added on each
        // resume.
        setupPreview();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The detector is also released once a code is found; leaving without one releases it here.
        if (detector != null) detector.release();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (cameraSource != null) cameraSource.stop();
        // Removing the SurfaceView destroys its surface, which also calls surfaceDestroyed, so the
        // camera is stopped there as well.
        container.removeView(preview);
        container.removeView(topBar);
    }

    private void setupPreview() {
        // CameraPreview sizes itself from the camera's preview size, not only from the parent's
        // bounds.
        preview = new CameraPreview(this);

        FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        params1.gravity = Gravity.CENTER;

        preview.setLayoutParams(params1);

        LayoutInflater inflater = LayoutInflater.from(this);
        // It is inflated with a null parent, so its layout params are set by hand below.
        topBar = (LinearLayout) inflater.inflate(R.layout.qr_top_bar, null);

        if (typeface != null) {
            TextView txtTitle = (TextView) topBar.findViewById(R.id.txt1);
            txtTitle.setTypeface(typeface);
        }

        FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params2.gravity = Gravity.TOP;
        topBar.setLayoutParams(params2);

        // In a FrameLayout, later children draw on top, so the top bar overlays the preview
        // because it is added second.
        container.addView(preview);
        container.addView(topBar);

        // The camera starts only from this callback, so the preview's surface exists before
        // cameraSource.start is given its holder.
        if (preview != null) preview.getHolder().addCallback(new PreviewCallback());
    }


    /**
     * Surface Callback - to monitor surface change
     */
    class PreviewCallback implements SurfaceHolder.Callback {

        @Override
        public void surfaceCreated(SurfaceHolder holder) {

            try {

                // In activation mode, the camera waits for the user's online/offline choice; in
                // other modes, offlineMode is reset to 0 and the camera starts at once.
                if (scanMode == 0) {
                    //let the user choose between online and offline mode first
                    showChoiceDialog();
                } else {
                    offlineMode = 0;
                    cameraSource.start(preview.getHolder());
                    EzTokenApplication.logDebug("cam started...");

                    if (!barcodeFound) scheduleAutoFocus();
                }
            } catch (SecurityException se) {
                // Start failures here are only logged, unlike the choice-dialog path, which shows
                // the error dialog.
                EzTokenApplication.logDebug("Exception starting cam  " + se.getMessage());
            } catch (Exception e) {
                EzTokenApplication.logDebug("Exception starting cam  " + e.getMessage());
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // onPause also calls stop, so stop can run twice in one pause.
            cameraSource.stop();
        }
    }

    private void showErrorDialog(final int reason) {
        // runOnUiThread lets the dialog be built from any calling thread; dialogs must be created
        // and shown on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final Dialog dialog = new Dialog(BarcodeCaptureActivity.this, R.style.MyDialogTheme);
                dialog.setCancelable(false);
                //check camera in use
                if (reason == -1234) {

                    LayoutInflater inflater = LayoutInflater.from(BarcodeCaptureActivity.this);
                    View layout = inflater.inflate(R.layout.dlog_generic, null);
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                    dialog.setContentView(layout);
                    TextView tvTitle = (TextView) layout.findViewById(R.id.tvTitle);
                    TextView tvMessage = (TextView) layout.findViewById(R.id.tvMessage);
                    Button btnPositive = (Button) layout.findViewById(R.id.btnPositive);
                    Button btnNegative = (Button) layout.findViewById(R.id.btnNegative);

                    tvTitle.setTypeface(typeface);
                    tvMessage.setTypeface(typeface);
                    btnPositive.setTypeface(typeface);
                    btnNegative.setTypeface(typeface);

                    tvTitle.setText(R.string.alert_account_exits_title);
                    tvMessage.setText(R.string.camera_error_msg);
                    tvMessage.setGravity(Gravity.CENTER);

                    // A single OK button remains; it closes the dialog and finishes the activity.
                    btnNegative.setVisibility(View.GONE);
                    btnPositive.setText(R.string.btn_ok);

                    btnPositive.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (dialog != null) dialog.cancel();
                            finish();
                        }
                    });

                    dialog.show();
                }
            }

        });
    }

    private void showChoiceDialog() {

        final Dialog choiceDialog = new Dialog(this, R.style.MyDialogTheme);
        // Not cancelable, so the user must pick online, offline, or cancel; back and outside taps
        // do nothing.
        choiceDialog.setCancelable(false);

        LayoutInflater inflater = LayoutInflater.from(this);
        View layout = inflater.inflate(R.layout.dlog_qr_choice, null);
        choiceDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        choiceDialog.setContentView(layout);

        RadioButton onlineBtn = (RadioButton) layout.findViewById(R.id.onlineRadioBtn);
        onlineBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                // The listener also fires on uncheck; only checking acts. offlineMode is set
                // before the camera starts, so handleBarcode sees the choice.
                if (b) {
                    EzTokenApplication.logDebug(">>online radio checked");
                    offlineMode = 0;
                    if (choiceDialog != null) choiceDialog.cancel();

                    try {
                        cameraSource.start(preview.getHolder());
                        EzTokenApplication.logDebug("cam started...");

                        if (!barcodeFound) scheduleAutoFocus();

                    } catch (Exception e) {
                        showErrorDialog(-1234);
                    }
                }
            }
        });


        RadioButton offlineBtn = (RadioButton) layout.findViewById(R.id.offlineRadioBtn);
        offlineBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                if (b) {
                    EzTokenApplication.logDebug(">>offline radio checked");
                    // Same sequence as the online button, but it marks the scan as offline (1).
                    offlineMode = 1;
                    if (choiceDialog != null) choiceDialog.cancel();
                    try {
                        cameraSource.start(preview.getHolder());
                        EzTokenApplication.logDebug("cam started...");

                        if (!barcodeFound) scheduleAutoFocus();

                    } catch (Exception e) {
                        showErrorDialog(-1234);
                    }
                }
            }
        });


        // The shared dialog's positive button is relabeled as cancel; it finishes without ever
        // starting the camera.
        Button btnClose = (Button) layout.findViewById(R.id.btnPositive);
        btnClose.setText(R.string.btn_cancel);

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (choiceDialog != null) choiceDialog.cancel();
                BarcodeCaptureActivity.this.finish();
                overridePendingTransition(R.anim.left_in, R.anim.right_out);
            }
        });

        choiceDialog.show();

    }


    /**
     * A SurfaceView that scales its measured size to the camera preview's aspect ratio, so the
     * image is not stretched.
     */
    class CameraPreview extends SurfaceView {

        private Context context;

        public CameraPreview(Context context) {
            super(context);
            this.context = context;
            EzTokenApplication.logDebug(">> constructor 1");
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            EzTokenApplication.logDebug(">> onMeasure....");

            final int width = resolveSize(getSuggestedMinimumWidth(),
                    widthMeasureSpec);
            final int height = resolveSize(getSuggestedMinimumHeight(),
                    heightMeasureSpec);

            List<Camera.Size> supportedPreviewSizes = cameraSource.getSupportedPreviewSizes();

            // If the list is null, previewSize keeps whatever value an earlier measure pass gave
            // it.
            if (supportedPreviewSizes != null) {
                EzTokenApplication.logDebug(">> supportedPreviewSizes not null");

                previewSize = chooseOptimalSize(supportedPreviewSizes, width, height);

                Size prvSize = cameraSource.getPreviewSize();
                EzTokenApplication.logDebug(">>> prvSize " + prvSize.getWidth() + ", " + prvSize.getHeight());

                // Only the object from chooseOptimalSize is reused; its dimensions are overwritten
                // with the camera source's real preview size, which drives the ratio below.
                previewSize.width = prvSize.getWidth();
                previewSize.height = prvSize.getHeight();

                EzTokenApplication.logDebug(">>> mPreviewSize " + previewSize.width + ", " + previewSize.height);
            }


            if (previewSize != null) {
                float ratio = 0;
                // The ratio is always long side over short side (at least 1) and is applied to the
                // view's width, which treats the view as portrait.
                if (previewSize.height >= previewSize.width)
                    ratio = (float) previewSize.height / (float) previewSize.width;
                else
                    ratio = (float) previewSize.width / (float) previewSize.height;

                EzTokenApplication.logDebug(">> aspect ratio is " + (float) (Math.max(screenWidth, screenHeight) / Math.min(screenWidth, screenHeight)) + ", " + Math.max(screenWidth, screenHeight) + ", " + Math.min(screenWidth, screenHeight));

                float newWidth = 0, newHeight = 0;
                // Example with a 1280x720 preview (ratio 1.78) in a view 1080 wide: at height
                // 1920, 1080*1.78 is about 1920, not less, so the view measures 1080x1920. At
                // height 2160, both sides scale by 2160/1920 = 1.125, giving 1215x2160, which the
                // container centers and crops.
                if ((int) (width * ratio) < height) {
                    newWidth = (float) width * height / (int) (width * ratio);
                    newHeight = height;
                    EzTokenApplication.logDebug(">> 1 " + (int) newWidth + ", " + (int) newHeight);
                    setMeasuredDimension((int) newWidth, (int) newHeight);


                } else {
                    // Here width*ratio is at least the available height, so the width is kept and
                    // the height follows the ratio.
                    setMeasuredDimension(width, (int) (width * ratio));
                    EzTokenApplication.logDebug(">> 2 " + width + ", " + (int) (width * ratio));
                }
            }
        }
    }

    /**
     * Picks the supported size whose height is closest to h, among sizes with height/width within
     * 0.1 of h/w, or among all sizes if none qualifies. Example: for 1080x1920 the target is 1.78,
     * while landscape sizes such as 1920x1080 (0.56) are outside the tolerance, so the second pass
     * picks the height nearest 1920: 1080 over 720.
     */
    private Camera.Size chooseOptimalSize(final List<Camera.Size> supportedPreviewSizes,
                                          final int w, final int h) {

        final double ASPECT_TOLERANCE = 0.1;

        // If w is 0, the double division gives Infinity rather than throwing, so no size passes
        // the ratio test and the fallback pass decides.
        double targetRatio = (double) h / w;

        if (supportedPreviewSizes == null) return null;

        Camera.Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;

        int targetHeight = h;

        // Try to find an size match aspect ratio and size
        for (Camera.Size size : supportedPreviewSizes) {
            double ratio = (double) size.height / size.width;

            // Sizes outside the tolerance are skipped entirely in this pass, however close their
            // height is.
            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) continue;
            if (Math.abs(size.height - targetHeight) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(size.height - targetHeight);
            }
        }

        // Cannot find the one match the aspect ratio, ignore the requirement
        if (optimalSize == null) {
            minDiff = Double.MAX_VALUE;
            for (Camera.Size size : supportedPreviewSizes) {
                if (Math.abs(size.height - targetHeight) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - targetHeight);
                }
            }
        }
        EzTokenApplication.logDebug(">> optimal size is " + optimalSize.width + ", " + optimalSize.height);
        return optimalSize;
    }
}
