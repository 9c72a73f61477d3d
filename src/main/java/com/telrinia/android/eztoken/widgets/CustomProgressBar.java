/*
 * A progress bar that sizes the progress layer of its layered drawable on every draw, so the
 * filled part covers progress/max of the drawable's width. setProgress forces a redraw, and onDraw
 * recomputes the layer bounds before the base class paints the layers.
 */
package com.telrinia.android.eztoken.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.telrinia.android.eztoken.R;

public class CustomProgressBar extends ProgressBar
{
    private boolean done = false;

    public void setDone(boolean done)
    {
        this.done = done;
    }

    public CustomProgressBar(Context context)
    {
        super( context );
    }

    public CustomProgressBar(Context context, AttributeSet attrs)
    {
        super( context, attrs );
    }

    public CustomProgressBar(Context context, AttributeSet attrs, int defStyle)
    {
        super( context, attrs, defStyle );
    }

    protected synchronized void onDraw(Canvas canvas)
    {
        updateProgressBounds();
        super.onDraw( canvas );
    }

    public synchronized void setProgress(int progress)
    {
        super.setProgress( progress );
        invalidate();
    }

    private float computeFraction(int progress)
    {
        float result = 0;
        int   max    = getMax();
        // A max of zero or less yields 0 instead of dividing by zero.
        if( max > 0 )
        {
            result = (float) progress / (float) getMax();
        }
        return result;
    }

    private void updateProgressBounds()
    {
        Drawable drawable = getProgressDrawable();
        // Drawables that are not layered are painted with their bounds unchanged.
        if( drawable == null || !(drawable instanceof LayerDrawable) )
        {
            return;
        }
        LayerDrawable   layered   = (LayerDrawable) drawable;
        float           fraction  = computeFraction( getProgress() );
        Drawable        target    = layered.findDrawableByLayerId( R.id.progress );
        int             remaining = layered.getBounds().right - layered.getBounds().left;

        if( target != null )
        {
            Rect bounds = target.getBounds();
            // Rounds to the nearest pixel. With width 400 and progress 250 of max 1000, 400 × 0.25
            // + 0.5 = 100.5, so right becomes 100. Only the right edge is changed; the other edges
            // keep their current values.
            bounds.right = (int) ((float) remaining * fraction + 0.5f);
            target.setBounds( bounds );
        }
    }
}
