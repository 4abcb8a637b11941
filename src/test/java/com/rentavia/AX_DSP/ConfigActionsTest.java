/*
 * Exercises the config screen's actions against a connected device: changing the password,
 * identify, factory reset, lock down and the EQ type. When a test needs a starting state, it sets
 * device fields before calling Connect. It then checks both what the screen shows and what the
 * device received or stored.
 */
package com.rentavia.AX_DSP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class ConfigActionsTest extends AppTestBase {

    /**
     * Precondition: connected and on the config screen. The dialog title is checked before typing,
     * and the button passed in decides whether the new password is kept.
     */
    private void EnterPassword(String password, int button) {
        Click(R.id.buttonSetPassword);
        WaitForDialog(DialogPassword.class);
        assertEquals("Enter New Password", ((TextView) DialogView(DialogPassword.class, R.id.textTitle)).getText().toString());
        ((EditText) DialogView(DialogPassword.class, R.id.editPassword)).setText(password);
        ClickInDialog(DialogPassword.class, button);
    }

    @Test
    public void setPasswordIsAskedForAtTheNextConnectionAndCancelKeepsIt() {
        Connect();
        // Cancel leaves the device's default "0000"; only Set changes it.
        EnterPassword("5555", R.id.buttonCancel);
        assertEquals("0000", device.password);
        EnterPassword("2468", R.id.buttonSet);
        assertEquals("2468", device.password);
        // The new password must never appear in any logged message.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) assertFalse(item.msg, item.msg.contains("2468"));

        // After a disconnect, tapping the device brings up the password dialog, and the new
        // password is accepted.
        Click(R.id.buttonNavConnect);
        Click(R.id.buttonDisconnect);
        Scan();
        TapDevice();
        WaitForDialog(DialogPassword.class);
        ((EditText) DialogView(DialogPassword.class, R.id.editPassword)).setText("2468");
        ClickInDialog(DialogPassword.class, R.id.buttonSet);
        RobolectricHost.IdleUntil(() -> activity.Connected(), 10000);
    }

    @Test
    public void identifyPlaysTheChime() {
        Connect();
        Click(R.id.buttonIdentify);
        assertEquals(1, device.chimesPlayed);
        RobolectricHost.IdleUntil(() -> RobolectricHost.ScreenText(activity).contains("Chime is Playing"), 5000);
    }

    @Test
    public void factoryResetAfterConfirmIsReadBack() {
        // Index 1 is the second channel, whose views end in _2; after the read, the stored band
        // pass must show as that channel's checked radio button.
        device.crossover[1] = new int[]{CROSSOVER_TYPES.CROSSOVER_BAND_PASS.value, 300, 4000, 2};
        Connect();
        assertTrue(((RadioButton) activity.findViewById(R.id.radioBandpassPass_2)).isChecked());
        Click(R.id.buttonSetDefaults);
        ClickInDialog(DialogConfirm.class, R.id.buttonNo);
        // Answering No must send no reset command.
        assertFalse(device.received.contains(DSP_COMMANDS.DSP_COMMAND_RESET));

        Click(R.id.buttonSetDefaults);
        ClickInDialog(DialogConfirm.class, R.id.buttonYes);
        // After Yes the app reads the device again; the wait ends once the second channel shows
        // high pass and reading is over.
        RobolectricHost.IdleUntil(() -> ((RadioButton) activity.findViewById(R.id.radioHighpassPass_2)).isChecked()
                && !activity.GetIsReading(), 20000);
        assertEquals(CROSSOVER_TYPES.CROSSOVER_HIGH_PASS.value, device.crossover[1][0]);
    }

    @Test
    public void lockDownCountsDownAndClearsTheDirtyFlag() {
        // A dirty flag read from the device sets the activity's flag. Lock down then shows a
        // countdown from 40, and once it finishes the device flag is 0 and the activity's flag is
        // cleared.
        device.dirtyFlag = 1;
        Connect();
        assertTrue(activity.GetDirtyFlag());
        Click(R.id.buttonLockDown);
        assertNotNull(Dialog(DialogProgressCountUpDown.class));
        assertTrue(RobolectricHost.ScreenText(activity), RobolectricHost.ScreenText(activity).contains("Locking Down Data\n40"));
        RobolectricHost.IdleUntil(() -> device.dirtyFlag == 0 && Dialog(DialogProgressCountUpDown.class) == null, 5000);
        assertFalse(activity.GetDirtyFlag());
    }

    @Test
    public void eqTypeChangeReachesTheDevice() {
        Connect();
        assertTrue(activity.findViewById(R.id.buttonEqType).isEnabled());
        Click(R.id.buttonEqType);
        ((RadioButton) DialogView(DialogEqType.class, R.id.radioEqTypeParametric)).setChecked(true);
        ClickInDialog(DialogEqType.class, R.id.buttonOk);
        // Choosing Parametric stores 1 on the device and EQ_PARAMETRIC in the activity, and the EQ
        // screen then shows the parametric graph.
        assertEquals(1, device.eqType);
        assertEquals(EQ_TYPE.EQ_PARAMETRIC, activity.GetEqType());
        RobolectricHost.IdleUntil(() -> RobolectricHost.ScreenText(activity).contains("Changing Equalizer Type to Parametric"), 5000);
        Click(R.id.buttonNavEq);
        assertTrue(Shown(R.id.graphParametric));
    }

    @Test
    public void eqTypeIsOfferedOnlyWithParametricSupport() {
        // With parametric support reported as 0, the EQ type button stays disabled.
        device.supportsParametric = 0;
        Connect();
        assertFalse(activity.findViewById(R.id.buttonEqType).isEnabled());
    }

    @Test
    public void clearPhonesIsHiddenForAnStDevice() {
        // Runs with the default DeviceName, for which the clear phones button is not shown.
        Connect();
        assertFalse(Shown(R.id.buttonClearPhones));
    }
}
