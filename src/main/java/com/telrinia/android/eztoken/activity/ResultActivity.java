/*
 * Shows the outcome of an authorization request passed in through the launching Intent, then plays
 * an entrance animation on the status icon. onCreate reads the extras and calls showAuthStatus.
 * showAuthStatus picks the icon and message text, then registers a one-shot pre-draw listener on
 * the main container. On the first draw pass that listener starts animateIn, which chains three
 * scale animators through their end callbacks. The OK button leaves for HomeActivity.
 */
package com.telrinia.android.eztoken.activity;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.TimeInterpolator;
import android.content.Intent;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.graphics.drawable.AnimatedVectorDrawableCompat;
import android.support.v7.widget.AppCompatImageView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.TextView;

import com.telrinia.android.eztoken.R;

public class ResultActivity extends SuperActivity {
    private AppCompatImageView statusImage;
    private TextView messageView;

    /**
     * An authStatus of 1 means allowed. Any other value, including the 0 that getInt returns when
     * the extra is missing, is shown as denied.
     */
    private int authStatus, returnCode;

    private String statusMsg = null;
    private ViewGroup mainContainer;
    /**
     * Runs once because it unregisters itself before starting the animation. Returning false
     * cancels the current draw pass, so the icon is not drawn at full size for a frame before
     * animateIn zeroes its scale.
     */
    private final ViewTreeObserver.OnPreDrawListener preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
        @Override
        public boolean onPreDraw() {
            mainContainer.getViewTreeObserver().removeOnPreDrawListener(this);
            animateIn(statusImage);
            return false;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // These static flags, shared through SuperActivity, and the title are set before
        // super.onCreate runs rather than after.
        SuperActivity.useTitleBar = true;
        SuperActivity.editButtonVisible = false;
        SuperActivity.menuButtonVisible = false;
        title = getString(R.string.app_name);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_result);

        // When isDexEnabled holds, only the dialog is shown and no views are wired, so the rest of
        // setup is skipped.
        if (isDexEnabled()) {
            showDialog(35, this);
            return;
        }

        statusImage = (AppCompatImageView) findViewById(R.id.result_img);
        // Stays invisible unless extras are present and showAuthStatus gives it an image and
        // reveals it.
        statusImage.setVisibility(View.INVISIBLE);
        messageView = (TextView) findViewById(R.id.result_msg);
        messageView.setTypeface(typeface);

        Button okButton = (Button) findViewById(R.id.okBtn);
        okButton.setTypeface(typeface);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ResultActivity.this, HomeActivity.class);
                // Passes showSplash as false to HomeActivity; finish() removes this screen, so
                // back does not return to the result.
                intent.putExtra("showSplash", false);
                startActivity(intent);
                finish();
                overridePendingTransition(R.anim.left_in, R.anim.right_out);
            }
        });


        Intent i = getIntent();
        // showAuthStatus runs only when the Intent carries extras; without them the icon stays
        // hidden and no status text is set.
        if (i != null) {
            Bundle extras = i.getExtras();
            if (extras != null) {
                authStatus = extras.getInt("authStatus");
                returnCode = extras.getInt("returnCode");
                statusMsg = extras.getString("status_msg");
                showAuthStatus();
            }
        }
    }

    private void showAuthStatus() {
        String authStatusMsg = getString(authStatus == 1 ? R.string.tx_status_allow : R.string.tx_status_deny);
        if (authStatus != 1) {
            statusImage.setImageResource(R.drawable.deny24);
        } else {

            // The allow case uses an animated vector that animateIn later starts through its
            // Animatable check. The deny resource is started only if it happens to be Animatable
            // too.
            statusImage.setImageDrawable(AnimatedVectorDrawableCompat.create(this, R.drawable.tick_animator));
        }
        // The allow or deny word is substituted into the placeholder of the tx_status_msg format
        // string.
        String msg = String.format(getString(R.string.tx_status_msg), authStatusMsg);
        messageView.setText(msg);

        statusImage.setVisibility(View.VISIBLE);

        // The listener is added after the image is set and made visible, so the animation starts
        // on the first pass after layout.
        mainContainer = (ViewGroup)findViewById(R.id.maincontainer);
        mainContainer.getViewTreeObserver().addOnPreDrawListener(preDrawListener);


    }

    private void animateIn(final View target) {
        final TimeInterpolator interpolator = new OvershootInterpolator();

        // Scale is zeroed before any animator runs, so the icon starts at zero size even though it
        // is already VISIBLE.
        target.setScaleX(0f);
        target.setScaleY(0f);
        // This animator goes from 0 to 0 over 300 ms. It only holds the icon at zero size as a
        // delay before the grow step, which is started in its end callback.
        ObjectAnimator scaleDownAnimator = ObjectAnimator.ofPropertyValuesHolder(target,
                PropertyValuesHolder.ofFloat(View.SCALE_X, 0f), PropertyValuesHolder.ofFloat(View.SCALE_Y, 0f));
        scaleDownAnimator.setDuration(300);
        scaleDownAnimator.setInterpolator(interpolator);

        scaleDownAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The grow step targets 1.25 over 200 ms. Because the overshoot interpolator is
                // shared, the icon briefly passes 1.25 before settling.
                PropertyValuesHolder scalePropertyX = PropertyValuesHolder.ofFloat(View.SCALE_X, 1.25f);
                PropertyValuesHolder scalePropertyY = PropertyValuesHolder.ofFloat(View.SCALE_Y, 1.25f);
                ObjectAnimator scaleUpAnimator = ObjectAnimator.ofPropertyValuesHolder(target, scalePropertyX, scalePropertyY);
                scaleUpAnimator.setDuration(200);
                scaleUpAnimator.setInterpolator(interpolator);
                scaleUpAnimator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        // The drawable animation starts together with the grow step. A drawable
                        // that is null or not Animatable is skipped, and any exception is
                        // swallowed so the scale chain still continues.
                        try {
                            Drawable drawable = ((AppCompatImageView) target).getDrawable();
                            if (drawable != null && drawable instanceof Animatable) {
                                ((Animatable) drawable).start();
                            }
                        }
                        catch(Exception e) {

                        }
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The final step returns the icon to normal size over 200 ms, so the whole
                        // entrance takes about 300 + 200 + 200 = 700 ms.
                        PropertyValuesHolder scalePropertyX = PropertyValuesHolder.ofFloat(View.SCALE_X, 1f);
                        PropertyValuesHolder scalePropertyY = PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f);
                        ObjectAnimator finalStateAnimator = ObjectAnimator.ofPropertyValuesHolder(target, scalePropertyX, scalePropertyY);
                        finalStateAnimator.setDuration(200);
                        finalStateAnimator.setInterpolator(interpolator);
                        AnimatorSet set = new AnimatorSet();
                        set.playSequentially(finalStateAnimator);
                        set.start();
                        // The message becomes visible as the settle step begins, not after it
                        // ends.
                        messageView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                AnimatorSet set = new AnimatorSet();
                set.playSequentially(scaleUpAnimator);
                set.start();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        // Each step is wrapped in a one-animator AnimatorSet. The ordering between steps comes
        // from the end callbacks, not from the sets.
        AnimatorSet set = new AnimatorSet();
        set.playSequentially(scaleDownAnimator);
        set.start();
    }
}
