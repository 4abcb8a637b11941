/*
 * Exercises saving and recalling settings files. Save types a name into the save dialog and stores
 * the current settings. Recall picks the first listed file. A recalled file must both refill the
 * screens and be written back to the device. Other cases cover an empty or existing name in the
 * save dialog, an empty recall list, a send that gets no answers or no crossover acknowledge, and
 * a malformed file that must not break the crossover controls.
 */
package com.rentavia.AX_DSP;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class SettingsFileTest extends AppTestBase {

    /**
     * Opens the save dialog, enters the name and presses Save; callers wait for the saved message
     * themselves.
     */
    private void Save(String name) {
        Click(R.id.buttonFileSave);
        ((EditText) DialogView(DialogFileSave.class, R.id.editFileName)).setText(name);
        ClickInDialog(DialogFileSave.class, R.id.buttonSave);
    }

    private String Title(Class<? extends androidx.fragment.app.DialogFragment> type, int id) {
        return ((TextView) DialogView(type, id)).getText().toString();
    }

    /**
     * Clicks position 0 of the recall list, which is the only file in these tests. The short idle
     * lets the app handle the click before the caller checks the screens.
     */
    private void Recall() {
        Click(R.id.buttonFileRecall);
        ((AbsListView) DialogView(DialogFileRecall.class, R.id.recall_file_list)).performItemClick(null, 0, 0);
        RobolectricHost.Idle(50);
    }

    @Test
    public void aRecalledFileFillsTheScreensAndIsSentToTheDevice() {
        // These values differ from the factory ones (chime 5, delay 0), so a recall that restores
        // them can be told apart.
        device.crossover[0] = new int[]{CROSSOVER_TYPES.CROSSOVER_BAND_PASS.value, 200, 3000, 3};
        device.chimeVolume = 7;
        device.delay[2] = 12;
        Connect();
        Save("car1");
        RobolectricHost.IdleUntil(() -> RobolectricHost.ScreenText(activity).contains("File 'car1.xml' has been Saved"), 5000);

        Click(R.id.buttonNavCrossover);
        // A crossover change is sent at once, as the next assertion checks.
        Click(R.id.radioLowPass_1);
        assertEquals(CROSSOVER_TYPES.CROSSOVER_LOW_PASS.value, device.crossover[0][0]);
        // The device's values are changed behind the app's back, so only the recall's send can
        // bring back 7 and 12.
        device.chimeVolume = 3;
        device.delay[2] = 0;

        Click(R.id.buttonNavConfig);
        Recall();
        assertTrue(((RadioButton) activity.findViewById(R.id.radioBandpassPass_1)).isChecked());
        assertEquals("3000", Text(R.id.TextFrequencyHighPass_1));
        // The send counts as finished once the EQ gain has been sent and the progress dialog has
        // closed.
        RobolectricHost.IdleUntil(() -> device.received.contains(DSP_COMMANDS.DSP_COMMAND_SET_EQ_GAIN)
                && Dialog(DialogProgressCountUpDown.class) == null, 30000);
        assertArrayEquals(new int[]{CROSSOVER_TYPES.CROSSOVER_BAND_PASS.value, 200, 3000, 3}, device.crossover[0]);
        assertEquals(7, device.chimeVolume);
        assertEquals(12, device.delay[2]);
        assertEquals(0, device.canPause);
    }

    @Test
    public void saveListsAnExistingFileAndAsksBeforeOverwriting() {
        Connect();
        Click(R.id.buttonFileSave);
        EditText name = (EditText) DialogView(DialogFileSave.class, R.id.editFileName);
        name.setText("car1");
        // Clearing the name again must disable Save, so an empty name can't be saved.
        name.setText("");
        assertFalse(DialogView(DialogFileSave.class, R.id.buttonSave).isEnabled());
        ClickInDialog(DialogFileSave.class, R.id.buttonSaveCancel);

        Save("car1");
        Click(R.id.buttonFileSave);
        AbsListView list = (AbsListView) DialogView(DialogFileSave.class, R.id.save_file_list);
        // The list holds the one file saved just before.
        assertEquals(1, list.getCount());
        assertTrue(Title(DialogFileSave.class, R.id.file_save_title).startsWith("Click on a File Name to Overwrite it"));
        // Picking an existing name and saving must ask for confirmation rather than overwrite at
        // once.
        list.performItemClick(null, 0, 0);
        ClickInDialog(DialogFileSave.class, R.id.buttonSave);
        assertNotNull(Dialog(DialogConfirm.class));
        assertEquals("Confirm File Overwrite", Title(DialogConfirm.class, R.id.textTitle));
    }

    @Test
    public void recallWithNoFilesSaysSo() {
        Connect();
        Click(R.id.buttonFileRecall);
        assertEquals("No Config Files Found", Title(DialogFileRecall.class, R.id.file_recall_title));
    }

    @Test
    public void aRecallWhoseSendTimesOutReportsTheError() {
        Connect();
        Save("car1");
        // The device still records each command but answers none, so the recall's send runs into
        // its timeout.
        device.answering = false;
        Recall();
        RobolectricHost.IdleUntil(() -> RobolectricHost.ScreenText(activity).contains("Communication Error"), 30000);
    }

    @Test
    public void aCrossoverNotAcknowledgedDuringTheSendIsReported() {
        Connect();
        Save("car1");
        // Only the crossover writes go unanswered; all other commands are answered as usual.
        device.unansweredCommands.add(DSP_COMMANDS.DSP_COMMAND_SET_CROSSOVER_DATA);
        Recall();
        RobolectricHost.IdleUntil(() -> RobolectricHost.ScreenText(activity).contains("Communication Error"), 30000);
    }

    @Test
    public void aDamagedFileLeavesTheCrossoverControlsWorking() throws Exception {
        Connect();
        File folder = activity.getExternalFilesDir("/AX_DSP_X/");
        folder.mkdirs();
        // The crossover element is never closed, so the file is not well-formed XML.
        Files.write(new File(folder, "damaged.xml").toPath(), ("<?xml version='1.0' encoding='UTF-8' ?>\n<ax_dsp>\n"
                + "<crossover channel=\"1\" type=\"lowPass\" low_frequency=\"90\" high_frequency=\"80\" number_filters=\"2\">\n</ax_dsp>").getBytes());
        Recall();
        Click(R.id.buttonNavCrossover);
        // After the failed recall, output 2's radio must still send band pass to device channel
        // index 1.
        Click(R.id.radioBandpassPass_2);
        assertEquals(CROSSOVER_TYPES.CROSSOVER_BAND_PASS.value, device.crossover[1][0]);
    }
}
