package com.rentavia.AX_DSP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ClearPhonesTest extends AppTestBase {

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
    }
}
