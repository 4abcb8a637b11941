/*
 * Draws and edits a two-thumb horizontal slider whose values run from 0 to 1000 and sit in values,
 * indexed by SLIDER_VALUE ordinal. onTouch maps the touch x position onto that scale, picks the
 * thumb on ACTION_DOWN from the slider type, keeps that thumb for the rest of the gesture, and
 * then hands the event to the delegate listener. onDraw scales the values back to pixels and
 * shades the band the type selects.
 */
package com.rentavia.AX_DSP;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Two-thumb slider on a 0-1000 scale. LEFT moves the lower thumb and RIGHT the upper one,
 * BETWEEN both (the nearer one), FULL spans the range with the lower thumb. Touches go on to the
 * delegate listener; disabled, the slider ignores them.
 */
public class HorizontalSlider_2_thumb extends View implements View.OnTouchListener {

    private static final float MAX_VALUE = 1000;

    /**
     * values[0] is read as the lower thumb and values[1] as the upper one, so the ordinals of
     * SLIDER_VALUE must follow that order.
     */
    private final float[] values = {0, MAX_VALUE};
    private HORZ_SLIDER_TYPE type = HORZ_SLIDER_TYPE.HORZ_SLIDER_RIGHT;
    private SLIDER_VALUE dragging = SLIDER_VALUE.SLIDER_UPPER;
    private View.OnTouchListener delegateOnTouchListener;
    private final Paint paint = new Paint();

    public HorizontalSlider_2_thumb(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnTouchListener(this);
    }

    public void setValue(SLIDER_VALUE thumb, int value) {
        // Clamps to 0..1000, so 1200 is stored as 1000 and -5 as 0; the order of the two thumbs is
        // not checked here.
        values[thumb.ordinal()] = Math.max(0, Math.min(MAX_VALUE, value));
        invalidate();
    }

    public float getSliderValue(SLIDER_VALUE thumb) {
        return values[thumb.ordinal()];
    }

    public void SetType(HORZ_SLIDER_TYPE slider_type) {
        type = slider_type;
        invalidate();
    }

    public HORZ_SLIDER_TYPE GetSliderType() {
        return type;
    }

    public void setDelegateOnTouchListener(View.OnTouchListener listener) {
        delegateOnTouchListener = listener;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // A zero width would divide by zero in the mapping below; returning false leaves the event
        // unconsumed.
        if (!isEnabled() || getWidth() == 0) return false;
        // On a 500 px wide view, a touch at x = 125 gives 125 * 1000 / 500 = 250; touches past
        // either edge clamp to 0 or 1000.
        float value = Math.max(0, Math.min(MAX_VALUE, event.getX() * MAX_VALUE / getWidth()));
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // BETWEEN takes the nearer thumb and a tie goes to the lower one: with thumbs at 200
            // and 600, a touch at 400 is 200 from each and picks the lower.
            if (type == HORZ_SLIDER_TYPE.HORZ_SLIDER_BETWEEN)
                dragging = (Math.abs(value - values[0]) <= Math.abs(value - values[1])) ? SLIDER_VALUE.SLIDER_LOWER : SLIDER_VALUE.SLIDER_UPPER;
            else
                dragging = (type == HORZ_SLIDER_TYPE.HORZ_SLIDER_RIGHT) ? SLIDER_VALUE.SLIDER_UPPER : SLIDER_VALUE.SLIDER_LOWER;
        }
        // Between, the thumbs do not pass each other
        if (type == HORZ_SLIDER_TYPE.HORZ_SLIDER_BETWEEN)
            value = (dragging == SLIDER_VALUE.SLIDER_LOWER) ? Math.min(value, values[1]) : Math.max(value, values[0]);
        // Move and up events reuse the thumb chosen on the last down event.
        values[dragging.ordinal()] = value;
        invalidate();
        // The delegate's return value is ignored, and the touch is consumed either way.
        if (delegateOnTouchListener != null) delegateOnTouchListener.onTouch(view, event);
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float scale = getWidth() / MAX_VALUE;
        float middle = getHeight() / 2f;
        float lower = values[0] * scale;
        float upper = values[1] * scale;
        paint.setColor(Color.GRAY);
        canvas.drawRect(0, middle - 2, getWidth(), middle + 2, paint);
        // The pass band is drawn in the accent colour, the thumbs as squares
        paint.setColor(isEnabled() ? Color.rgb(200, 30, 40) : Color.LTGRAY);
        // The band runs from the upper thumb to the right edge for RIGHT, from the left edge to
        // the lower thumb for LEFT, between the thumbs for BETWEEN, and across the whole width for
        // FULL.
        float start = (type == HORZ_SLIDER_TYPE.HORZ_SLIDER_RIGHT) ? upper : (type == HORZ_SLIDER_TYPE.HORZ_SLIDER_BETWEEN) ? lower : 0;
        float end = (type == HORZ_SLIDER_TYPE.HORZ_SLIDER_LEFT) ? lower : (type == HORZ_SLIDER_TYPE.HORZ_SLIDER_BETWEEN) ? upper : getWidth();
        canvas.drawRect(start, middle - 4, end, middle + 4, paint);
        paint.setColor(isEnabled() ? Color.DKGRAY : Color.LTGRAY);
        // Each thumb is half the view height wide, centred on its value; the lower thumb is drawn
        // for every type but RIGHT, the upper only for RIGHT and BETWEEN.
        if (type != HORZ_SLIDER_TYPE.HORZ_SLIDER_RIGHT) canvas.drawRect(lower - middle / 2, 0, lower + middle / 2, getHeight(), paint);
        if (type == HORZ_SLIDER_TYPE.HORZ_SLIDER_RIGHT || type == HORZ_SLIDER_TYPE.HORZ_SLIDER_BETWEEN)
            canvas.drawRect(upper - middle / 2, 0, upper + middle / 2, getHeight(), paint);
    }
}
