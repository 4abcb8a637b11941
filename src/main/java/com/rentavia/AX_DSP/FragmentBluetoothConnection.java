/*
 * Shows the list of scanned devices and drives the connection to a chosen one through the hosting
 * MainActivity. When the activity reports unsaved or unapplied changes, Scan and Disconnect
 * presses first ask for confirmation; either way they end in onDialogConfirmClick, which then
 * clears both flags. Picking a list entry stops scanning and sets the DSP and app type from the
 * device name. In password-validate mode it then asks the IBluetoothActionListener, on a
 * background thread, for the stored password. SetPassword either accepts the default password
 * directly or shows a password dialog, and onPasswordDialogClick compares the result;
 * clicked_button_id is shared across these paths.
 */
package com.rentavia.AX_DSP;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FragmentBluetoothConnection extends CScreenNavigation implements AdapterView.OnItemClickListener,
        IDialogPasswordListener,View.OnClickListener, IDialogConfirmListener{


    private AbsListView device_list;
    private Button scanButton;
    private Button disconnectButton;
    /**
     * Data behind the SimpleAdapter; each entry maps KEY_DEVICE_NAME, KEY_DEVICE_ADDRESS and
     * KEY_DEVICE_RSSI to strings.
     */
    private List<Map<String, String>> m_devices = new ArrayList<>();
    private ListAdapter device_list_adapter;
    private TextView text_instructions;
    /**
     * Holds the id of the last pressed button, or -1 once the password thread has run;
     * onDialogConfirmClick branches on it.
     */
    private int clicked_button_id;

    private IBluetoothActionListener bluetoothActionListener;
    private MainActivity mainActivity;

    /**
     * A device reporting this password skips the entry dialog in SetPassword.
     */
    private final String DEFAULT_DEVICE_PASSWORD = "0000";
    /**
     * SetPassword overwrites this, and onPasswordDialogClick compares the typed password against
     * it.
     */
    private String devicePassword = "1234";
    /**
     * True while a scan started here is running; it decides whether the scan button starts a scan
     * or stops one.
     */
    private boolean scanning;
    private boolean waitingForPasswordFromDevice = false;

    /**
     * Both are filled from the chosen list entry in onItemClick.
     */
    public String deviceMacAddress = "";
    public String deviceName = "";

    public FragmentBluetoothConnection() {

    }

    public static FragmentBluetoothConnection newInstance() {
        return new FragmentBluetoothConnection();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host must be a MainActivity, or this cast throws ClassCastException.
        mainActivity = (MainActivity)getActivity();
        View view = inflater.inflate(R.layout.layout_bluetooth_connection, container, false);
        if (view != null) {
            // The adapter reads m_devices directly; AddDevice and ClearDeviceList set the adapter
            // again so that changes show.
            device_list_adapter = new SimpleAdapter(getActivity(), m_devices, R.layout.layout_list_textview,
                    MainActivity.KEYS, MainActivity.IDS);
            device_list = (AbsListView) view.findViewById(R.id.listDevices);
            device_list.setAdapter(device_list_adapter);
            device_list.setOnItemClickListener(this);
            scanButton = (Button) view.findViewById(R.id.buttonScan);
            scanButton.setOnClickListener(this);
            scanning = false;
            disconnectButton = (Button) view.findViewById(R.id.buttonDisconnect);
            disconnectButton.setOnClickListener(this);
            text_instructions = (TextView) view.findViewById(R.id.txtConnectInstructions);
            // The ST app type uses its own instruction text and button backgrounds.
            if(MainActivity.GetAppType() == APP_TYPE.APP_TYPE_ST) {
                text_instructions.setText(R.string.st_instruction_device_connect);
                scanButton.setBackgroundResource(R.drawable.button_st_backgnd_select);
                disconnectButton.setBackgroundResource(R.drawable.button_st_backgnd_select);
            }

        }
        return view;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Both buttons follow the Bluetooth state each time the fragment is shown or hidden.
        if (scanButton != null) scanButton.setEnabled(mainActivity.BluetoothIsEnabled());
        if (disconnectButton != null) disconnectButton.setEnabled(mainActivity.BluetoothIsEnabled());
        if(hidden == false) {
            // when exposed clear the Device list
            ClearDeviceList();
        }
    }

    @Override
    public void onClick(View view) {
        clicked_button_id = view.getId();
        // Either flag brings up the confirmation dialog; otherwise the action runs at once, as if
        // confirmed.
        boolean    msgFlag = mainActivity.GetDirtyFlag() || mainActivity.GetNotAppliedFlag();
        if(msgFlag) {
            String title = "?";
            String message = "?";
            String label = "";
            if (clicked_button_id == R.id.buttonScan) {
                // When both flags are set, the not-applied message wins over the dirty one.
                if (mainActivity.GetNotAppliedFlag()) {
                    message = getString(R.string.message_not_applied_scan);
                } else if (mainActivity.GetDirtyFlag()) {
                    message = getString(R.string.message_dirty_scan);
                }
                title = getString(R.string.title_confirm_scan);
                label = getString(R.string.label_scan);
            } else if (clicked_button_id == R.id.buttonDisconnect) {
                if (mainActivity.GetNotAppliedFlag()) {
                    message = getString(R.string.message_not_applied_disconnect);
                } else if (mainActivity.GetDirtyFlag()) {
                    message = getString(R.string.message_dirty_disconnect);
                }
                title = getString(R.string.title_confirm_disconnect);
                label = getString(R.string.label_disconnect);
            }

            DialogConfirm dialog = DialogConfirm.newInstance(title,
                    message, "Cancel",label);

            dialog.setTargetFragment(this, 0);
            dialog.show(getFragmentManager(), "confirm");
        }else{
            onDialogConfirmClick(true);
        }

    }

    @Override
    public void onDialogConfirmClick(boolean confirm) {
        if (confirm == true) {
            if (clicked_button_id == R.id.buttonScan) {
                // The button toggles: the first press disconnects and starts a scan with STOP
                // shown; the next press stops the scan, shows SCAN and disconnects again.
                if (scanning == false) { // not scanning, start it
                    scanning = true;
                    EnableScanButton(false);
                    mainActivity.Disconnect();
                    mainActivity.startScan();
                } else { // stop scanning
                    mainActivity.stopScan();
                    scanning = false;
                    EnableScanButton(true);
                    mainActivity.Disconnect();
                }
            } else if (clicked_button_id == R.id.buttonDisconnect) {
                mainActivity.Disconnect();
                EnableScanButton(true);
            }else if (clicked_button_id == -1) {
                mainActivity.UpdateConnectionStatus(" ", false);
                mainActivity.ProgressBarDismiss();
                mainActivity.Disconnect();
            }
            // Both flags are cleared after any confirmed action, so the next press runs without a
            // prompt until they are set again.
            mainActivity.SetDirtyFlag(false);
            mainActivity.SetNotAppliedFlag(false);
        }
    }

    /**
     * scanState true means idle: scanning becomes false and the button reads SCAN. False means a
     * scan is running, with STOP shown.
     */
    public void UpdateScanState(boolean scanState){
        scanning = !scanState;
        EnableScanButton(scanState);
    }

    /**
     * Only the label changes: false shows STOP and true shows SCAN, while the enabled state is
     * left alone.
     */
    private void EnableScanButton(boolean enable){
        if(enable == false) {
            scanButton.setText("STOP");
        } else {
            scanButton.setText("SCAN");
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host must implement IBluetoothActionListener; otherwise the failed cast is
            // rethrown with a message naming the activity.
            bluetoothActionListener = (IBluetoothActionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Once this is cleared on detach, onItemClick ignores any selection.
        bluetoothActionListener = null;
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Only handle the selection while a listener is attached
        if (bluetoothActionListener != null) {
            // The connection type is set to password validation before the check below reads it.
            mainActivity.SetConnectionType(CONNECTION_TYPE.CONNECT_PASSWORD_VALIDATE);
            mainActivity.stopScan();
            mainActivity.CancelScanCallback();
            UpdateScanState(true);

            // Entries are the maps built by AddDevice, so these keys must match the ones used
            // there.
            Object listitem = device_list.getItemAtPosition(position);
            deviceMacAddress = (String) ((Map)listitem).get("KEY_DEVICE_ADDRESS");
            deviceName = (String) ((Map)listitem).get("KEY_DEVICE_NAME");
            mainActivity.SetDeviceName(deviceName);
            // Order matters: the -M, -E and -5 checks run first. For example, "AX-DSP-L" falls
            // through to the last branch and gets the 440 DSP type and the AX app type, while
            // "BC-DSP-L" gets the 440 type and the BC app type.
            if (deviceName.contains("AX-DSP-M")) {
                mainActivity.SetAxDspType(AX_DSP_TYPE.AX_DSP_420);
                mainActivity.SetAppType(APP_TYPE.APP_TYPE_AX_M);
            } else if (deviceName.contains("AX-DSP-E")) {
                mainActivity.SetAxDspType(AX_DSP_TYPE.AX_DSP_420);
                mainActivity.SetAppType(APP_TYPE.APP_TYPE_AX_E);
            } else if (deviceName.contains("AX-DSP-5")) {
                mainActivity.SetAxDspType(AX_DSP_TYPE.AX_DSP_420);
                mainActivity.SetAppType(APP_TYPE.APP_TYPE_AX_M50);
            } else {
                if (deviceName.contains("AX-DSP-L") || deviceName.contains("BC-DSP-L")){
                    mainActivity.SetAxDspType(AX_DSP_TYPE.AX_DSP_440);
                } else {
                    mainActivity.SetAxDspType(AX_DSP_TYPE.AX_DSP_420);
                }
                if (deviceName.contains("BC-DSP-")) {
                    mainActivity.SetAppType(APP_TYPE.APP_TYPE_BC);
                }
                else if (deviceName.contains("ST-DSP-")) {
                    mainActivity.SetAppType(APP_TYPE.APP_TYPE_ST);
                }
                else{
                    mainActivity.SetAppType(APP_TYPE.APP_TYPE_AX);
                }
            }

            if (mainActivity.GetConnectionType() == CONNECTION_TYPE.CONNECT_PASSWORD_VALIDATE) {
                Log.i("PASSWORD_VALIDATE", "Starting Authorization");
                mainActivity.UpdateConnectionStatus("Authorizing Connection to " + deviceName,false);
                mainActivity.ProgressBarDisplay("Connecting to AX-DSP");
                // The listener call runs off the UI thread. Setting clicked_button_id to -1 sends
                // a later confirm to the teardown branch.
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        clicked_button_id = -1;

                        waitingForPasswordFromDevice = true;
                        bluetoothActionListener.onPasswordGet(deviceMacAddress);
                    }
                });
                thread.start();
            }
            else {
                ConnectToAXDSP();
            }
        }
    }

    public String GetPassword() {return devicePassword;}

    /**
     * Receives the password reported for the device. The default "0000" skips the dialog and
     * completes through onPasswordDialogClick with a matching password.
     */
    public void SetPassword(String devicePassword) {
        this.devicePassword = devicePassword;
        if(devicePassword.equals(DEFAULT_DEVICE_PASSWORD)) {
            // no password required
            onPasswordDialogClick(true, this.devicePassword);
        } else {
            ValidatePassword();
        }
    }

    public void ValidatePassword(){
        DialogPassword dialog = new DialogPassword();
        // The dialog cannot be cancelled, so it has to be closed with one of its own buttons.
        dialog.setCancelable(false);
        dialog.setTargetFragment(FragmentBluetoothConnection.this, 0);
        dialog.SetType(DialogPassword.PASSWORD_DIALOG_TYPE.PASSWORD_DIALOG_ENTER);
        dialog.show(getFragmentManager(), "Password");
    }

    @Override
    public void onPasswordDialogClick(boolean confirm, String password) {
        // Declining clears the status, dismisses the progress bar and disconnects.
        if (confirm == false) {
            mainActivity.UpdateConnectionStatus(" ", false);
            mainActivity.ProgressBarDismiss();
            mainActivity.Disconnect();
        } else {
            if (bluetoothActionListener != null) {
                // On a match the configuration screen opens and the DSP status is requested. On a
                // mismatch an alert is shown and the status text is cleared, but no disconnect
                // happens here.
                if (password.equals(devicePassword)) {
                    mainActivity.DisplayConfigurationScreen();
                    mainActivity.GetDspStatus();
                    mainActivity.UpdateConnectionStatus("Connected to " + deviceName, true);
                    mainActivity.SetConnected(true);
                } else {
                    DialogAlert dialog = DialogAlert.newInstance("Invalid Password", "Password is not valid for this device");
                    dialog.show(getFragmentManager(), "alert");
                    dialog.setTargetFragment(FragmentBluetoothConnection.this, 0);
                    mainActivity.UpdateConnectionStatus(" ", false);

                }
            }
        }
    }

    private void ConnectToAXDSP(){
        // Asks the listener to connect to the selected address, then updates the status text.
        bluetoothActionListener.onConnect(deviceMacAddress);
        mainActivity.UpdateConnectionStatus("Connecting to " + deviceName,false);
    }
    public void ClearDeviceList() {
        // Setting the adapter again makes the list redraw from the now-empty data.
        m_devices.clear();
        if (device_list != null && device_list_adapter != null) {
            device_list.setAdapter(device_list_adapter);
        }
    }

    /**
     * Implemented by the host activity; both callbacks take the selected device's MAC address.
     */
    public interface IBluetoothActionListener {
        void onConnect(String address); // request connect to selected device
        void onPasswordGet(String address); // request to get stored password
    }

    public void AddDevice(String name, String MAC, String RSSI) {
        // Entries without a name are dropped, but the list is still refreshed.
        if (name != null) {
            Map<String, String> item = new HashMap<>();
            item.put("KEY_DEVICE_NAME", name);
            item.put("KEY_DEVICE_ADDRESS", MAC);
            item.put("KEY_DEVICE_RSSI", RSSI);
            m_devices.add(item);
        }
        // onCreateView must have run first, since device_list is used here without a null check.
        device_list.setAdapter(device_list_adapter);
    }

}
