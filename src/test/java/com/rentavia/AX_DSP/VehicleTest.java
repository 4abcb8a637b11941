/*
 * Runs with the vehicle list server up, by overriding VehicleServerUp. The vehicle list is
 * downloaded, and About shows version 2.1, Downloaded and today's date. The vehicle dialog offers
 * one manufacturer and three models, and three taps on its title add hidden models. Apply writes
 * the chosen ids to the device, after which the app reads the device again and About shows the
 * vehicle with its OE amp state.
 */
package com.rentavia.AX_DSP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class VehicleTest extends AppTestBase {

    @Override
    protected boolean VehicleServerUp() {
        return true;
    }

    /**
     * Connects, opens the vehicle dialog, and returns only after the progress dialog has gone, so
     * the lists have been loaded.
     */
    private void OpenVehicleSelect() {
        Connect();
        Click(R.id.buttonVehicle);
        WaitForDialog(DialogVehicleSelect.class);
        RobolectricHost.IdleUntil(() -> Dialog(DialogProgress.class) == null, 10000);
    }

    /**
     * Copies a spinner's adapter items as strings; an empty list means the spinner is not filled
     * yet.
     */
    private List<String> Items(int spinner_id) {
        Spinner spinner = (Spinner) DialogView(DialogVehicleSelect.class, spinner_id);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) items.add(spinner.getAdapter().getItem(i).toString());
        return items;
    }

    @Test
    public void theListComesFromTheServer() {
        Click(R.id.buttonNavConfig);
        // Waits for the download to finish, so About is opened with the downloaded list.
        RobolectricHost.IdleUntil(() -> activity.vehicleTypeFile.GetVehicleFileDateTime().endsWith("(Downloaded)"), 10000);
        Click(R.id.buttonAbout);
        String about = ((TextView) DialogView(DialogAbout.class, R.id.about_app)).getText().toString();
        assertTrue(about, about.contains("Vehicle Data Version: 2.1") && about.contains("(Downloaded)"));
        // The updated date is expected in MM/dd/yyyy form for today.
        assertTrue(about, about.contains("Updated: " + new SimpleDateFormat("MM/dd/yyyy").format(new Date())));
    }

    @Test
    public void theStAppListsOnlyHarleysWithInfinityAndHiddenOnesAfterThreeTaps() {
        OpenVehicleSelect();
        assertEquals(Arrays.asList("Harley"), Items(R.id.spinManufacturer));
        // The model spinner fills after the manufacturer, so it is awaited separately.
        RobolectricHost.IdleUntil(() -> Items(R.id.spinModel).size() > 0, 5000);
        assertEquals(Arrays.asList("CVO Road Glide - 2025", "Street Glide - 2024", "Touring - 2014-2023"), Items(R.id.spinModel));

        for (int tap = 0; tap < 3; tap++) ClickInDialog(DialogVehicleSelect.class, R.id.vehicle_select_title);
        RobolectricHost.IdleUntil(() -> Items(R.id.spinModel).contains("Road Glide - 2024"), 5000);
    }

    @Test
    public void applySendsTheVehicleAndReadsItBack() {
        OpenVehicleSelect();
        RobolectricHost.IdleUntil(() -> Items(R.id.spinModel).size() > 0, 5000);
        ((Spinner) DialogView(DialogVehicleSelect.class, R.id.spinModel)).setSelection(Items(R.id.spinModel).indexOf("Street Glide - 2024"));
        // For this model the OE amp choice is set and locked: checked and disabled.
        RobolectricHost.IdleUntil(() -> ((RadioButton) DialogView(DialogVehicleSelect.class, R.id.radioWithOeAmp)).isChecked(), 5000);
        assertFalse(DialogView(DialogVehicleSelect.class, R.id.radioWithOeAmp).isEnabled());
        ClickInDialog(DialogVehicleSelect.class, R.id.buttonVehicleApply);
        // The device stores the two 16-bit ids it receives with the vehicle-type command.
        assertEquals(82, device.vehicleId);
        assertEquals(821, device.modelId);

        // Waits until the app has read the device again before opening About.
        RobolectricHost.IdleUntil(() -> !activity.GetIsReading() && Dialog(DialogProgress.class) == null, 20000);
        Click(R.id.buttonAbout);
        String vehicle = ((TextView) DialogView(DialogAbout.class, R.id.about_vehicle)).getText().toString();
        assertTrue(vehicle, vehicle.contains("Harley Street Glide - 2024 (82-821)") && vehicle.contains("Has OE Amp: Yes"));
    }
}
