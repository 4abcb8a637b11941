/*
 * Checks the maths and byte layouts that the screens hand to the device, without an activity.
 * Filter tests measure the real response with GainDb, fixed-point tests check scaling by 2^24 and
 * the split into 16-bit halves, and layout tests compare whole byte arrays. Filter data format and
 * filter type are static, so a test that changes them affects later tests until BackTo24Bits
 * restores them.
 */
package com.rentavia.AX_DSP;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The DSP maths the screens rest on: EQ filters, fixed point, crossover, delay, gain and groups. */
@RunWith(RobolectricTestRunner.class)
public class DspMathTest {

    /**
     * Runs after every test so that each one starts in the 24-bit graphic setup, whatever the
     * previous test changed.
     */
    @After
    public void BackTo24Bits() {
        new DspEqFilter().SetFilterDataFormat(24);
        DspEqFilter.SetFilterType(DspEqFilter.DSP_FILTER_TYPE.DSP_FILTER_GRAPHIC);
    }

    // |H| in dB of the biquad at frequency f (48 kHz), with the denominators as the filter gives them
    private static double GainDb(double[] c, double f) {
        // c is {a1, a2, b0, b1, b2}. The response is (b0 + b1 e^-jw + b2 e^-2jw) / (1 − a1 e^-jw −
        // a2 e^-2jw), and 10·log10 of the ratio of squared magnitudes gives dB.
        double w = 2 * Math.PI * f / 48000;
        double num_re = c[2] + c[3] * Math.cos(w) + c[4] * Math.cos(2 * w);
        double num_im = -c[3] * Math.sin(w) - c[4] * Math.sin(2 * w);
        double den_re = 1 - c[0] * Math.cos(w) - c[1] * Math.cos(2 * w);
        double den_im = c[0] * Math.sin(w) + c[1] * Math.sin(2 * w);
        return 10 * Math.log10((num_re * num_re + num_im * num_im) / (den_re * den_re + den_im * den_im));
    }

    @Test
    public void eqFilterBoostsItsCenterFrequencyOnly() {
        DspEqFilter flat = new DspEqFilter(0, 0, 1000f, 4.31f, 0f);
        double[] c = flat.GetCoefficients();
        // At 0 dB, b0 is 1, b1 = −a1 and b2 = −a2, so numerator and denominator match and the
        // filter is flat.
        assertEquals(1.0, c[2], 1e-9);
        assertEquals(-c[0], c[3], 1e-9);
        assertEquals(-c[1], c[4], 1e-9);

        DspEqFilter boosted = new DspEqFilter(0, 0, 1000f, 4.31f, 6f);
        assertEquals(6.0, GainDb(boosted.GetCoefficients(), 1000), 0.01);
        // 6 dB at the centre and about 0 dB a decade below it.
        assertEquals(0.0, GainDb(boosted.GetCoefficients(), 100), 0.1);
        boosted.SetGain(-3f);
        // The gain adds to the boost: 6 + (−3) leaves 3 dB at the centre.
        assertEquals(3.0, GainDb(boosted.GetCoefficients(), 1000), 0.01);
    }

    @Test
    public void eqFilterDataPacksTheCoefficientsIn24And32Bits() {
        DspEqFilter filter = new DspEqFilter(0, 0, 1000f, 4.31f, 6f);
        byte[] data = filter.GetFilterData();
        double[] c = filter.GetCoefficients();
        // In 24 bits each coefficient takes four bytes scaled by 2^24, in the order of c, so a1
        // starts at byte 0 and b0 at byte 8.
        assertEquals((int) (c[0] * (1 << 24)), DspMath.toFix(new byte[]{data[0], data[1], data[2], data[3]}));
        assertEquals((int) (c[2] * (1 << 24)), DspMath.toFix(new byte[]{data[8], data[9], data[10], data[11]}));

        filter.SetFilterDataFormat(32);     // also the 32-bit graphic Q
        data = filter.GetFilterData();
        c = filter.GetCoefficients();
        assertEquals(2.145f, filter.GetQ(), 1e-6);
        DspMath.fixed32 b2 = new DspMath.fixed32(c[4]);
        DspMath.fixed32 b0 = new DspMath.fixed32(c[2]);
        // In 32 bits each coefficient is two little-endian 16-bit words, LSB first, starting with
        // b2; b0's MSB lands at bytes 18 and 19.
        assertEquals((short) b2.GetLsb(), (short) ((data[0] & 0xFF) | (data[1] << 8)));
        assertEquals((short) b2.GetMsb(), (short) ((data[2] & 0xFF) | (data[3] << 8)));
        assertEquals((short) b0.GetMsb(), (short) ((data[18] & 0xFF) | (data[19] << 8)));

        filter.SetFilterDataFormat(24);
        filter.SetEnabled(false);
        assertArrayEquals(new byte[]{(byte) 0xC1, (byte) 0xD7, (byte) 0xFF, 0x01}, java.util.Arrays.copyOf(filter.GetFilterData(), 4));
    }

    @Test
    public void eqChannelDataLayout() {
        DspEqFilter filter = new DspEqFilter(3, 7, 1000f, 2.14f, -1.5f);
        filter.SetGain(-1.5f);
        // The gain −1.5 is carried in tenths as −15, 1000 Hz as E8 03 and the argument 0x0204 as
        // 04 02, each low byte first.
        byte[] data = filter.GetChannelData(0x0204);
        assertArrayEquals(new byte[]{3, 0, 7, 0, -15, 0, 0x04, 0x02, 0, 43, (byte) 0xE8, 0x03, (byte) 0xF1, (byte) 0xFF,
                (byte) 0xF1, (byte) 0xFF}, data);

        DspEqFilter.SetFilterType(DspEqFilter.DSP_FILTER_TYPE.DSP_FILTER_PARAMETRIC_BANDPASS);
        DspEqFilter parametric = new DspEqFilter(0, 1, 200f, 2.14f, 0f);
        parametric.SetBoost(3.0);
        assertEquals(2.14f, parametric.GetQ(), 1e-6);
        // With the parametric band pass type, GetQ keeps 2.14, and byte 8 of the channel data is 1
        // where the graphic layout above has 0.
        assertEquals(1, parametric.GetChannelData(0)[8]);
    }

    @Test
    public void fixedPointConversions() {
        DspMath.SetDataFormat(24);
        // 1.5 × 2^24 = 0x01800000, and the byte form is read low byte first.
        assertEquals(0x01800000, DspMath.toFix(1.5));
        assertEquals(0x01800000, DspMath.toFix(new byte[]{0x00, 0x00, (byte) 0x80, 0x01}));
        assertEquals(1.5, DspMath.doubleVal(DspMath.mul(DspMath.toFix(3.0), DspMath.toFix(0.5))), 1e-6);
        DspMath.fixed32 one = new DspMath.fixed32(1.0);
        // In fixed32, 1.0 is 2^14 in the MSB word with an LSB of 0.
        assertEquals(1 << 14, one.GetMsb());
        assertEquals(0, one.GetLsb());
    }

    @Test
    public void crossoverDelayAndGainData() {
        DspCrossover crossover = new DspCrossover(4, CROSSOVER_TYPES.CROSSOVER_BAND_PASS, 200, 3000);
        crossover.SetSlope(36);
        // 200 and 3000 go out as two bytes each, low byte first.
        assertArrayEquals(new byte[]{4, 1, (byte) 200, 0, (byte) 0xB8, 0x0B, 3}, crossover.GetData());

        DspDelay_X delay = new DspDelay_X();
        delay.SetDistance(1, -5);
        delay.SetDistance(2, 300);
        assertArrayEquals(new byte[]{0, 0, 44, 0, 0, 0, 0, 0, 0, 0}, delay.GetDelayData());

        DspGain gain = new DspGain(2);
        gain.SetGainFromOffset(13);
        // An offset of 13 reads back as 3 dB, and the offset itself is what the last byte carries.
        assertEquals(3f, gain.GetGain(), 0);
        assertArrayEquals(new byte[]{2, 0, 0, 0, 0, 0, 0, 13}, gain.GetGainData());
    }

    @Test
    public void aGroupCopiesItsMastersEqUntilTheMasterLeaves() {
        FragmentOutputs_X outputs = new FragmentOutputs_X();
        outputs.SetInputData(0, 1, 1);
        outputs.SetInputData(3, 2, 1);
        outputs.SetInputData(4, 3, 1);
        // After the three joins, channel 0's mask holds bits 3 and 4 and channel 3's mask is
        // empty; clearing channel 4 removes only its bit.
        assertEquals((1 << 3) | (1 << 4), outputs.GetSlaveMask(0));
        assertEquals(0, outputs.GetSlaveMask(3));

        outputs.SetInputData(4, 3, 0);
        assertEquals(1 << 3, outputs.GetSlaveMask(0));
        // The master leaves: its slaves leave the group too, and the next channel in it leads
        outputs.SetInputData(0, 1, 0);
        outputs.SetInputData(5, 6, 1);
        // Channel 5 has no slaves at first; once channel 3 joins again, it becomes 5's slave.
        assertEquals(0, outputs.GetSlaveMask(5));
        outputs.SetInputData(3, 2, 1);
        assertEquals(1 << 3, outputs.GetSlaveMask(5));
    }
}
