/*
 * Builds every screen fragment once, adds them all to one container and shows one at a time by
 * hiding and showing them. A scanner service is reached through Messenger messages, and a DSP
 * service through a local binder. Scan results come back to HandleScannerMessage on the main
 * looper. DSP answers come back as local broadcasts, and ProcessDspData dispatches their bytes by
 * the first byte to the fragment or field that holds that data. Blocking connection work runs on
 * new threads, which pass UI changes back through runOnUiThread. Board facts and the app type live
 * in static fields that other classes read through the static getters.
 */
package com.rentavia.AX_DSP;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.snackbar.Snackbar;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Creates every screen once and shows one at a time, binds the scanner and DSP services, and
 * turns their messages and broadcasts into screen updates.
 */
public class MainActivity extends AppCompatActivity implements
        FragmentBluetoothConnection.IBluetoothActionListener, View.OnClickListener {

    static final String[] KEYS = {"KEY_DEVICE_NAME"};
    static final String[] KEY_FILE_NAMES = {"KEY_FILE_NAME"};
    static final int[] IDS = {R.id.textListItem};

    private static final int NUMBER_CHANNELS = 10;
    /**
     * Indexed by the audio interface byte of the DSP status; getBoardAudioInterfaceString returns
     * "?" for any index outside these five.
     */
    private static final String[] AUDIO_INTERFACES = {"Analog", "Digital", "MOST 25", "MOST 50", "Ethernet"};

    // This flavour is the ST app until a device name says otherwise
    private static APP_TYPE appType = APP_TYPE.APP_TYPE_ST;
    // Board facts from the DSP status
    private static int boardNumber;
    /**
     * Static, so other classes read them without an activity instance; DATA_DSP_STATUS sets them,
     * and they keep their last values while the process lives.
     */
    private static boolean filterIs32Bit;
    private static int boardAudioInterface;

    DspService dspService;
    VehicleTypeFile vehicleTypeFile;

    FragmentBluetoothConnection mBluetoothConnectionFragment;
    FragmentConfig mConfigurationFragment;
    FragmentCrossover_X mCrossover_X_Fragment;
    FragmentEqualizer_X mEqualizer_X_Fragment;
    FragmentEqualizer_X mEqualizer_LC_Fragment;
    FragmentParametric_EQ mParametric_EQ_Fragment;
    FragmentLevels mLevelsFragment;
    FragmentDelay_X mDelayAdjust_X_Fragment;
    FragmentOutputs_X mOutputs_X_Fragment;
    private CScreenNavigation[] screens;
    private CScreenNavigation currentScreen;

    private TextView textConnectionStatus;
    private AppCompatDialogFragment progressDialog;
    private Messenger scannerService;
    /**
     * Bound to the main looper, so scanner replies run on the UI thread and HandleScannerMessage
     * may touch fragments directly.
     */
    private final Handler scannerHandler = new Handler(Looper.getMainLooper(), this::HandleScannerMessage);

    private String deviceName = "";
    private CONNECTION_TYPE connectionType = CONNECTION_TYPE.CONNECT_NORMAL;
    private AX_DSP_TYPE axDspType = AX_DSP_TYPE.AX_DSP_420;
    /**
     * These flags are volatile because the main thread and the worker threads started in this
     * class both read and write them.
     */
    private volatile EQ_TYPE eqType = EQ_TYPE.EQ_GRAPHIC;
    private volatile boolean dirtyFlag;
    private volatile boolean notAppliedFlag;
    private volatile boolean connected;
    private volatile boolean isReading;
    private volatile boolean commandWasUnknown;
    private volatile boolean supportsParametric;
    /**
     * The reported support is this flag ANDed with vehicleSupportsTurnTicks, which starts false,
     * so nothing is supported until a vehicle id above 1 is set.
     */
    private volatile boolean turnTickVolumeSupported = true;
    private volatile boolean vehicleSupportsTurnTicks;
    private final DspGain[] gains = new DspGain[NUMBER_CHANNELS];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        textConnectionStatus = findViewById(R.id.textConnectionStatus);
        // One DspGain per output channel, each built with its own channel index;
        // SendDspChannelGain and GetGain index this array directly.
        for (int channel = 0; channel < NUMBER_CHANNELS; channel++) gains[channel] = new DspGain(channel);

        mBluetoothConnectionFragment = FragmentBluetoothConnection.newInstance();
        mConfigurationFragment = FragmentConfig.newInstance();
        mCrossover_X_Fragment = FragmentCrossover_X.newInstance();
        // The two graphic EQ screens differ only in band count, 31 and 10, matching
        // GetNumberEqBands for the two DSP types.
        mEqualizer_X_Fragment = FragmentEqualizer_X.newInstance(31);
        mEqualizer_LC_Fragment = FragmentEqualizer_X.newInstance(10);
        mParametric_EQ_Fragment = new FragmentParametric_EQ();
        mLevelsFragment = new FragmentLevels();
        mDelayAdjust_X_Fragment = new FragmentDelay_X();
        mOutputs_X_Fragment = new FragmentOutputs_X();

        mBluetoothConnectionFragment.SetNavigationButton(R.id.buttonNavConnect);
        mConfigurationFragment.SetNavigationButton(R.id.buttonNavConfig);
        mCrossover_X_Fragment.SetNavigationButton(R.id.buttonNavCrossover);
        mEqualizer_X_Fragment.SetNavigationButton(R.id.buttonNavEq);
        // All three EQ screens share buttonNavEq; onClick relies on that and lets
        // GetEqualizerScreen pick among them.
        mEqualizer_LC_Fragment.SetNavigationButton(R.id.buttonNavEq);
        mParametric_EQ_Fragment.SetNavigationButton(R.id.buttonNavEq);
        // Only fragments with a navigation button are listed; onClick, onPostCreate and the button
        // wiring below all walk this array.
        screens = new CScreenNavigation[]{mBluetoothConnectionFragment, mConfigurationFragment,
                mCrossover_X_Fragment, mEqualizer_X_Fragment, mEqualizer_LC_Fragment, mParametric_EQ_Fragment};

        // Levels, delay and outputs hold data only, so they are added without a view
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .add(mLevelsFragment, "levels")
                .add(mDelayAdjust_X_Fragment, "delay")
                .add(mOutputs_X_Fragment, "outputs");
        // Every screen goes into the same container, and buttonNavEq gets the same listener three
        // times, which leaves a single listener in place.
        for (CScreenNavigation screen : screens) {
            transaction.add(R.id.layoutScreen, screen);
            findViewById(screen.GetNavigationButton()).setOnClickListener(this);
        }
        // commitNow makes the fragments exist at once, so onPostCreate can hide them and
        // currentScreen is valid from this point on.
        transaction.commitNow();
        currentScreen = mBluetoothConnectionFragment;

        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_DSP_DATA_AVAILABLE");
        filter.addAction("ACTION_DSP_DATA_READ_COMPLETE");
        filter.addAction("ACTION_GATT_DISCONNECTED");
        filter.addAction("ACTION_DEVICE_NOT_AX_DSP");
        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // the activity.
        LocalBroadcastManager.getInstance(this).registerReceiver(dspReceiver, filter);
        bindService(new Intent(this, BleScannerService.class), scannerConnection, Context.BIND_AUTO_CREATE);
        // Both bindings are asynchronous: scannerService and dspService stay null until
        // onServiceConnected runs.
        bindService(new Intent(this, DspService.class), dspConnection, Context.BIND_AUTO_CREATE);

        vehicleTypeFile = new VehicleTypeFile(this, true);
    }

    // The screens update their views when shown or hidden, so they are hidden once the views exist
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Every screen except the connection screen is hidden, so only one screen is visible at
        // start.
        for (CScreenNavigation screen : screens)
            if (screen != currentScreen) transaction.hide(screen);
        transaction.commitNow();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(dspReceiver);
        unbindService(scannerConnection);
        unbindService(dspConnection);
        super.onDestroy();
    }

    //----------------------------------------------------------------------------------------------
    // Screens
    //----------------------------------------------------------------------------------------------

    @Override
    public void onClick(View view) {
        // The first screen whose button id matches the clicked view wins; for the EQ button that
        // match is then replaced by GetEqualizerScreen.
        for (CScreenNavigation screen : screens) {
            if (screen.GetNavigationButton() == view.getId()) {
                // The EQ button shows the screen that matches the EQ type and DSP type
                ShowScreen((view.getId() == R.id.buttonNavEq) ? GetEqualizerScreen() : screen);
                return;
            }
        }
    }

    private void ShowScreen(CScreenNavigation screen) {
        // Showing the current screen again does nothing, so no transaction is built.
        if (screen == currentScreen) return;
        // commitNow keeps currentScreen in step with what is actually visible before the next
        // click.
        getSupportFragmentManager().beginTransaction().hide(currentScreen).show(screen).commitNow();
        currentScreen = screen;
    }

    private CScreenNavigation GetEqualizerScreen() {
        // Parametric EQ always gets the parametric screen; otherwise a 440 board gets the 10-band
        // screen and any other board gets the 31-band one.
        if (eqType == EQ_TYPE.EQ_PARAMETRIC) return mParametric_EQ_Fragment;
        return (axDspType == AX_DSP_TYPE.AX_DSP_440) ? mEqualizer_LC_Fragment : mEqualizer_X_Fragment;
    }

    public void DisplayConfigurationScreen() {
        // Posted to the UI thread because worker threads call it.
        runOnUiThread(() -> ShowScreen(mConfigurationFragment));
    }

    private void EnableControls(boolean enable) {
        mConfigurationFragment.EnableControls(enable);
        mCrossover_X_Fragment.EnableControls(enable);
        mEqualizer_X_Fragment.EnableControls(enable);
        mEqualizer_LC_Fragment.EnableControls(enable);
        mParametric_EQ_Fragment.EnableControls(enable);
    }

    // The text of the connection status line; it is greyed while not connected
    public void UpdateConnectionStatus(String status, boolean is_connected) {
        runOnUiThread(() -> {
            textConnectionStatus.setText(status);
            textConnectionStatus.setEnabled(is_connected);
        });
    }

    public void ProgressBarDisplay(String title) {
        // ShowProgress first dismisses any open progress dialog, so at most one shows; a plain
        // progress dialog gets a null TIME argument.
        runOnUiThread(() -> ShowProgress(new DialogProgress(), title, null));
    }

    public void DisplayProgressCountdownDialog(String title, int seconds) {
        runOnUiThread(() -> ShowProgress(new DialogProgressCountUpDown(), title, Integer.toString(seconds)));
    }

    public void DisplayProgressCountupDialog(String title, int seconds) {
        // Count-up shows the same dialog with the same arguments as count-down.
        DisplayProgressCountdownDialog(title, seconds);
    }

    private void ShowProgress(AppCompatDialogFragment dialog, String title, String time) {
        DismissProgress();
        Bundle args = new Bundle();
        args.putString("TITLE", title);
        args.putString("TIME", time);
        dialog.setArguments(args);
        // Not cancelable, so only DismissProgress takes it away.
        dialog.setCancelable(false);
        progressDialog = dialog;
        dialog.show(getSupportFragmentManager(), "progress");
    }

    public void ProgressBarDismiss() {
        runOnUiThread(this::DismissProgress);
    }

    private void DismissProgress() {
        // dismissAllowingStateLoss lets the dismissal happen even after the activity state has
        // been saved.
        if (progressDialog != null) progressDialog.dismissAllowingStateLoss();
        progressDialog = null;
    }

    public void DisplayAlert(String title, String message) {
        runOnUiThread(() -> DialogAlert.newInstance(title, message).show(getSupportFragmentManager(), "alert"));
    }

    public void ShowSnackbar(View view, String text, int length) {
        runOnUiThread(() -> Snackbar.make(view, text, length).show());
    }

    public void CommErrorReceived(String message) {
        ProgressBarDismiss();
        DisplayAlert("Communication Error", "The AX-DSP did not answer in time (" + message + ")");
    }

    public int GetScreenSizeInt() {
        // Masks out only the screen size bits of screenLayout, for callers to compare with the
        // Configuration size constants.
        return getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
    }

    //----------------------------------------------------------------------------------------------
    // Scanning (BleScannerService)
    //----------------------------------------------------------------------------------------------

    private final ServiceConnection scannerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            scannerService = new Messenger(service);
            // Registration goes out as the first message, and its replyTo tells the service where
            // to send results.
            SendScannerMessage(BleScannerService.MSG_REGISTER);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            scannerService = null;
        }
    };

    private void SendScannerMessage(int what) {
        Message msg = Message.obtain(null, what);
        // Every message carries a Messenger on scannerHandler, so replies land on the main looper.
        msg.replyTo = new Messenger(scannerHandler);
        try {
            // Before binding completes, scannerService is null; the resulting exception is caught
            // below and logged, and the message is dropped.
            scannerService.send(msg);
        } catch (Exception e) {
            Log.e("MainActivity", "Scanner service not reached", e);
        }
    }

    private boolean HandleScannerMessage(Message msg) {
        if (msg.what == BleScannerService.MSG_DEVICE_FOUND) {
            Bundle data = msg.getData();
            mBluetoothConnectionFragment.AddDevice(data.getString("KEY_DEVICE_NAME"),
                    data.getString("KEY_DEVICE_ADDRESS"), data.getString("KEY_DEVICE_RSSI"));
        } else if (msg.what == BleScannerService.MSG_STATE_CHANGED) {
            // arg1 carries the ordinal of the state, so both sides must declare State in the same
            // order.
            BleScannerService.State state = BleScannerService.State.values()[msg.arg1];
            // The fragment is passed true whenever the service is not scanning.
            mBluetoothConnectionFragment.UpdateScanState(state != BleScannerService.State.SCANNING);
            if (state == BleScannerService.State.BLUETOOTH_OFF)
                DisplayAlert("Bluetooth is Off", "Turn Bluetooth on to scan for AX-DSP devices");
        }
        // Returning true marks every message as handled, including unknown ones.
        return true;
    }

    public void startScan() {
        // Clearing the list first means the list shows only results from this scan.
        mBluetoothConnectionFragment.ClearDeviceList();
        SendScannerMessage(BleScannerService.MSG_START_SCAN);
    }

    public void stopScan() {
        SendScannerMessage(BleScannerService.MSG_STOP_SCAN);
    }

    // Drops the scan results that are still waiting to be shown
    public void CancelScanCallback() {
        // Only queued device-found messages are removed; state messages still arrive.
        scannerHandler.removeMessages(BleScannerService.MSG_DEVICE_FOUND);
    }

    public boolean BluetoothIsEnabled() {
        BluetoothAdapter adapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
        // A device with no Bluetooth adapter reports false.
        return (adapter != null) && adapter.isEnabled();
    }

    //----------------------------------------------------------------------------------------------
    // Connection (DspService)
    //----------------------------------------------------------------------------------------------

    private final ServiceConnection dspConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder cast works because DspService runs in this process and hands back its
            // LocalBinder.
            dspService = ((DspService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            dspService = null;
        }
    };

    public DspService GetDspService() {
        return dspService;
    }

    @Override
    public void onConnect(String address) {
        // connect blocks, so it runs on a new thread. On success, the fragment's password handler
        // is called on the UI thread with confirm set to true and the fragment's stored password.
        new Thread(() -> {
            if (dspService != null && dspService.connect(address))
                runOnUiThread(() -> mBluetoothConnectionFragment.onPasswordDialogClick(true, mBluetoothConnectionFragment.GetPassword()));
            else
                ConnectionFailed();
        }).start();
    }

    // Runs on a worker thread: the password the device answers goes to SetPassword
    @Override
    public void onPasswordGet(String address) {
        // The password request goes out, and a WaitForData result of 0 or more means the device
        // answered. The answer itself reaches SetPassword through the DATA_PASSWORD broadcast, not
        // through this method.
        if (dspService != null && dspService.connect(address)) {
            dspService.GetDspData(new DspCommand(DSP_COMMANDS.DSP_COMMAND_GET_PASSWORD));
            if (dspService.WaitForData() >= 0) return;
        }
        ConnectionFailed();
    }

    /**
     * Disconnect may post a "Disconnected" status first; the "Could not connect" status is posted
     * after it, so it is the text left showing.
     */
    private void ConnectionFailed() {
        Disconnect();
        ProgressBarDismiss();
        UpdateConnectionStatus("Could not connect to " + deviceName, false);
    }

    public void Disconnect() {
        if (dspService != null) dspService.disconnect();
        // The message appears only if a connection existed, so a failed first attempt does not
        // report a disconnect.
        if (connected) UpdateConnectionStatus("Disconnected from " + deviceName, false);
        SetConnected(false);
        runOnUiThread(() -> EnableControls(false));
    }

    // Runs on a worker thread, since it waits for the status
    public void GetDspStatus() {
        // mConfigurationFragment.GetDspStatus waits for the answer, so it must stay off the UI
        // thread.
        new Thread(() -> mConfigurationFragment.GetDspStatus()).start();
    }

    private final BroadcastReceiver dspReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "ACTION_DSP_DATA_AVAILABLE":
                    ProcessDspData(intent.getByteArrayExtra("BLE_BYTES"));
                    break;
                case "ACTION_DSP_DATA_READ_COMPLETE":
                    // The controls come back on only if the connection is still up when the read
                    // ends.
                    EnableControls(connected);
                    ProgressBarDismiss();
                    break;
                case "ACTION_GATT_DISCONNECTED":
                    UpdateConnectionStatus("Connection to " + deviceName + " lost", false);
                    ProgressBarDismiss();
                    // Disconnect clears the connected flag and disables the controls after the
                    // loss.
                    Disconnect();
                    break;
                case "ACTION_DEVICE_NOT_AX_DSP":
                    DisplayAlert("Not an AX-DSP", deviceName + " does not offer the AX-DSP service");
                    // After the alert, the same teardown as a failed connect runs.
                    ConnectionFailed();
                    break;
            }
        }
    };

    private static int Unsigned16(byte[] bytes, int index) {
        // Little-endian: bytes {0x34, 0x12} give 0x1234 = 4660; the & 0xFF stops sign extension,
        // so byte -1 counts as 255.
        return (bytes[index] & 0xFF) | ((bytes[index + 1] & 0xFF) << 8);
    }

    // Puts each answer of the DSP where the screens read it
    private void ProcessDspData(byte[] bytes) {
        // Short packets and type bytes outside the DSP_DATA range are dropped; the 20-byte minimum
        // covers the fixed offsets read below, the highest being bytes[10] for the tenth gain.
        if (bytes == null || bytes.length < 20 || bytes[0] < 0 || bytes[0] >= DSP_DATA.values().length) return;
        DSP_DATA data_type = DSP_DATA.values()[bytes[0]];
        // Recomputed on every packet, so GetCommandWasUnknown reflects only the latest answer.
        commandWasUnknown = (data_type == DSP_DATA.DATA_UNKNOWN_COMMAND);
        switch (data_type) {
            case DATA_ACK:
                // The acknowledge ends a send and its ack wait: the controls disabled for it come back
                if (connected && !isReading) EnableControls(true);
                break;
            case DATA_PASSWORD:
                ProgressBarDismiss();
                // bytes[1] holds the password length and the characters start at bytes[2], decoded
                // as US-ASCII.
                mBluetoothConnectionFragment.SetPassword(new String(bytes, 2, bytes[1], StandardCharsets.US_ASCII));
                break;
            case DATA_DSP_STATUS:
                // Status layout: bytes[1] is the on state, bytes[2] the unsigned board number, a
                // nonzero bytes[3] means 32-bit filters, and bytes[4] indexes AUDIO_INTERFACES.
                boardNumber = bytes[2] & 0xFF;
                filterIs32Bit = (bytes[3] != 0);
                boardAudioInterface = bytes[4];
                DspEqFilter.SetFilterType(DspEqFilter.GetFilterType(), axDspType);
                mConfigurationFragment.UpdateDspIsOnState(bytes[1]);
                break;
            case DATA_DIRTY_FLAG:
                SetDirtyFlag(bytes[1] != 0);
                break;
            case DATA_VEHICLE_TYPE:
                // Vehicle id and model id arrive as two little-endian 16-bit values at bytes 1-2
                // and 3-4.
                mConfigurationFragment.SetVehicleID(Unsigned16(bytes, 1), Unsigned16(bytes, 3));
                break;
            case DATA_CHIME_VOLUME:
            case DATA_TURN_TICK_VOLUME:
            case DATA_CLIPPING_LEVEL:
            case DATA_AMP_TURN_ON:
                // The four level types share one handler, and each value is read unsigned as 0 to
                // 255.
                mLevelsFragment.SetData(data_type, bytes[1] & 0xFF);
                break;
            case DATA_CROSSOVER:
                // Byte 1 is the channel and byte 2 the CROSSOVER_TYPES ordinal; two 16-bit values
                // follow at bytes 3 and 5, then byte 7.
                mCrossover_X_Fragment.SetCrossoverFilterData(bytes[1], CROSSOVER_TYPES.values()[bytes[2]],
                        Unsigned16(bytes, 3), Unsigned16(bytes, 5), bytes[7]);
                break;
            case DATA_INPUT_CONFIG:
                mOutputs_X_Fragment.SetInputData(bytes[1], bytes[2], bytes[3]);
                break;
            case DATA_SPEAKER_DELAY:
                mDelayAdjust_X_Fragment.SetDelayData(bytes);
                break;
            case DATA_EQ_GAIN:
                // One offset byte per channel, channel 0 at bytes[1] up to channel 9 at bytes[10].
                for (int channel = 0; channel < NUMBER_CHANNELS; channel++)
                    gains[channel].SetGainFromOffset(bytes[1 + channel]);
                break;
            case DATA_EQ_TYPE:
                // Only a 1 selects parametric; any other value means graphic.
                SetEqType((bytes[1] == 1) ? EQ_TYPE.EQ_PARAMETRIC : EQ_TYPE.EQ_GRAPHIC);
                SetSupportsParametric(bytes[2] != 0);
                break;
            case DATA_EQ_BOOST:
                ((axDspType == AX_DSP_TYPE.AX_DSP_440) ? mEqualizer_LC_Fragment : mEqualizer_X_Fragment).SetBoostData(bytes);
                break;
            case DATA_PARA_VALUES:
                mParametric_EQ_Fragment.SetFilterData(bytes);
                break;
        }
    }

    //----------------------------------------------------------------------------------------------
    // Sends used by TaskSendData
    //----------------------------------------------------------------------------------------------

    private int SendAndWaitForAck(DSP_COMMANDS command_code, byte[] data) {
        DspCommand command = new DspCommand(command_code);
        command.SetData(data, data.length);
        dspService.SendDspCommand(command);
        // The result is whatever WaitForAck returns, which the send methods below pass on
        // unchanged to their callers.
        return dspService.WaitForAck();
    }

    public int SendEqType() {
        return mConfigurationFragment.SendEqType();
    }

    public int SendDspChannelGain(int channel) {
        // Sends the gain bytes of one channel from the gains array, so the channel must lie in
        // 0..9.
        return SendAndWaitForAck(DSP_COMMANDS.DSP_COMMAND_SET_EQ_GAIN, gains[channel].GetGainData());
    }

    public float GetGain(int channel) {
        return gains[channel].GetGain();
    }

    // Flattens the EQ of one channel, or of every channel when all_channels is 255
    public int DspFlattenEq(int channel, int all_channels) {
        // Sent as two bytes, e.g. channel 3 of one channel gives {3, 0}; 255 becomes byte -1 but
        // keeps the same bits.
        return SendAndWaitForAck(DSP_COMMANDS.DSP_COMMAND_FLATTEN_EQ, new byte[]{(byte) channel, (byte) all_channels});
    }

    //----------------------------------------------------------------------------------------------
    // Settings files: each section is read and written by the screen that holds it
    //----------------------------------------------------------------------------------------------

    public void CrossoverFragmentParseXML(XmlPullParser parser) throws XmlPullParserException, IOException {
        mCrossover_X_Fragment.ParseXmlData(parser);
    }

    public void CrossoverFragmentWriteXML(XmlSerializer serializer) throws IOException {
        mCrossover_X_Fragment.WriteXml(serializer);
    }

    public void DelayFragmentParseXML(XmlPullParser parser) {
        mDelayAdjust_X_Fragment.ParseXmlData(parser);
    }

    public void DelayFragmentWriteXML(XmlSerializer serializer) throws IOException {
        mDelayAdjust_X_Fragment.WriteXml(serializer);
    }

    public void InputFragmentParseXML(XmlPullParser parser) {
        mOutputs_X_Fragment.ParseXmlData(parser);
    }

    public void InputFragmentWriteXML(XmlSerializer serializer) throws IOException {
        mOutputs_X_Fragment.WriteXml(serializer);
    }

    public void EqualizerFragmentParseXML(XmlPullParser parser) {
        // When eqType is not parametric, GetEqualizerScreen returns one of the two
        // FragmentEqualizer_X screens, so the cast in the else branch holds.
        if (eqType == EQ_TYPE.EQ_PARAMETRIC) mParametric_EQ_Fragment.ParseXmlData(parser);
        else ((FragmentEqualizer_X) GetEqualizerScreen()).ParseXmlData(parser);
    }

    public void EqualizerFragmentWriteXML(XmlSerializer serializer) throws IOException {
        if (eqType == EQ_TYPE.EQ_PARAMETRIC) mParametric_EQ_Fragment.WriteXml(serializer);
        else ((FragmentEqualizer_X) GetEqualizerScreen()).WriteXml(serializer);
    }

    //----------------------------------------------------------------------------------------------
    // State
    //----------------------------------------------------------------------------------------------

    static APP_TYPE GetAppType() { return appType; }
    /**
     * An instance setter that writes the static field, so the change is seen through GetAppType
     * everywhere.
     */
    public void SetAppType(APP_TYPE app_type) { appType = app_type; }
    static boolean FilterIs32Bit() { return filterIs32Bit; }
    static int getBoardNumber() { return boardNumber; }

    static String getBoardAudioInterfaceString() {
        // Bounds-checked, so an unknown or negative interface byte gives "?" instead of an
        // exception.
        return (boardAudioInterface >= 0 && boardAudioInterface < AUDIO_INTERFACES.length) ?
                AUDIO_INTERFACES[boardAudioInterface] : "?";
    }

    public AX_DSP_TYPE GetAxDspType() { return axDspType; }
    public void SetAxDspType(AX_DSP_TYPE type) { axDspType = type; }
    public CONNECTION_TYPE GetConnectionType() { return connectionType; }
    public void SetConnectionType(CONNECTION_TYPE type) { connectionType = type; }
    public String GetDeviceName() { return deviceName; }
    public void SetDeviceName(String name) { deviceName = name; }
    public boolean Connected() { return connected; }
    public void SetConnected(boolean is_connected) { connected = is_connected; }
    public boolean GetDirtyFlag() { return dirtyFlag; }
    public void SetDirtyFlag(boolean flag) { dirtyFlag = flag; }
    public boolean GetNotAppliedFlag() { return notAppliedFlag; }
    public void SetNotAppliedFlag(boolean flag) { notAppliedFlag = flag; }
    public boolean GetIsReading() { return isReading; }
    public void SetIsReading(boolean reading) { isReading = reading; }
    public boolean GetCommandWasUnknown() { return commandWasUnknown; }
    public boolean GetSupportsParametric() { return supportsParametric; }
    public void SetSupportsParametric(boolean supported) { supportsParametric = supported; }
    public EQ_TYPE GetEqType() { return eqType; }

    // The EQ filters follow the EQ type, so a parametric Q is not replaced by the graphic one
    public void SetEqType(EQ_TYPE type) {
        eqType = type;
        // Graphic EQ maps to DSP_FILTER_GRAPHIC, and every other EQ type maps to
        // DSP_FILTER_PARAMETRIC_BANDPASS.
        DspEqFilter.SetFilterType((type == EQ_TYPE.EQ_GRAPHIC) ? DspEqFilter.DSP_FILTER_TYPE.DSP_FILTER_GRAPHIC :
                DspEqFilter.DSP_FILTER_TYPE.DSP_FILTER_PARAMETRIC_BANDPASS);
    }

    /**
     * Turn tick volume counts as supported only when both the flag and a set vehicle allow it.
     */
    public boolean GetTurnTickVolumeSupported() { return turnTickVolumeSupported && vehicleSupportsTurnTicks; }
    public void SetTurnTickVolumeSupported(boolean supported) { turnTickVolumeSupported = supported; }
    // A vehicle id of 0 or 1 means no vehicle is set
    public void SetVehicleSupportsTurnTicks(int vehicle_id) { vehicleSupportsTurnTicks = vehicle_id > 1; }
    /**
     * Saving needs a live connection with no read running.
     */
    public boolean FileSaveIsEnabled() { return connected && !isReading; }
    public int GetNumberSupportedChannels() { return NUMBER_CHANNELS; }
    /**
     * Matches the band counts the two graphic EQ screens were created with in onCreate.
     */
    public int GetNumberEqBands() { return (axDspType == AX_DSP_TYPE.AX_DSP_440) ? 10 : 31; }

    public boolean AnyChannelAssigned() {
        // Returns on the first channel in use; false only after all ten channels have been
        // checked.
        for (int channel = 0; channel < NUMBER_CHANNELS; channel++)
            if (mOutputs_X_Fragment.IsUsed(channel)) return true;
        return false;
    }

    public InputStream GetVehicleTypeStream() { return vehicleTypeFile.GetInputStream(); }
    public String GetVehicleManufacturerString() { return mConfigurationFragment.GetVehicleManufacturerString(); }
    public String GetVehicleModelString() { return mConfigurationFragment.GetVehicleModelString(); }
    public int GetVehicleID() { return mConfigurationFragment.GetVehicleID(); }
    public int GetModelID() { return mConfigurationFragment.GetModelID(); }
    public boolean GetVehicleHasOE_Amp() { return mConfigurationFragment.GetVehicleHasOE_Amp(); }
}
