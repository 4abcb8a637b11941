/*
 * A vertical slider view drawn from bitmaps. The thumb and bar image views declared as children
 * are detached in onFinishInflate, and only their layout sizes are kept. onLayout scales the raw
 * bitmaps to those sizes, and onDraw paints the bar and thumb. The thumb's pixel offset,
 * slider_y_position, is the shared state: setValue stores a value and a flag so that the next
 * onDraw converts it to pixels, touches set it straight from the touch y, and getSliderValue maps
 * it back into the min..max range. Only the AttributeSet constructor decodes the raw bitmaps that
 * onLayout scales.
 */
package com.rentavia.AX_DSP;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class VerticalSlider extends CwSlider implements View.OnTouchListener
{
    private ImageView mThumbImageView;
    private ImageView mSliderBarImageView;
    private Bitmap rawThumbBitmap;
    private Bitmap rawBarNotUsedBitmap;
    private Bitmap rawBarEnabledBitmap;
    private Bitmap rawBarDisabledBitmap;
    private Bitmap mThumbBitmap;
    private Bitmap mSliderBarNotUsedBitmap;
    private Bitmap mSliderBarBitmap;
    private Bitmap mSliderBarDisabledBitmap;
    private int slider_top_position; // half the thumb height after layout
    /**
     * After layout this equals slider_height; it is both the lowest thumb offset for clamping and
     * the end that maps to the minimum value.
     */
    private int slider_bottom_position;
    private int slider_height;
    private int slider_left_position;
    /**
     * Half the scaled thumb height; subtracting it from the touch y makes the thumb's centre
     * follow the finger.
     */
    private int thumb_offset;
    private int slider_y_position; // Thumb position relative to top of slider bar
    private int thumb_left_position;
    /**
     * With 10, getSliderValue rounds to one decimal place, so 4.87 becomes 4.9.
     */
    private int decimal_multiplier = 10;
    private Boolean is_enabled = false;
    private Boolean is_not_used = false;
    /**
     * Starts true, so the first onDraw places the thumb at value_to_set, which defaults to 0.
     */
    private Boolean set_slider_value = true;
    private int slider_min_value = -10;
    private int slider_max_value = 10;
    /**
     * Computed from the defaults at construction; the three-value constructor and setRange
     * recompute it whenever min or max change.
     */
    private int slider_range = slider_max_value - slider_min_value;
    private float value_to_set = 0;


    private View.OnTouchListener mDelegateOnTouchListener;

    public VerticalSlider(Context context) {
        super(context);
        setWillNotDraw(false);
        setOnTouchListener(this);
    }

    public VerticalSlider(Context context, int slider_min_value, int slider_max_value) //non default
    {
        super(context);
        setWillNotDraw(false);
        setOnTouchListener(this);
        this.slider_min_value = slider_min_value;
        this.slider_max_value = slider_max_value;
        this.slider_range = slider_max_value - slider_min_value;
    }

    public VerticalSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        // The bar images depend on the app type, while the thumb and the not-used bar are the same
        // for every type.
        rawThumbBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.slider_thumb);
        rawBarNotUsedBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.slider_bar_hidden);
        if (MainActivity.GetAppType() == APP_TYPE.APP_TYPE_ST) {
            rawBarEnabledBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.slider_bar_st);
            rawBarDisabledBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.slider_bar_disabled_st);
        }
         else
        {
            rawBarEnabledBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.slider_bar);
            rawBarDisabledBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.slider_bar_disabled);
        }
        setOnTouchListener(this);
    }

    public VerticalSlider(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
        setOnTouchListener(this);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        slider_top_position = 0;
        slider_bottom_position = bottom;

        // scale image sizes to match layout values
        // position thumb in horizontal center of slider bar
        int thumb_width = mThumbImageView.getLayoutParams().width;
        int thumb_height = mThumbImageView.getLayoutParams().height;


        mThumbBitmap = Bitmap.createScaledBitmap(rawThumbBitmap, thumb_width, thumb_height, false);
        thumb_offset = mThumbBitmap.getHeight() / 2;
        slider_top_position += thumb_offset;
        // Example: top 0, bottom 400, thumb height 40 gives a thumb_offset of 20, a bar drawn from
        // y 20 and 360 tall, and thumb y from 0 to 360, so the thumb spans the full 400.
        slider_height = slider_bottom_position - top - thumb_height;
        slider_bottom_position = slider_height;

        // Example: a 60 px thumb in a 100 px wide view gives a 40 px bar at x 30 and a thumb at x
        // 20, both centred on x 50.
        int slider_bar_width = thumb_width * 2 / 3;
        int center_x_pos = (right - left) /2;
        slider_left_position = center_x_pos;
        slider_left_position -= slider_bar_width / 2;
        mSliderBarBitmap = Bitmap.createScaledBitmap(rawBarEnabledBitmap, slider_bar_width, slider_height, false);
        mSliderBarDisabledBitmap = Bitmap.createScaledBitmap(rawBarDisabledBitmap, slider_bar_width, slider_height, false);
        mSliderBarNotUsedBitmap = Bitmap.createScaledBitmap(rawBarNotUsedBitmap, slider_bar_width, slider_height, false);
        thumb_left_position = center_x_pos;
        thumb_left_position -= thumb_width / 2;

        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    public void setDelegateOnTouchListener(final View.OnTouchListener onTouchListener) {
        mDelegateOnTouchListener = onTouchListener;
    }

    @Override
    public void setDecimalMultiplier(int multiple)
    {
        decimal_multiplier = multiple;
    }

    @Override
    public int GetMinValue() { return slider_min_value; }

    @Override
    public void setRange(int min, int max) {
        slider_min_value = min;
        slider_max_value= max;
        slider_range = max - min;
    }

    @Override
    public int setValue(float value) 
    {
        // The thumb does not move here; the next onDraw converts the value, and the return is the
        // value truncated to an int.
        value_to_set = value;
        set_slider_value = true;

        invalidate();
        return (int) value;
    }


    @Override
    public float getSliderValue() {
        // Example: height 360, range 20, min -10 and thumb y 90 give (360-90)/360 = 0.75, times 20
        // minus 10 = 5.0. The clamp below catches touch positions that onDraw has not clamped yet.
        float slider_value = (float) Math.round(((((float) slider_bottom_position - slider_y_position) / slider_height) * slider_range + slider_min_value) * decimal_multiplier) / decimal_multiplier;
        if (slider_value > slider_max_value) {
            slider_value = slider_max_value;
        } else if (slider_value < slider_min_value) {
            slider_value = slider_min_value;
        }
        return slider_value;
    }

    @Override
    public void setEnabled(boolean e){
        super.setEnabled(e);
        // Setting this to true after setNotUsed(true) lets touches through again, but onDraw still
        // shows the not-used bar.
        is_enabled = e;
    }

    @Override
    public void setNotUsed(boolean not_used){
        // A not-used slider takes no touches; a used one takes them while the view is enabled. In
        // onDraw the not-used bar takes precedence.
        is_not_used = not_used;
        is_enabled = !not_used && isEnabled();
    }
    @Override
    public void onFinishInflate() {
        // Called once all child views are added; the child image views are detached and only their layout sizes are used
        if (mThumbImageView == null) {
            // The thumb at index 1 is removed first so that the bar stays at index 0 for the next
            // lookup.
            mThumbImageView = (ImageView)getChildAt(1);
            removeView(mThumbImageView);
        }
        if (mSliderBarImageView == null) {
            mSliderBarImageView = (ImageView)getChildAt(0);
            removeView(mSliderBarImageView);
        }
        super.onFinishInflate();
    }

    @Override
    public boolean onTouch(final View view, final MotionEvent event) {
        boolean update_position = false;
        // Only process touch if IsEnabled flag is true
        if (is_enabled) {
            // Down, move and up all reposition the thumb; other actions, such as cancel, return
            // false.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    update_position = true;
                    break;
                case MotionEvent.ACTION_MOVE:
                    update_position = true;
                    break;
                case MotionEvent.ACTION_UP:
                    update_position = true;
                    break;
            }
        }
        if (update_position) {
            return updateTouchPosition(view, event);
        } else {
            return false;
        }
    }
    private boolean updateTouchPosition(View v, MotionEvent event) {
        // offset touch position by half of the thumb height
        int y = (int) event.getY() - thumb_offset;
        invalidate();
        // Stored unclamped; onDraw limits it to the bar on the next draw.
        slider_y_position = y;
        if (mDelegateOnTouchListener != null) {
            // The delegate's return value is ignored, so the touch is always reported as consumed.
            mDelegateOnTouchListener.onTouch(v, event);
        }
        return true;
    }
    @Override
    protected void onDraw(Canvas canvas) {

        if(set_slider_value)
        {
            // Example: value 5, min -10 and range 20 give 0.75, so with height 360 the thumb sits
            // at 360-270 = 90. This branch skips the clamp in the else branch.
            float decimal_value = (float) (value_to_set - slider_min_value) / slider_range;
            slider_y_position = slider_height - (int) (decimal_value * slider_height);
            set_slider_value = false;
        }
        else
        {
            // limit thumb position to the slider bar
            if (slider_y_position < 0)
            {
                slider_y_position = 0;
            }
            else if (slider_y_position > slider_bottom_position){
                slider_y_position = slider_bottom_position;
            }
        }

        // draw slider bar
        if (mSliderBarBitmap != null)
        {
            if (is_not_used) {
                canvas.drawBitmap(mSliderBarNotUsedBitmap, slider_left_position, slider_top_position, null);
            }
            else if (is_enabled) {
                canvas.drawBitmap(mSliderBarBitmap, slider_left_position, slider_top_position, null);
            }
            else
            {
                canvas.drawBitmap(mSliderBarDisabledBitmap, slider_left_position, slider_top_position, null);
            }
        }

        // Draw thumb
        if (mThumbBitmap != null)
        {
           // The thumb's top edge is drawn at slider_y_position while the bar starts thumb_offset
           // lower, so at y 0 the thumb's centre lines up with the top of the bar.
           canvas.drawBitmap(mThumbBitmap, thumb_left_position, slider_y_position, null);
        }
    }
}
