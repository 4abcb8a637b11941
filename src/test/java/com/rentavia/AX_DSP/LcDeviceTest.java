/*
 * Drives an LC device through the app. Once connected, the app reports AX_DSP_440. Clear Phones
 * empties the device's phone list, and its acknowledge enables the Config buttons again. Moving
 * one slider of the ten-band LC equalizer screen sends that band's boost to channel 0 of the
 * device.
 */
package com.rentavia.AX_DSP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** An LC device (AX_DSP_440, BC app): clear phones and its 10-band graphic EQ. */
public class LcDeviceTest extends AppTestBase {

    @Override
    protected String DeviceName() {
        return "BC-DSP-L";
    }

    @Test
    public void clearPhonesEmptiesTheListOfAnLcDevice() {
        Connect();
        assertEquals(AX_DSP_TYPE.AX_DSP_440, activity.GetAxDspType());
        assertTrue(Shown(R.id.buttonClearPhones));
        Click(R.id.buttonClearPhones);
        RobolectricHost.IdleUntil(() -> device.phones == 0, 5000);
        // The acknowledge enables the Config buttons again
        RobolectricHost.IdleUntil(() -> activity.findViewById(R.id.buttonIdentify).isEnabled()
                && activity.findViewById(R.id.buttonSetDefaults).isEnabled(), 5000);
    }

    @Test
    public void theLcEqSendsTheSliderOfItsOwnScreen() {
        Connect();
        Click(R.id.buttonNavEq);
        android.view.View screen = activity.mEqualizer_LC_Fragment.getView();
        assertTrue(screen.isShown());
        assertEquals(10, ((android.view.ViewGroup) screen.findViewById(R.id.layoutEqBands)).getChildCount());
        VerticalSlider slider = EqualizerTest.Band(screen, 3);
        float boost = EqualizerTest.Slide(slider, -4);
        RobolectricHost.IdleUntil(() -> device.boost[0][3] != 0, 10000);
        // The device keeps boosts in tenths of a dB, so if Slide returns -4.0 the device must hold
        // -40; Math.round absorbs float error in the product.
        assertEquals(Math.round(boost * 10), device.boost[0][3]);
    }
}
