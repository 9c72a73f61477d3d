/*
 * Shows a one-time code in a dialog kept out of screenshots, with a pie countdown. The dialog
 * closes on timeout, when the code is copied, or on request. setDurationSeconds must come before
 * startCountdown, because both the background timing loop and the pie read that value. Timeout,
 * copy and dialog cancel all end in resetAndCancel, which notifies the CancelDelegate and
 * dismisses; the cancel button notifies and dismisses directly. The cancelled flag is shared
 * between the UI thread and the loop's worker thread.
 */
package com.telrinia.android.eztoken.widgets;

import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telrinia.android.eztoken.EzTokenApplication;
import com.telrinia.android.eztoken.R;

public class OtpProgressDialog extends ProgressDialog
{

    /**
     * Called when the dialog is closed by either button, by timeout or by cancel(); the call
     * carries no reason.
     */
    public interface CancelDelegate
    {
        void onCancelRequested();
    }

    private Context            context;
    private CircularCountDownTimer            timer;
    private long               startTime;
    private boolean            cancelled    = false;
    /**
     * The last value from 0 to 1000 computed by the loop; it is reset to 0 when the dialog closes.
     */
    private int                progress;
    private CustomProgressBar  progressBar;
    private CancelDelegate     listener;
    private Typeface           typeface;
    private OtpProgressTask    task;
    private String title, message;
    /**
     * The countdown length; it stays 0 until setDurationSeconds is called.
     */
    private int    durationSeconds;

    public OtpProgressDialog(Context context,
                             String title, String message,
                             CancelDelegate listener)
    {
        super( context );
        this.context = context;
        this.title = title;
        this.message = message;
        this.listener = listener;
        loadTypeface();
    }

    private void buildLayout()
    {
        Window window = getWindow();
        if( window != null )
        {
            // FLAG_SECURE keeps the code out of screenshots and off non-secure displays.
            window.setFlags( WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE );
        }
        // This is called after show(): ProgressDialog builds its own content in onCreate on the
        // first show, and this call replaces that content with the custom layout.
        setContentView( R.layout.dlog_otp );
        progressBar = (CustomProgressBar) findViewById( R.id.progressBar );
        // Back presses and outside touches do not close the dialog; only the buttons, the timeout
        // or an explicit cancel() do.
        setCancelable( false );

        LinearLayout layoutText = (LinearLayout) findViewById( R.id.txtLayout );

        FrameLayout topLayout = (FrameLayout) findViewById( R.id.topLayout );
        TextView    text      = new TextView( context );
        FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams( FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT );
        textParams.gravity = Gravity.CENTER;
        text.setLayoutParams( textParams );
        text.setText( title );
        text.setGravity( Gravity.CENTER );
        text.setTypeface( typeface );
        text.setTextSize( 20 );
        // Context.getColor exists from API 23; older versions use the Resources method instead.
        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.M )
        {
            text.setTextColor( context.getResources().getColor( R.color.txtColor ) );
        }
        else
        {
            text.setTextColor( context.getColor( R.color.txtColor ) );
        }
        topLayout.addView( text );

        ///  Timer.
        timer = new CircularCountDownTimer( context, durationSeconds * 1000L );
        FrameLayout.LayoutParams params          = null;
        DisplayMetrics           metrics         = context.getResources().getDisplayMetrics();
        int                      timerSizeDefSpx = 30;
        int                      timerSizeSpx    = timerSizeDefSpx;

        // Sizes are raw pixels stepped by screen density: 80 at xxxhdpi and above, 60 at xxhdpi,
        // 50 at xhdpi and 30 below that.
        if( metrics.densityDpi >= DisplayMetrics.DENSITY_XXXHIGH )
        {
            timerSizeSpx = 80;
        }
        else if( metrics.densityDpi >= DisplayMetrics.DENSITY_XXHIGH )
        {
            timerSizeSpx = 60;
        }
        else if( metrics.densityDpi >= DisplayMetrics.DENSITY_XHIGH )
        {
            timerSizeSpx = 50;
        }

        params = new FrameLayout.LayoutParams( timerSizeSpx, timerSizeSpx );
        params.gravity = Gravity.TOP | Gravity.RIGHT;
        params.topMargin = 5;
        timer.setBackgroundResource( R.drawable.rounddrawable );
        timer.setLayoutParams( params );
        // Rotating by -90 moves the pie's start from 3 o'clock to 12 o'clock, so it fills
        // clockwise from the top.
        timer.setRotation( -90 );
        topLayout.addView( timer );

        ///  Text view.
        TextView txt = new TextView( context );
        txt.setText( message );
        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.M )
        {
            txt.setTextColor( context.getResources().getColor( R.color.otp_text ) );
        }
        else
        {
            txt.setTextColor( context.getColor( R.color.otp_text ) );
        }
        txt.setTypeface( typeface );
        txt.setTextSize( 32 );
        txt.setGravity( Gravity.CENTER );
        layoutText.addView( txt );

        Button btnNeg = (Button) findViewById( R.id.btnNegative );
        btnNeg.setTypeface( typeface );
        btnNeg.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if( listener != null )
                {
                    listener.onCancelRequested();
                }
                // The countdown task is cancelled too, so its timeout does not notify the
                // delegate again. dismiss() does not fire the OnCancelListener.
                if( task != null )
                {
                    task.cancel( true );
                }
                dismiss();
            }
        } );

        Button btnPos = (Button) findViewById( R.id.btnPositive );
        btnPos.setTypeface( typeface );
        btnPos.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                ClipboardManager clipboard = (ClipboardManager) context.getSystemService( Context.CLIPBOARD_SERVICE );
                // The code text serves as both the clip label and its content.
                ClipData         clip      = ClipData.newPlainText( message, message );
                clipboard.setPrimaryClip( clip );
                // Closes the dialog the way a timeout does: the task stops and the delegate is
                // notified once, now.
                resetAndCancel();
            }
        } );

        // Runs when cancel() is called on the dialog; resetAndCancel then stops the loop and
        // notifies the delegate.
        setOnCancelListener( new OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                onCancelComplete();
                resetAndCancel();
            }
        } );
    }

    public void setDurationSeconds(int durationSeconds)
    {
        this.durationSeconds = durationSeconds;
    }

    private void loadTypeface()
    {
        AssetManager assets = context.getAssets();
        if( assets != null )
        {
            String fontName = "fonts/";
            fontName += "OpenSans-Regular.ttf";
            // The font is loaded in the constructor so every text view and button built later can
            // use it.
            typeface = Typeface.createFromAsset( assets, fontName );
        }
    }

    public void startCountdown()
    {
        // This is cleared so the loop of a reused dialog does not exit at once.
        cancelled = false;
        task = new OtpProgressTask();
        // Set before the task starts, so the loop measures its first elapsed time from this point.
        startTime = System.currentTimeMillis();
        // The thread pool lets the loop run alongside other AsyncTasks instead of waiting in the
        // default serial queue.
        task.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
        show();
        // This must follow show(), as noted at setContentView, and must come before timer.start(),
        // because buildLayout creates the timer.
        buildLayout();
        timer.start();
    }

    /**
     * Shared end path for timeout, copy and dialog cancel. It stops the loop, cancels the task,
     * notifies the delegate and dismisses. Any exception is only logged.
     */
    private void resetAndCancel()
    {
        try
        {
            progress = 0;
            cancelled = true;
            if( task != null )
            {
                task.cancel( true );
                task = null;
            }
            if( listener != null )
            {
                EzTokenApplication.logDebug( ">> calling cancelDelegate onCancel" );
                listener.onCancelRequested();
            }
            else
            {
                Log.d( "EzToken", "=== cancelDelegate is null..." );
            }
            // Dismisses only while the dialog is showing, so a call after it has already closed
            // skips this step.
            if( this.isShowing() )
            {
                dismiss();
            }
        }
        catch(Exception e)
        {
            Log.d( "EzToken", "============= OTPProgressDialog resetProgressBar caught an exception =============" );
        }
    }

    private void onCancelComplete()
    {
    }

    /**
     * Runs the timing loop off the UI thread; the other callbacks run on the UI thread.
     * onPostExecute runs only when the loop stops by timeout. After cancel(true), onCancelled runs
     * instead, so a dialog that is already closed is not closed or reported again.
     */
    private class OtpProgressTask extends AsyncTask<Void, Integer, Void>
    {

        @Override
        protected void onPostExecute(Void nothing)
        {
            ///  Finished normally.
            onTaskFinished( nothing );
        }

        @Override
        protected void onProgressUpdate(Integer... values)
        {
            onProgressStep( values );
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            return runProgressLoop( params );
        }

        @Override
        protected void onCancelled(Void aVoid)
        {
            super.onCancelled( aVoid );
            onTaskCancelled( aVoid );
        }

        protected void onTaskFinished(Void data)
        {
            resetAndCancel();
        }

        protected void onTaskCancelled(Void aVoid)
        {
        }

        protected void onProgressStep(Integer... values)
        {
        }

        protected Void runProgressLoop(Void... params)
        {
            // Checks both the shared flag and the task's own cancel state. cancel(true) also
            // interrupts the sleep; the exception is caught and the check runs again.
            while( !cancelled && !isCancelled() )
            {
                long currentTime = System.currentTimeMillis();
                long duration    = currentTime - startTime;
                // With durationSeconds 30 and 7500 ms elapsed, the fraction is 7500/30000 = 0.25
                // and progress is 250. Past the limit the flag is set, the loop exits and
                // onPostExecute closes the dialog.
                if( duration <= durationSeconds * 1000 )
                {
                    float fraction = (float) duration / (durationSeconds * 1000);
                    progress = (int) (fraction * 1000);
                    publishProgress( progress );
                }
                else
                {
                    ///  We have reached our limit.
                    cancelled = true;
                }
                try
                {
                    // The 10 ms pause sets how often progress is published and how late a timeout
                    // can be noticed.
                    Thread.sleep( 10 );
                }
                catch(InterruptedException ex)
                {
                    ex.printStackTrace();
                }
            }

            return null;
        }
    }
}
