/*
 * Abstract slider base: a FrameLayout that is its own touch listener and leaves value, range,
 * decimal scaling, not-used state and touch handling to its subclasses. Callers set a range and
 * then read or set a float value. The fourth constructor ignores both resource ids and behaves
 * like the single-argument one.
 */
package com.rentavia.AX_DSP;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

abstract class CwSlider extends FrameLayout implements View.OnTouchListener {


    public CwSlider(Context context) {
        super(context);
    }

    public CwSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CwSlider(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CwSlider(Context context, int layoutResID, int selectorResID) {
        super(context);
    }

    public abstract float getSliderValue();
    public abstract int   setValue(float value);

    public abstract void  setRange(int min, int max);
    public abstract int   GetMinValue();
    public abstract void  setDecimalMultiplier(int deciMultiplier);

    public abstract void  setNotUsed(boolean not_used);

    /**
     * Redeclared abstract from View.OnTouchListener. Each subclass's return value decides whether
     * the touch is consumed.
     */
    @Override
    public abstract boolean onTouch(View view, MotionEvent motionEvent);

    public abstract void setDelegateOnTouchListener(OnTouchListener listen);
}
