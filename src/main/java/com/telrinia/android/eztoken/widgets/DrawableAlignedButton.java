package com.telrinia.android.eztoken.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Button that keeps only the left compound drawable and draws it itself, centred vertically.
 */
public class DrawableAlignedButton extends Button
{
    private Drawable icon;

    public DrawableAlignedButton(Context context, AttributeSet attrs)
    {
        super( context, attrs );
    }

    public DrawableAlignedButton(Context context)
    {
        super( context );
    }

    public DrawableAlignedButton(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super( context, attrs, defStyleAttr );
    }

    /**
     * The top, right and bottom drawables are dropped and nothing is passed to super. A null left
     * drawable leaves the previous icon in place.
     */
    public void setCompoundDrawablesWithIntrinsicBounds(Drawable drawableLeft, Drawable drawableTop, Drawable drawableRight, Drawable drawableBottom)
    {
        if( drawableLeft == null )
        {
            return;
        }

        drawableLeft.setBounds( 0, 0, drawableLeft.getIntrinsicWidth(), drawableLeft.getIntrinsicHeight() );
        this.icon = drawableLeft;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        canvas.save();
        super.onDraw( canvas );

        canvas.restore();
        canvas.save();

        String txt     = this.getText().toString();
        int    strLen  = (int) this.getPaint().measureText( txt );
        int    startX  = (this.getWidth() - strLen) / 2;
        // Moves the icon right by half its width plus 2 px and centres it vertically: height 48
        // with a 24 px icon gives y = 12. A button without a left drawable draws no icon.
        if( icon != null )
        {
            canvas.translate( icon.getIntrinsicWidth() / 2 + 2, ( this.getHeight() - icon.getIntrinsicHeight())/2 );
            icon.draw( canvas );
        }

        canvas.restore();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure( widthMeasureSpec, heightMeasureSpec );
        // Height grows to fit the icon, if any, plus vertical padding and never drops below the base
        // measurement.
        int desiredHeight = Math.max( getMeasuredHeight(), (icon == null ? 0 : icon.getIntrinsicHeight()) + getPaddingTop() + getPaddingBottom() );
        setMeasuredDimension( getMeasuredWidth(), desiredHeight );
    }

}
