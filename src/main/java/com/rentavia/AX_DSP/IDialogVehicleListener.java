/*
 * Receives manufacturer, model, amplifier details and both ids from a vehicle dialog.
 */
package com.rentavia.AX_DSP;

interface IDialogVehicleListener {
    void onApplyClick(String manufacturer, String model, boolean has_oe_amp,
                      DialogVehicleSelect.AMP_TYPE audio_type, int vehicle_id, int model_id);
}
