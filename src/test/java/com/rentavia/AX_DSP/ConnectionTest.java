/*
 * Covers scanning and connecting: which devices a scan lists, how long a scan runs, and a disabled
 * adapter. It also covers the password check on connecting, including wrong, cancelled and
 * timed-out entry, and confirms that disconnecting with unsaved settings asks first. Time-based
 * cases advance the main looper's clock instead of really waiting.
 */
package com.rentavia.AX_DSP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.AbsListView;
import android.widget.EditText;

import java.time.Duration;

import org.junit.Test;

public class ConnectionTest extends AppTestBase {

    @Test
    public void scanListsAMatchingDeviceOnceUntilStopped() {
        // With four devices in range, the list must show exactly two rows, and the button reads
        // STOP while the scan runs.
        new AxDspDevice("ST-DSP-X", "00:11:22:33:44:66").PutInRange();   // same name, other address
        new AxDspDevice("JBL Flip", "00:11:22:33:44:77").PutInRange();
        new AxDspDevice("BC-DSP-L", "00:11:22:33:44:88").PutInRange();
        Scan();
        AbsListView list = activity.findViewById(R.id.listDevices);
        assertEquals(2, list.getCount());
        assertEquals("STOP", Text(R.id.buttonScan));

        Click(R.id.buttonScan);
        assertEquals("SCAN", Text(R.id.buttonScan));
    }

    @Test
    public void theScanEndsAfterItsPeriod() {
        Scan();
        assertEquals("STOP", Text(R.id.buttonScan));
        // The scan period is at most 61 s: after that the button is back to SCAN.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        RobolectricHost.Idle(20);
        assertEquals("SCAN", Text(R.id.buttonScan));

        // A scan stopped and started again runs its own whole period
        Scan();
        // The scan is stopped 30 s in and started again. Forty seconds later, 70 s after the first
        // start but only 40 s into the new scan, it must still be running, so the first scan's
        // timeout must not end the second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        Click(R.id.buttonScan);
        Scan();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
        RobolectricHost.Idle(20);
        assertEquals("STOP", Text(R.id.buttonScan));
    }

    @Test
    public void aPasswordNotEnteredInTimeCountsAsCancel() {
        // Waits for the No Internet Connection alert and dismisses it before scanning.
        RobolectricHost.IdleUntil(() -> RobolectricHost.ScreenText(activity).contains("No Internet Connection"), 10000);
        ClickInDialog(DialogAlert.class, R.id.buttonOk);
        device.password = "4321";
        Scan();
        TapDevice();
        WaitForDialog(DialogPassword.class);
        // 31 s without entry must close the password dialog, show the timeout alert and leave the
        // device disconnected, the same result as Cancel.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        WaitForDialog(DialogAlert.class);
        assertTrue(RobolectricHost.ScreenText(activity).contains("Password Entry Timeout"));
        ClickInDialog(DialogAlert.class, R.id.buttonOk);
        assertNull(Dialog(DialogPassword.class));
        assertFalse(activity.GetDspService().isConnected());
    }

    @Test
    public void bluetoothOffIsReported() {
        // With the adapter off, a scan reports it and the button never switches to STOP.
        shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        Click(R.id.buttonScan);
        RobolectricHost.IdleUntil(() -> RobolectricHost.ScreenText(activity).contains("Bluetooth is Off"), 5000);
        assertEquals("SCAN", Text(R.id.buttonScan));
    }

    @Test
    public void defaultPasswordConnectsToTheConfigScreen() {
        // Connect handles no password dialog, so this test passes only if the default password
        // connects without asking; the status request must be among the received commands.
        Connect();
        assertEquals("Connected to ST-DSP-X", Text(R.id.textConnectionStatus));
        assertTrue(device.received.contains(DSP_COMMANDS.DSP_COMMAND_GET_DSP_STATUS));
    }

    @Test
    public void anotherPasswordIsAskedForAndChecked() {
        // A wrong entry shows Invalid Password and leaves the link down. Tapping the row again
        // asks once more, and the right password then connects.
        device.password = "4321";
        Scan();
        TapDevice();
        WaitForDialog(DialogPassword.class);
        ((EditText) DialogView(DialogPassword.class, R.id.editPassword)).setText("1111");
        ClickInDialog(DialogPassword.class, R.id.buttonSet);
        RobolectricHost.IdleUntil(() -> RobolectricHost.ScreenText(activity).contains("Invalid Password"), 5000);
        assertFalse(activity.Connected());

        TapDevice();
        WaitForDialog(DialogPassword.class);
        ((EditText) DialogView(DialogPassword.class, R.id.editPassword)).setText("4321");
        ClickInDialog(DialogPassword.class, R.id.buttonSet);
        RobolectricHost.IdleUntil(() -> activity.Connected() && activity.findViewById(R.id.buttonIdentify).isEnabled(), 20000);
        assertEquals("Connected to ST-DSP-X", Text(R.id.textConnectionStatus));
    }

    @Test
    public void cancelOnThePasswordDisconnects() {
        device.password = "4321";
        Scan();
        TapDevice();
        WaitForDialog(DialogPassword.class);
        ClickInDialog(DialogPassword.class, R.id.buttonCancel);
        // Cancel must drop the link and leave no progress dialog behind.
        assertFalse(activity.GetDspService().isConnected());
        assertNull(Dialog(DialogProgress.class));
    }

    @Test
    public void disconnectAsksFirstWhenSettingsAreDirty() {
        Connect();
        // Marks the settings unsaved; No keeps the link, and Yes disconnects and clears the flag.
        activity.SetDirtyFlag(true);
        Click(R.id.buttonNavConnect);
        Click(R.id.buttonDisconnect);
        assertNotNull(Dialog(DialogConfirm.class));
        ClickInDialog(DialogConfirm.class, R.id.buttonNo);
        assertTrue(activity.GetDspService().isConnected());

        Click(R.id.buttonDisconnect);
        ClickInDialog(DialogConfirm.class, R.id.buttonYes);
        assertFalse(activity.GetDspService().isConnected());
        assertFalse(activity.GetDirtyFlag());
    }
}
