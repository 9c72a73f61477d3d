/*
 * An endless loading indicator: a ring fills with the given color in one sweep, is then covered by
 * white in a second sweep, and the cycle repeats. The sweep animator runs linearly from 0 to 720
 * degrees and triggers the redraws. onDraw picks what to paint from the angle. Whenever the sweep
 * is not running, onDraw restarts both animators, so the first draw starts the loop even if
 * start() is never called.
 */
package com.telrinia.android.eztoken.widgets;

import android.animation.ArgbEvaluator;
import android.animation.IntEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

public class LoadingView extends View
{
    private Context context;
    private ValueAnimator colorAnimator;
    private ValueAnimator sweepAnimator;
    private float sweepAngle = 0;
    private Paint backgroundPaint;
    private Paint foregroundPaint;

    private int color = Color.RED;
    /**
     * The default is 20000 ms for one full 720-degree cycle.
     */
    private long     duration = 1000 * 20;
    private RectF    arcBounds;

    /**
     * setDuration runs while the animators are still null. color is set before init(), so
     * backgroundPaint and the color animator are built with it.
     */
    public LoadingView(Context context, long duration, int color)
    {
        super( context );
        this.setDuration( duration );
        this.context = context;
        this.color = color;
        init();
    }

    public LoadingView(Context context, AttributeSet attrs)
    {
        super( context, attrs );
        this.context = context;
        init();
    }

    public LoadingView(Context context, AttributeSet attrs, int defStyle)
    {
        super( context, attrs, defStyle );
        this.context = context;
        init();
    }

    private void init()
    {
        foregroundPaint = new Paint();

        //  white.
        foregroundPaint.setColor( Color.WHITE );
        foregroundPaint.setStyle( Paint.Style.FILL );

        backgroundPaint = new Paint();
        backgroundPaint.setColor( color );

        colorAnimator = ValueAnimator.ofObject( new ArgbEvaluator(), color, color );
        colorAnimator.setDuration( duration );

        colorAnimator.addUpdateListener( new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator animator)
            {
                color = (int) animator.getAnimatedValue();
            }
        } );

        // The steps are linear: at 20000 ms the angle grows 36 degrees per second, so 15 s in it
        // reads 540.
        sweepAnimator = ValueAnimator.ofObject( new IntEvaluator(), 0, 360 * 2 );
        sweepAnimator.setInterpolator( new LinearInterpolator() );
        sweepAnimator.setDuration( duration );

        sweepAnimator.addUpdateListener( new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator animator)
            {
                sweepAngle = (int) animator.getAnimatedValue();
                invalidate();
            }
        } );

        arcBounds = new RectF();
    }

    public void setDuration(long duration)
    {
        this.duration = duration;
        if( colorAnimator != null )
        {
            colorAnimator.setDuration( duration );
        }
        if( sweepAnimator != null )
        {
            sweepAnimator.setDuration( duration );
        }
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw( canvas );

        arcBounds.set( 0, 0, canvas.getWidth(), canvas.getHeight() );
        if( sweepAnimator.isRunning() )
        {
            // In the first half a colored wedge grows from 3 o'clock over the empty view. In the
            // second half a full colored disc is drawn with a white wedge of sweepAngle - 360 on
            // top; at 540 that wedge is a white half.
            if( sweepAngle <= 360 )
            {
                canvas.drawArc( arcBounds, 0, sweepAngle, true, backgroundPaint );
            }
            else
            {
                canvas.drawCircle( canvas.getWidth() / 2, canvas.getHeight() / 2, canvas.getWidth() / 2, backgroundPaint );
                canvas.drawArc( arcBounds, 0, sweepAngle - 360, true, foregroundPaint );
            }
            // A white disc with a radius 30 px smaller covers the middle and leaves a 30 px
            // colored ring. Both radii come from the width alone.
            canvas.drawCircle( canvas.getWidth() / 2, canvas.getHeight() / 2, canvas.getWidth() / 2 - 30, foregroundPaint );

        }

        // The last sweep update calls invalidate(), so the next draw finds the animator stopped
        // and restarts both animators, looping with no end.
        if( !sweepAnimator.isRunning() )
        {
            sweepAnimator.start();
            colorAnimator.start();
        }
    }

    public void start()
    {
        if( colorAnimator != null )
        {
            colorAnimator.start();
        }
        if( sweepAnimator != null )
        {
            sweepAnimator.start();
        }
    }
}
