/*
 * Draws a filled pie wedge that grows from 0 to 360 degrees over the set duration, as a countdown.
 * Two animators feed fields that onDraw reads. The sweep animator writes sweepAngle and asks for a
 * redraw on each frame. The color animator only writes color, which shows up at the next redraw.
 * Nothing moves until start() is called.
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

public class CircularCountDownTimer extends View
{
    private Context context;
    private ValueAnimator colorAnimator;
    private ValueAnimator sweepAnimator;
    private float sweepAngle         = 0;
    private int   color              = Color.RED;
    /**
     * The default is 30000 ms, used by the layout constructors; the duration constructor
     * overwrites it before init() builds the animators.
     */
    private long  duration           = 1000 * 30;
    private RectF arcBounds;
    private Paint paint;

    public CircularCountDownTimer(Context context, long duration)
    {
        super( context );
        // This runs before init(), so both animators are still null and setDuration only stores
        // the value; init() then applies it.
        this.setDuration( duration );
        this.context = context;
        init();
    }

    public CircularCountDownTimer(Context context, AttributeSet attrs)
    {
        super( context, attrs );
        this.context = context;
        init();
    }

    public CircularCountDownTimer(Context context, AttributeSet attrs, int defStyle)
    {
        super( context, attrs, defStyle );
        this.context = context;
        init();
    }

    private void init()
    {
        paint = new Paint();
        paint.setColor( Color.WHITE );
        // Start and end are both white, so color stays white while this runs.
        colorAnimator = ValueAnimator.ofObject( new ArgbEvaluator(), Color.WHITE, Color.WHITE );
        colorAnimator.setDuration( duration );
        colorAnimator.addUpdateListener( new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator animator)
            {
                color = (int) animator.getAnimatedValue();
            }
        } );
        // Steps through whole degrees 0..360 with the default interpolator, so sweepAngle always
        // holds an integer value.
        sweepAnimator = ValueAnimator.ofObject( new IntEvaluator(), 0, 360 );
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
        paint.setColor( color );
        // The bounds reach one pixel past the canvas on each axis. The wedge starts at 0 degrees
        // (3 o'clock) and sweeps clockwise, and useCenter true closes it into a pie, so a
        // sweepAngle of 90 fills one quarter.
        arcBounds.set( 0, 0, canvas.getWidth() + 1, canvas.getHeight() + 1 );
        canvas.drawArc( arcBounds, 0, sweepAngle, true, paint );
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
