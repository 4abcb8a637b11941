package com.rentavia.AX_DSP;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command: launches the real MainActivity in Robolectric (the host) with the stand-in
 * AX-DSP device in Bluetooth range and the stand-in vehicle-list server up, and prints what the
 * screen shows.
 * Run: mvn -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        VehicleListServer.Start();
        new AxDspDevice("ST-DSP-X", "00:11:22:33:44:55").PutInRange();
        MainActivity activity = RobolectricHost.Launch();
        RobolectricHost.Idle(500);
        System.out.println("===== Screen =====\n" + RobolectricHost.ScreenText(activity) + "==================");
        activity.findViewById(R.id.buttonScan).performClick();
        RobolectricHost.Idle(500);
        System.out.println("===== After SCAN =====\n" + RobolectricHost.ScreenText(activity) + "======================");
        RobolectricHost.Finish();
        VehicleListServer.Stop();
    }
}
