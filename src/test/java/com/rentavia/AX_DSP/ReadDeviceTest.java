/*
 * Checks what the app reads from a connected device and how it shows it. The crossover screen
 * lists only outputs that have a location, with their filter type, slope and frequencies. The
 * About dialog shows the versions and vehicle, or a notice and a build time when nothing is
 * connected. A device that rejects the tick-volume command is still read further. The diagnostics
 * dialog, opened by five taps, polls until OK or until the link drops. SetUpDevice writes the
 * device fields directly, so it must run before Connect for the read to see them.
 */
package com.rentavia.AX_DSP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;

public class ReadDeviceTest extends AppTestBase {

    private void SetUpDevice() {
        // A band-pass crossover of 200 to 3000 Hz with 3 filters on channel 0 is expected to show
        // as band pass with the 36 dB slope on output 1.
        device.crossover[0] = new int[]{CROSSOVER_TYPES.CROSSOVER_BAND_PASS.value, 200, 3000, 3};
        // Output 6 has no location and output 7 gets location 7, so the screen must hide crossover
        // 6 and show crossover 7 as Left Tweeter.
        device.location[5] = 0;
        device.location[6] = 7;
        device.vehicleId = 81;      // Harley Touring without OE amp
        // Together with vehicleId 81, this model id shows in About as "(81-801)".
        device.modelId = 801;
    }

    @Test
    public void readEnablesConfigAndShowsEachUsedCrossover() {
        SetUpDevice();
        Connect();
        assertTrue(activity.findViewById(R.id.buttonLockDown).isEnabled());
        // A request for the EQ boosts shows the read went on to the equalizer data.
        assertTrue(device.received.contains(DSP_COMMANDS.DSP_COMMAND_GET_EQ_BOOST));

        Click(R.id.buttonNavCrossover);
        assertFalse(Shown(R.id.textNoOutputAssigned));
        assertTrue(Shown(R.id.LayoutCrossover_1));
        assertEquals("Left Front", Text(R.id.textChannelName_1));
        assertTrue(((RadioButton) activity.findViewById(R.id.radioBandpassPass_1)).isChecked());
        assertTrue(((RadioButton) activity.findViewById(R.id.radio36Db_1)).isChecked());
        assertEquals("200", Text(R.id.TextFrequencyLowPass_1));
        assertEquals("3000", Text(R.id.TextFrequencyHighPass_1));
        // Channel 2 keeps the factory high-pass crossover of the device.
        assertTrue(((RadioButton) activity.findViewById(R.id.radioHighpassPass_2)).isChecked());
        assertFalse(Shown(R.id.LayoutCrossover_6));
        assertTrue(Shown(R.id.LayoutCrossover_7));
        assertEquals("Left Tweeter", Text(R.id.textChannelName_7));
    }

    @Test
    public void noUsedOutputShowsTheNotice() {
        // With every location 0, no output is assigned, so the crossover screen shows only the
        // notice.
        java.util.Arrays.fill(device.location, 0);
        Connect();
        Click(R.id.buttonNavCrossover);
        assertTrue(Shown(R.id.textNoOutputAssigned));
        assertFalse(Shown(R.id.LayoutCrossover_1));
    }

    @Test
    public void aboutShowsTheDeviceAndItsVehicle() {
        SetUpDevice();
        Connect();
        Click(R.id.buttonAbout);
        String about = ((TextView) DialogView(DialogAbout.class, R.id.about_386)).getText().toString();
        // These strings come from the device's softwareVersion 3.2.1 and firmwareVersion 1.7, and
        // from boardNumber 7 in its status answer.
        assertTrue(about, about.contains("Version: 3.2.1") && about.contains("FW Version: 1.7") && about.contains("Board#: 7"));
        String vehicle = ((TextView) DialogView(DialogAbout.class, R.id.about_vehicle)).getText().toString();
        assertTrue(vehicle, vehicle.contains("Harley Touring - 2014-2023 (81-801)") && vehicle.contains("Has OE Amp: No"));
    }

    @Test
    public void aboutWithoutConnectionSaysSoAndSixTapsAddTheBuildTime() {
        // No Connect here, so the dialog reports that nothing is connected.
        Click(R.id.buttonNavConfig);
        Click(R.id.buttonAbout);
        assertEquals("Not Connected to an AX-DSP",
                ((TextView) DialogView(DialogAbout.class, R.id.about_386)).getText().toString());
        TextView app = (TextView) DialogView(DialogAbout.class, R.id.about_app);
        // Five taps must not add the build time; only the sixth tap does.
        for (int tap = 0; tap < 5; tap++) ClickInDialog(DialogAbout.class, R.id.about_app);
        assertFalse(app.getText().toString().contains("Version: 1_1 ("));
        ClickInDialog(DialogAbout.class, R.id.about_app);
        assertTrue(app.getText().toString(), app.getText().toString().contains("Version: 1_1 ("));
    }

    @Test
    public void unknownTickVolumeCommandLeavesTickVolumeUnsupported() {
        SetUpDevice();
        // The device answers this request with "unknown command"; the EQ-type request below shows
        // the read did not stop there.
        device.unknownCommands.add(DSP_COMMANDS.DSP_COMMAND_GET_TURN_TICK_VOLUME);
        Connect();
        assertFalse(activity.GetTurnTickVolumeSupported());
        assertTrue(device.received.contains(DSP_COMMANDS.DSP_COMMAND_GET_EQ_TYPE));
    }

    @Test
    public void diagnosticsPollsTheDeviceUntilOk() {
        SetUpDevice();
        Connect();
        Click(R.id.buttonAbout);
        // Five taps on the vehicle info of the About dialog open the diagnostics dialog.
        for (int tap = 0; tap < 5; tap++) ClickInDialog(DialogAbout.class, R.id.layoutVehicleInfo);
        WaitForDialog(DialogDiagnostics.class);
        // The diagnostics packet starts with vehicleId low byte first; 81 is 0x51, hence "#51
        // (81)".
        RobolectricHost.IdleUntil(() -> "#51 (81)".equals(((TextView) DialogView(DialogDiagnostics.class,
                R.id.textVehicleId)).getText().toString()), 5000);
        // The device sends the next two bytes as 0x01 and 0x80, which read low byte first give
        // 0x8001.
        assertEquals("#8001", ((TextView) DialogView(DialogDiagnostics.class, R.id.textCanActive)).getText().toString());
        assertEquals("1", ((TextView) DialogView(DialogDiagnostics.class, R.id.textAmpOnOut)).getText().toString());
        assertEquals("0", ((TextView) DialogView(DialogDiagnostics.class, R.id.textSsMute)).getText().toString());
        ClickInDialog(DialogDiagnostics.class, R.id.buttonOK);
        assertNull(Dialog(DialogDiagnostics.class));
    }

    @Test
    public void diagnosticsStopsPollingWhenTheConnectionIsLost() {
        Connect();
        Click(R.id.buttonAbout);
        for (int tap = 0; tap < 5; tap++) ClickInDialog(DialogAbout.class, R.id.layoutVehicleInfo);
        WaitForDialog(DialogDiagnostics.class);
        // Waits for at least one poll, so the check below proves that polling stopped and not that
        // it never began.
        RobolectricHost.IdleUntil(() -> device.received.contains(DSP_COMMANDS.DSP_COMMAND_GET_DIAGNOSTICS), 5000);
        device.Drop();
        // The 300 ms idle lets anything already in flight finish before the request count is
        // taken.
        RobolectricHost.Idle(300);
        int requests = device.received.size();
        // Another 600 ms with no new request shows that polling ended with the connection.
        RobolectricHost.Idle(600);
        assertEquals(requests, device.received.size());
        assertFalse(activity.Connected());
    }
}
