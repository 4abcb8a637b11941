/*
 * Drives the graphic and parametric EQ screens against the device. Band sliders are moved with
 * touch events placed by Slide, and parametric values are typed through the numeric keypad for one
 * filter row. Each test then waits for the device's stored boost, frequency or Q to change, and
 * checks that other channels kept their values.
 */
package com.rentavia.AX_DSP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;

public class EqualizerTest extends AppTestBase {

    /**
     * Band 0 is the first child of the bands layout, and each child holds its own sliderBand.
     */
    static VerticalSlider Band(View screen, int band) {
        ViewGroup bands = screen.findViewById(R.id.layoutEqBands);
        return bands.getChildAt(band).findViewById(R.id.sliderBand);
    }

    // Moves the slider's thumb to the value and lets go; returns the value the slider took
    static float Slide(VerticalSlider slider, float value) {
        float thumb = 12 * slider.getResources().getDisplayMetrics().density;
        float track = slider.getHeight() - thumb;
        float y = track * (12 - value) / 24 + thumb / 2;
        long now = SystemClock.uptimeMillis();
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, y, 0));
        return slider.getSliderValue();
    }

    private View ParametricValue(int filter, int id) {
        return ((ViewGroup) activity.findViewById(R.id.layoutParaFilters)).getChildAt(filter).findViewById(id);
    }

    /**
     * Opens the keypad for that filter's value, clears it, types the keys and presses enter.
     */
    private void Enter(int filter, int id, int... keys) {
        ParametricValue(filter, id).performClick();
        RobolectricHost.Idle(20);
        ClickInDialog(DialogNumericKeypad.class, R.id.button_clear);
        for (int key : keys) ClickInDialog(DialogNumericKeypad.class, key);
        ClickInDialog(DialogNumericKeypad.class, R.id.button_enter);
    }

    @Test
    public void aReleasedBandSliderSendsThatChannelAlone() {
        Connect();
        Click(R.id.buttonNavEq);
        // One click moves the EQ screen from the first channel to the second, which is device
        // channel index 1.
        Click(R.id.buttonEqChannel);
        assertEquals("Channel 2: Right Front", Text(R.id.buttonEqChannel));
        float boost = Slide(Band(activity.mEqualizer_X_Fragment.getView(), 17), 6);
        assertEquals(6, boost, 0.2);
        RobolectricHost.IdleUntil(() -> device.boost[1][17] != 0, 10000);
        // The device stores boost in tenths, so 6 dB becomes 60; every other channel's band 17
        // must stay 0.
        assertEquals(Math.round(boost * 10), device.boost[1][17]);
        for (int channel = 0; channel < AxDspDevice.CHANNELS; channel++)
            if (channel != 1) assertEquals(0, device.boost[channel][17]);
    }

    @Test
    public void boostsReadFromTheDeviceShowOnTheSliders() {
        // 35 and −60 are 3.5 dB and −6 dB in the same tenths.
        device.boost[0][5] = 35;
        device.boost[0][20] = -60;
        Connect();
        Click(R.id.buttonNavEq);
        // The sliders place their thumbs when drawn; Robolectric draws nothing by itself
        for (int band : new int[]{5, 6, 20})
            Band(activity.mEqualizer_X_Fragment.getView(), band).draw(new Canvas(Bitmap.createBitmap(100, 400, Bitmap.Config.ARGB_8888)));
        assertEquals(3.5, Band(activity.mEqualizer_X_Fragment.getView(), 5).getSliderValue(), 0.1);
        assertEquals(-6, Band(activity.mEqualizer_X_Fragment.getView(), 20).getSliderValue(), 0.1);
        assertEquals(0, Band(activity.mEqualizer_X_Fragment.getView(), 6).getSliderValue(), 0.1);
    }

    @Test
    public void parametricValuesFromTheKeypadReachTheDeviceAndMoveTheDot() {
        // 1 selects the parametric EQ, so the parametric graph is shown.
        device.eqType = 1;
        Connect();
        Click(R.id.buttonNavEq);
        assertTrue(Shown(R.id.graphParametric));
        ViewParametricGraph_small_graph graph = activity.findViewById(R.id.graphParametric);
        // The dot of filter 2 is recorded so that its move after the new values can be checked.
        int x = graph.filter_data[2].GetX(), y = graph.filter_data[2].GetY();

        Enter(2, R.id.textParaFrequency, R.id.button_1, R.id.button_5, R.id.button_0, R.id.button_0);
        // The device stores the frequency as typed, the Q in hundredths (1.5 as 150) and the boost
        // in tenths (4.5 as 45).
        RobolectricHost.IdleUntil(() -> device.parametric[0][2][0] == 1500, 10000);
        Enter(2, R.id.textParaQ, R.id.button_1, R.id.button_decimal_point, R.id.button_5);
        RobolectricHost.IdleUntil(() -> device.parametric[0][2][1] == 150, 10000);
        Enter(2, R.id.textParaBoost, R.id.button_4, R.id.button_decimal_point, R.id.button_5);
        RobolectricHost.IdleUntil(() -> device.parametric[0][2][2] == 45, 10000);

        assertEquals("1500", ((android.widget.TextView) ParametricValue(2, R.id.textParaFrequency)).getText().toString());
        // The dot must have moved right and up, and channel 2's filter must not have taken the new
        // frequency.
        assertTrue(graph.filter_data[2].GetX() > x);
        assertTrue(graph.filter_data[2].GetY() < y);
        assertNotEquals(1500, device.parametric[1][2][0]);

        // Plus/minus before the digits makes the boost −4.5, stored as −45.
        Enter(2, R.id.textParaBoost, R.id.button_plus_minus, R.id.button_4, R.id.button_decimal_point, R.id.button_5);
        RobolectricHost.IdleUntil(() -> device.parametric[0][2][2] == -45, 10000);
        // Cleared, the Q is below its range
        ParametricValue(2, R.id.textParaQ).performClick();
        RobolectricHost.Idle(20);
        ClickInDialog(DialogNumericKeypad.class, R.id.button_clear);
        // An empty Q is out of range, so enter stays disabled.
        assertFalse(DialogView(DialogNumericKeypad.class, R.id.button_enter).isEnabled());
    }
}
