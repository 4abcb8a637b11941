/*
 * Bound Android service that runs Bluetooth LE scans on request and reports what it finds to
 * registered clients through Messenger messages. A client sends MSG_REGISTER with its replyTo
 * messenger, then MSG_START_SCAN or MSG_STOP_SCAN, and IncomingHandler carries these out. The
 * scanner, callback, name filters, client list, found-device map and state are all static, so
 * every instance shares them. Each device whose name matches a filter is reported once per scan as
 * MSG_DEVICE_FOUND, and each state change is sent as MSG_STATE_CHANGED. onBind must run before a
 * scan can start, because that is where the adapter is fetched; a scan ends on its own after
 * SCAN_PERIOD.
 */
package com.rentavia.AX_DSP;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class BleScannerService extends Service {

        private static final String TAG = "BleScannerService";

        /* Messages */
        static final int MSG_REGISTER = 1;
        static final int MSG_START_SCAN = 2;
        static final int MSG_STOP_SCAN = 3;
        static final int MSG_STATE_CHANGED = 4;
        static final int MSG_DEVICE_FOUND = 5;

        /**
         * Static and replaced by each new instance, so onBind hands out the messenger of whichever
         * instance was constructed last; it wraps mHandler.
         */
        private static Messenger mMessenger;

        /* States */
        public enum State
        {
            /**
             * Clients receive the ordinal, so reordering these constants changes the numbers they
             * see. This class itself only ever sets UNKNOWN, SCANNING, DONE_SCANNING and
             * BLUETOOTH_OFF.
             */
            UNKNOWN, IDLE, SCANNING, DONE_SCANNING, BLUETOOTH_OFF, CONNECTED, DISCONNECTING
        }

        /* Bluetooth API */
        private static BluetoothManager bluetoothMgr;

        private static BluetoothAdapter bluetoothAdapter;
        private static BluetoothLeScanner bluetoothLeScanner;
        private static BtleScanCallback mScanCallback;
        private static Runnable mScanPeriodEnd;
        /**
         * Substring a device name must contain; name_filter_1 is a second substring tried when the
         * first fails, or null when only one is used.
         */
        private static String name_filter;
        private static String name_filter_1;

        /* Collections */
        private static List<Messenger> mClients = new LinkedList<>();
        /**
         * Maps address to name for the current scan. It is cleared by every startScan.
         */
        private static Map<String,String> mDevices = new HashMap<>();

        /* Constants */
        private static final long SCAN_PERIOD = 60000; // 60 seconds


        public static final String SCAN_DEVICE_NAME = "-DSP-";
        public static final String AX_DEVICE_TYPE = "AX-DSP-";
        public static final String AX_M_DEVICE_TYPE = "AX-DSP-M";
        public static final String BC_DEVICE_TYPE = "BC-DSP-";
        public static final String AX_E_DEVICE_TYPE = "AX-DSP-E";
        public static final String AX_5_DEVICE_TYPE = "AX-DSP-5";
        public static final String ST_DEVICE_TYPE = "ST-DSP-";
        public static final String AX_DSP_L_DEVICE_NAME = "AX-DSP-L";
        public static final String BC_DSP_L_DEVICE_NAME = "BC-DSP-L";

        private static long test_count = 0;

        /**
         * Sets a default filter before any client registers, and sets mState to UNKNOWN so that
         * the first setState call always differs and sends a message.
         */
        static
        {
            name_filter = SCAN_DEVICE_NAME;
            mState = State.UNKNOWN;
        }

        public BleScannerService() {
            mHandler = new IncomingHandler( this );
            mMessenger = new Messenger( mHandler );
        }

        /***
         * When binding to the service, we return an interface to our messenger
         * for sending messages to the service.
         */
        @Override
        public IBinder onBind(Intent arg0) {
            // A scan requested before any bind finds bluetoothAdapter null and reports
            // BLUETOOTH_OFF instead.
            bluetoothMgr = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            bluetoothAdapter = bluetoothMgr.getAdapter();

            return BleScannerService.mMessenger.getBinder();
        }

        /* Actions */

        private static void startScan() {
            try {
                // Cleared before the Bluetooth check, so devices from the previous scan are
                // reported again on the next successful scan.
                mDevices.clear();

                if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled())
                {
                    setState(State.BLUETOOTH_OFF);
                    return;
                }

                bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
                // Keep the running scan's callback so that scan can be stopped
                BtleScanCallback previousCallback = mScanCallback;
                mScanCallback = new BtleScanCallback();

                // On a restart, the old scan is stopped with its own callback and the calling
                // thread then sleeps two seconds. The following setState(SCANNING) sends nothing
                // in this case, because the state has not changed.
                if (mState == State.SCANNING) {
                    bluetoothLeScanner.stopScan(previousCallback);
                    Thread.sleep(2000);
                }

                setState(State.SCANNING);

                // Stops scanning after a pre-defined scan period. The stop of an earlier scan is
                // dropped, so it cannot end this one before its period.
                mHandler.removeCallbacks(mScanPeriodEnd);
                mHandler.postDelayed(mScanPeriodEnd = new Runnable() {
                                         @Override
                                         public void run() {
                                             // If the scan was stopped by hand first, the state is
                                             // DONE_SCANNING and the timer does nothing.
                                             if (mState == State.SCANNING) {
                                                 Log.i(">>>>>>>>", "Done Scanning");
                                                 stopScan();
                                             }
                                         }
                                     },
                        SCAN_PERIOD
                );
                test_count = 0;
                // No filters or settings are passed, so every advertisement reaches the callback,
                // and name matching is done there.
                bluetoothLeScanner.startScan(mScanCallback);


            }
            catch(Exception e) {
                // Clients are told the scan is over, so they can start it again
                Log.d("startScan", "Scan not started", e);
                setState(State.DONE_SCANNING);
            }
        }

        private static void stopScan() {
            Log.i("stopScan", ">>>>>>>>");
            // Null if no scan was ever started. DONE_SCANNING is still set, so clients get a state
            // message if the state was anything else.
            if(bluetoothLeScanner != null) {
                bluetoothLeScanner.stopScan(mScanCallback);
                bluetoothLeScanner.flushPendingScanResults(mScanCallback);
            }
            setState(State.DONE_SCANNING);
        }

        /* Scan Callback */
        private static class BtleScanCallback extends ScanCallback {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
            // Only results of type CALLBACK_TYPE_ALL_MATCHES are handled; any other callback type
            // is ignored.
            if(callbackType == ScanSettings.CALLBACK_TYPE_ALL_MATCHES) {
                String address = result.getDevice().getAddress();
                String name= result.getDevice().getName();
                String rssi = Integer.toString(result.getRssi());

                // Advertisements without a name are dropped, since the filters need a name to
                // test.
                if(name != null)
                {
                    boolean matched;

                    String msg_buffer = address + "; RSSI: " + rssi;
                    msg_buffer = msg_buffer + "; Name: " + name + "; ";
                    Log.i("Device: ", msg_buffer);

                    //Check if Device Name matches
                    matched = name.contains(name_filter);
                    // For example, with the ST filters "ST-DSP-" and "BC-DSP-", the name
                    // "BC-DSP-L" fails the first contains check and matches the second.
                    if (!matched && (name_filter_1 != null)) {
                        matched = name.contains(name_filter_1);
                    }

                    // Duplicates are detected by name, not address. A second device advertising a
                    // name already seen in this scan is therefore not reported.
                    if(matched && !mDevices.containsValue(name)) {
                        Log.i("Found Device: ", msg_buffer);

                        mDevices.put(address, name);

                        Message msg = Message.obtain(null, MSG_DEVICE_FOUND);

                        if(msg != null) {
                            Bundle msgBundle = new Bundle();
                            // Clients must read these bundle keys. RSSI is sent as a decimal
                            // string.
                            msgBundle.putString("KEY_DEVICE_ADDRESS", address);
                            msgBundle.putString("KEY_DEVICE_NAME", name);
                            msgBundle.putString("KEY_DEVICE_RSSI", rssi);
                            msg.setData(msgBundle);

                            sendMessage(msg);
                        }
                    }
                }
            }


        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            // Batched results are only logged. Clients hear only of devices reported through
            // onScanResult.
            for (ScanResult sr : results) {
                Log.i("ScanResult - Results", sr.toString());
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            // The state stays SCANNING after a failure until the SCAN_PERIOD timer or
            // MSG_STOP_SCAN sets DONE_SCANNING.
            Log.e("Scan Failed", "Error Code: " + errorCode);
        }
    }

    private static IncomingHandler mHandler;
    private static class IncomingHandler extends Handler {

        /**
         * Held weakly so the handler does not keep a destroyed service alive. Once the service is
         * collected, messages are dropped.
         */
        private WeakReference<BleScannerService> scanner_service;

        public IncomingHandler( BleScannerService service)
        {
            // Binds to the Looper of the thread that constructs the service, so client commands
            // and the scan-period timer run on that thread.
            super();

            scanner_service = new WeakReference<BleScannerService>( service );
        }

        @Override
        public void handleMessage(Message msg) {

            BleScannerService service = scanner_service.get();

            if (service == null) return;

            switch (msg.what) {
                case MSG_REGISTER:
                    // The list is not checked for duplicates, so a messenger registered twice
                    // receives every message twice.
                    mClients.add(msg.replyTo);
                    // Filters are set again on every registration, and they apply to all clients
                    // alike.
                    if(MainActivity.GetAppType() == APP_TYPE.APP_TYPE_ST) {
                        //Scan for both ST and BC devices
                        name_filter = ST_DEVICE_TYPE;
                        name_filter_1 = BC_DEVICE_TYPE;
                    }
                    else {
                        name_filter = SCAN_DEVICE_NAME;
                        name_filter_1 = null;
                    }

                    Log.i("BleScannerService", "BLE Registered to scan for " + name_filter);
                    break;
                case MSG_START_SCAN:
                    startScan();
                    Log.i("BleScannerService", "BLE Start Scan");
                    break;
                case MSG_STOP_SCAN:
                    stopScan();
                    Log.i("BleScannerService", "BLE Stop Scan");
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    /* Private Methods */

    private static Message getStateMessage() {
        // arg1 carries mState's ordinal, with UNKNOWN being 0.
        Message msg = Message.obtain(null, MSG_STATE_CHANGED);

        if(msg != null)
            msg.arg1 = mState.ordinal();

        return msg;
    }
        private static void sendMessage(Message msg) {
            // Iterating from the end means that removing a failed client does not shift the
            // clients still to be visited.
            for (int i = mClients.size()-1; i >= 0; i--) {
                Messenger client = mClients.get(i);
                // Each client gets its own copy, as a message can be sent only once
                if (!sendMessage(client, Message.obtain(msg))) {
                    mClients.remove(client);
                }
            }
        }

        /**
         * Returns false on any exception, which makes the caller drop that client. A
         * RemoteException means the client's side is gone.
         */
        private static boolean sendMessage(Messenger messenger, Message msg) {
            boolean result = true;

            try {
                messenger.send(msg);
            } catch (RemoteException e) {
                Log.w(TAG, "Lost connection to client", e);
                result = false;
            } catch(Exception e) {
                Log.w(TAG, "Exception", e);
                result = false;
            }


            return result;
        }

        private static void setState(State state) {
            // Only a real change is sent, so calling this again with the current state sends
            // nothing.
            if(mState != state) {
                mState = state;
                Message msg = getStateMessage();
                if(msg != null)
                    sendMessage(msg);
            }
        }

        /**
         * Shared by the handler's actions, the scan timer and the scan callback's state reports.
         */
        private static State mState;



}
