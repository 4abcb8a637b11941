/*
 * Without the vehicle list server, the app shows a No Internet Connection alert at start. Once the
 * alert is dismissed, About reports vehicle data version 1.0 marked Default.
 */
package com.rentavia.AX_DSP;

import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;

public class VehicleServerDownTest extends AppTestBase {

    @Test
    public void noServerShowsTheAlertAndKeepsTheShippedList() {
        RobolectricHost.IdleUntil(() -> RobolectricHost.ScreenText(activity).contains("No Internet Connection"), 10000);
        ClickInDialog(DialogAlert.class, R.id.buttonOk);
        Click(R.id.buttonNavConfig);
        Click(R.id.buttonAbout);
        String about = ((TextView) DialogView(DialogAbout.class, R.id.about_app)).getText().toString();
        assertTrue(about, about.contains("Vehicle Data Version: 1.0") && about.contains("(Default)"));
    }
}
