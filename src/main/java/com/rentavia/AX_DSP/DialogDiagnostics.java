/*
 * Shows live diagnostic values from the AX-DSP while a chain of TaskReadDiagnosticData reads runs.
 * SetDspService must be called before the dialog is shown, because onCreateView registers a local
 * broadcast receiver and starts the first read with that service. Each finished read calls
 * onPostExecute, which starts the next read after a pause while the service is connected and
 * dismisses the dialog otherwise. Diagnostic packets arrive as ACTION_DSP_DATA_AVAILABLE
 * broadcasts and are decoded into the text fields. Error broadcasts cancel the running read, and
 * onDestroy unregisters the receiver.
 */
package com.rentavia.AX_DSP;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class DialogDiagnostics extends AppCompatDialogFragment implements View.OnClickListener, IPostExecuteInterface {

    private DspService dspService;
    /**
     * Application context kept so that onDestroy unregisters from the same LocalBroadcastManager
     * the receiver was registered with.
     */
    private Context my_context;
    /**
     * Holds the read currently running; it is replaced on each poll, so each cancel call reaches
     * the latest one.
     */
    private TaskReadDiagnosticData ReadDiagnosticsData;
    /**
     * Pause between the end of one read and the start of the next.
     */
    private final int DIAG_READ_INTERVAL        =        200;   // ms

    private TextView textVehicleId;
    private TextView textModelId;
    private TextView textCanActive;
    private TextView textInputSignal;
    private TextView textAmpOnIn;
    private TextView textDspInit;
    private TextView textRapActive;
    private TextView textSsMute;
    private TextView textAmpOnOut;

    private Button button_ok;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {

        View view = inflater.inflate(R.layout.layout_diagnostics, container, false);

        // Diagnostic value fields
        textVehicleId = (TextView) view.findViewById(R.id.textVehicleId);
        textModelId = (TextView) view.findViewById(R.id.textModelId);
        textAmpOnIn = (TextView) view.findViewById(R.id.textAmpOnIn);
        textAmpOnOut = (TextView) view.findViewById(R.id.textAmpOnOut);
        textCanActive = (TextView) view.findViewById(R.id.textCanActive);
        textRapActive = (TextView) view.findViewById(R.id.textRapActive);
        textSsMute = (TextView) view.findViewById(R.id.textSsMute);
        textInputSignal = (TextView) view.findViewById(R.id.textInputSignal);
        textDspInit = (TextView) view.findViewById(R.id.textDspInit);

        button_ok = (Button) view.findViewById(R.id.buttonOK);
        button_ok.setOnClickListener(this);

        // ST and BC apps use the ST button background
        APP_TYPE my_app_type = MainActivity.GetAppType();
        if (my_app_type.equals(APP_TYPE.APP_TYPE_ST) || my_app_type.equals(APP_TYPE.APP_TYPE_BC)){
            button_ok.setBackgroundResource(R.drawable.button_st_backgnd_select);
        }

        my_context = getActivity().getApplicationContext();
        // The receiver is registered before the first read starts, so it can see data that the
        // read produces.
        LocalBroadcastManager.getInstance(my_context).registerReceiver(DataReceiver, createGIntentFilter());

        // Create & start diagnostic reading asynchronous task object
        ReadDiagnosticsData = new TaskReadDiagnosticData(this, dspService);
        ReadDiagnosticsData.execute();

        return(view);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(my_context).unregisterReceiver(DataReceiver);
    }


    @Override
    public void onPostExecute() {
        // Each finished read starts the next one, which gives a read about every 200 ms plus the
        // read time while connected.
        if (dspService.isConnected()) {
            try {
                // The sleep blocks whichever thread runs this callback for the whole interval.
                Thread.sleep(DIAG_READ_INTERVAL);
                ReadDiagnosticsData = new TaskReadDiagnosticData(this, dspService);
                ReadDiagnosticsData.execute();
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        else {
            Log.e(">>>>> DISCONNECT ERROR", "onPostExecute");
            // A lost connection ends polling and closes the dialog.
            ReadDiagnosticsData.cancel(true);
            dismiss();
        }
    }


    @Override
    public void onClick(View v) {
        if (v.getId() == button_ok.getId()) {
            // Cancels the running read before closing the dialog.
            ReadDiagnosticsData.cancel(true);
            dismiss();
        }
    }



    public void SetDspService(DspService dspService)
    {
        this.dspService = dspService;
    }



    // Intent Filter
    private static IntentFilter createGIntentFilter() {
        // These action strings match the cases the receiver handles; all except the data action
        // are treated as connection errors.
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_DSP_DATA_AVAILABLE");
        filter.addAction("ACTION_GATT_DISCONNECTED");
        filter.addAction("ACTION_DATA_TIME_OUT");
        filter.addAction("ACTION_COMM_ERROR");
        filter.addAction("ACTION_DEVICE_NOT_AX_DSP");
        return filter;
    }


    // Data and Status Receiver
    private final BroadcastReceiver DataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            switch (action) {
                case "ACTION_DSP_DATA_AVAILABLE":
                    // The payload bytes are carried in the BLE_BYTES extra.
                    byte[] bytes = intent.getExtras().getByteArray("BLE_BYTES");
                    ProcessDspData(bytes);
                    break;
                case "ACTION_GATT_DISCONNECTED":
                case "ACTION_COMM_ERROR":
                case "ACTION_DEVICE_NOT_AX_DSP":
                case "ACTION_DATA_TIME_OUT":
                    Log.e(">>>>> DISCONNECT ERROR", action);
                    // Error broadcasts only cancel the running read; unlike onPostExecute, they do
                    // not dismiss the dialog.
                    ReadDiagnosticsData.cancel(true);
                    break;
            }
        }
    };


    /**
     * Decodes a diagnostics packet into the text fields. Null packets, packets under 20 bytes and
     * packets whose first byte is not the DATA_DIAGNOSTICS ordinal are ignored.
     */
    private void ProcessDspData(byte[] bytes) {

        if (bytes != null) {
            if (bytes.length < 20)
                return;

            // 1st byte = data type
            if (bytes[0] == DSP_DATA.DATA_DIAGNOSTICS.ordinal()) {
                // Bytes 1-2 = Vehicle ID
                Integer VehicleID = ((0xFF & bytes[1]) | ((0xFF & bytes[2]) << 8));
                // Two-byte fields are little-endian, and each byte is masked with 0xFF to stop
                // sign extension. For example, bytes 0x34 and 0x12 give 0x1234 = 4660, shown as
                // "#34 (4660)" because the hex part keeps only the low byte.
                String hex_string = String.format("#%02X", VehicleID & 0xFF);
                textVehicleId.setText(hex_string + " (" + Integer.toString(VehicleID) + ")");

                // Bytes 9-10 = Model ID
                Integer ModelID = ((0xFF & bytes[9]) | ((0xFF & bytes[10]) << 8));
                hex_string = String.format("#%02X", ModelID & 0xFF);
                textModelId.setText(hex_string + " (" + Integer.toString(ModelID) + ")");

                // Bytes 3-4 = CAN Active
                int can_status = ((0xFF & bytes[3]) | ((0xFF & bytes[4]) << 8)) & 0xFFFF;
                // The CAN and amp fields show all 16 bits in hex, e.g. bytes 0x01 and 0x80 give
                // "#8001".
                hex_string = String.format("#%04X", can_status);
                textCanActive.setText(hex_string);

                // Byte 5 = Input Signal
                textInputSignal.setText(bytes[5] == 0 ? "0" : "1");

                // Bytes 6-7 = Amp On In
                int amp_voltage = ((0xFF & bytes[6]) | ((0xFF & bytes[7]) << 8)) & 0xFFFF;
                hex_string = String.format("#%04X", amp_voltage);
                // After this field, byte 8 supplies four flag bits, e.g. 0x05 gives DSP Init 1,
                // RAP Active 0, SS Mute 1 and Amp On Out 0.
                textAmpOnIn.setText(hex_string);

                // Byte 8, bit 0 = DSP Init
                textDspInit.setText((bytes[8] & 0x01) == 0 ? "0" : "1");

                // Byte 8, bit 1 = RAP Active
                textRapActive.setText((bytes[8] & 0x02) == 0 ? "0" : "1");

                // Byte 8, bit 2 = SS Mute/Speed Mute
                textSsMute.setText((bytes[8] & 0x04) == 0 ? "0" : "1");

                // Byte 8, bit 3 = Amp On Out
                textAmpOnOut.setText((bytes[8] & 0x08) == 0 ? "0" : "1");


            }
        }
    }

}
