/*
 * Drives the crossover screen for the first two channels, whose views end in _1 and _2 and whose
 * device settings are crossover[0] and crossover[1]. Changes are made through radio buttons, the
 * numeric keypad or the two-thumb slider. Each one is checked on screen and on the device, where
 * entry 0 is the type, entries 1 and 2 are the frequencies, and entry 3 is the slope.
 */
package com.rentavia.AX_DSP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import org.junit.Test;

public class CrossoverTest extends AppTestBase {

    private void OpenCrossover() {
        Connect();
        Click(R.id.buttonNavCrossover);
    }

    private void Keys(int... keys) {
        for (int key : keys) ClickInDialog(DialogNumericKeypad.class, key);
    }

    @Test
    public void bandPassShowsBothFrequenciesAndReachesTheDevice() {
        OpenCrossover();
        // Channel 2 starts with only the upper frequency shown; band pass adds the lower one and
        // sends 100 and 2000 as its frequencies.
        assertTrue(Shown(R.id.LayoutUpperFreq_2) && !Shown(R.id.LayoutLowerFreq_2));
        Click(R.id.radioBandpassPass_2);
        assertTrue(Shown(R.id.LayoutUpperFreq_2) && Shown(R.id.LayoutLowerFreq_2));
        assertEquals("Lower Freq:", Text(R.id.LabelFrequencyLowPass_2));
        assertEquals(CROSSOVER_TYPES.CROSSOVER_BAND_PASS.value, device.crossover[1][0]);
        assertEquals(100, device.crossover[1][1]);
        assertEquals(2000, device.crossover[1][2]);
    }

    @Test
    public void aKeypadFrequencyIsShownMovesTheSliderAndReachesTheDevice() {
        OpenCrossover();
        Click(R.id.TextFrequencyHighPass_1);
        // Five digits are typed but the display shows 5000, so the keypad does not hold 25000.
        Keys(R.id.button_clear, R.id.button_2, R.id.button_5, R.id.button_0, R.id.button_0, R.id.button_0);
        assertEquals("5000", ((TextView) DialogView(DialogNumericKeypad.class, R.id.textData)).getText().toString());
        Keys(R.id.button_clear, R.id.button_2, R.id.button_5, R.id.button_0, R.id.button_0, R.id.button_enter);

        assertEquals("2500", Text(R.id.TextFrequencyHighPass_1));
        assertEquals(2500, device.crossover[0][2]);
        HorizontalSlider_2_thumb slider = activity.findViewById(R.id.sliderCrossover_1);
        // This is 726 of 1000 on the same log scale as the drag test: 1000 × (ln 2500.1 − ln 10.1)
        // / (ln 20000.1 − ln 10.1) ≈ 726.
        assertEquals(726, slider.getSliderValue(SLIDER_VALUE.SLIDER_UPPER), 1);
    }

    @Test
    public void draggingTheSliderSetsTheFrequencyAndSendsItOnRelease() {
        OpenCrossover();
        HorizontalSlider_2_thumb slider = activity.findViewById(R.id.sliderCrossover_1);
        assertTrue(slider.getWidth() > 0);
        long now = SystemClock.uptimeMillis();
        float y = slider.getHeight() / 2f;
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, slider.getWidth() * 0.3f, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, slider.getWidth() * 0.5f, y, 0));
        // Half the slider's width is step 500 of 1000 on a log scale from 10.1 to 20000.1, which
        // gives √(10.1 × 20000.1) ≈ 449.
        int frequency = (int) Math.exp(Math.log(10.1) + (Math.log(20000.1) - Math.log(10.1)) / 1000 * 500);
        assertEquals(Integer.toString(frequency), Text(R.id.TextFrequencyHighPass_1));
        // While dragging, the text follows the thumb but the device still holds its earlier 80;
        // the value is sent only on release.
        assertEquals(80, device.crossover[0][2]);

        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, slider.getWidth() * 0.5f, y, 0));
        assertEquals(frequency, device.crossover[0][2]);

        // The acknowledge enables the controls again, so a second change reaches the device
        RobolectricHost.IdleUntil(() -> slider.isEnabled() && activity.findViewById(R.id.radio48Db_1).isEnabled(), 5000);
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, slider.getWidth() * 0.2f, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, slider.getWidth() * 0.2f, y, 0));
        // A release further left must send a lower frequency, and the text must match what the
        // device got.
        assertTrue(device.crossover[0][2] < frequency);
        assertEquals(Integer.toString(device.crossover[0][2]), Text(R.id.TextFrequencyHighPass_1));
    }

    @Test
    public void theSlopeReachesTheDevice() {
        OpenCrossover();
        Click(R.id.radio48Db_1);
        // Each slope value is the dB figure divided by 12: 48 gives 4 and 12 gives 1, just as 36
        // gives 3 in DspMathTest.
        assertEquals(4, device.crossover[0][3]);
        Click(R.id.radio12Db_1);
        assertEquals(1, device.crossover[0][3]);
    }
}
