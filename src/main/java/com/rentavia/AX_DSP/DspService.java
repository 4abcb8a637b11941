/*
 * Keeps one GATT connection to the DSP and turns its asynchronous Bluetooth callbacks into
 * blocking calls for worker threads. connect starts the connection and waits on a lock condition
 * until service discovery has found the DSP service and the notification descriptor write
 * succeeds. Every send goes through Write, which spaces writes apart and stamps sendTime. Every
 * notification or characteristic read goes through Received, which stamps receiveTime, sets the
 * ack or data flag and wakes WaitFor. The lock and its condition guard those flags and times, and
 * SetConnected wakes both connect and WaitFor whenever the connection state changes.
 */
package com.rentavia.AX_DSP;

import android.app.Service;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Bound service holding the one GATT connection to an AX-DSP. Commands are written as
 * [command, length, data...] to the DSP command characteristic; the DSP answers with 20-byte
 * notifications on the DSP data characteristic (byte 0 a DSP_DATA ordinal), which are broadcast
 * locally as ACTION_DSP_DATA_AVAILABLE with the extra BLE_BYTES.
 */
public class DspService extends Service {

    // Generic Access and Device Information characteristics
    static final UUID DSP386_NAME_UUID = Uuid16(0x2A00);
    static final UUID DSP386_SERIAL_NUMBER_UUID = Uuid16(0x2A25);
    static final UUID BLUE_NRG_FIRMWARE_VERSION_UUID = Uuid16(0x2A26);
    static final UUID BLUE_NRG_HARDWARE_VERSION_UUID = Uuid16(0x2A27);
    static final UUID DSP386_SOFTWARE_VERSION_UUID = Uuid16(0x2A28);
    static final UUID DSP386_MANUF_NAME_UUID = Uuid16(0x2A29);

    /**
     * The DSP's own service, with the characteristic that commands are written to and the one
     * whose notifications carry its answers.
     */
    static final UUID DSP_SERVICE_UUID = UUID.fromString("5a3d0001-8d7b-4c2e-a5a0-3f1c6e2d4b10");
    static final UUID DSP_COMMAND_UUID = UUID.fromString("5a3d0002-8d7b-4c2e-a5a0-3f1c6e2d4b10");
    static final UUID DSP_DATA_UUID = UUID.fromString("5a3d0003-8d7b-4c2e-a5a0-3f1c6e2d4b10");
    /**
     * Client characteristic configuration descriptor; writing ENABLE_NOTIFICATION_VALUE to it is
     * what turns the data notifications on.
     */
    static final UUID CLIENT_CONFIG_UUID = Uuid16(0x2902);

    /**
     * Upper bound on how long connect blocks waiting for the notification descriptor write to
     * finish.
     */
    private static final long MAX_CONNECT_TIME = 10000;   // ms

    /**
     * Returned by onBind so components in the same process can call the service directly.
     */
    class LocalBinder extends Binder {
        DspService getService() {
            return DspService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    private final CommWatchdog watchdog = new CommWatchdog(20, 3000);
    // Waits are timed with the condition, which keeps real time
    private final ReentrantLock lock = new ReentrantLock();
    /**
     * Signalled on every received answer and every connection change; connect and WaitFor wait on
     * it.
     */
    private final Condition changed = lock.newCondition();
    /**
     * Strings read by GetGenericAccessCharacteristic, keyed by characteristic UUID; written from
     * the Bluetooth callback thread, read by callers and emptied on disconnect.
     */
    private final Map<UUID, String> deviceInformation = new ConcurrentHashMap<>();

    private volatile BluetoothGatt gatt;
    private volatile BluetoothGattCharacteristic commandCharacteristic;
    private volatile boolean connected;
    /**
     * Set by Received and cleared before a send or request; both flags are only touched under
     * lock.
     */
    private boolean ackReceived;
    private boolean dataReceived;
    /**
     * Uptime in ms of the last write or characteristic read request; Write spaces sends from it
     * and WaitFor measures the reply time from it.
     */
    private long sendTime;

    /**
     * Expands a 16-bit assigned number into the Bluetooth base UUID, e.g. 0x2A00 gives
     * 00002a00-0000-1000-8000-00805f9b34fb.
     */
    static UUID Uuid16(int id) {
        return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", id));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        disconnect();
        super.onDestroy();
    }

    /**
     * Connects and waits until the DSP notifications are on. Blocks: call it off the UI thread.
     */
    public boolean connect(String address) {
        // Any earlier connection is closed first, so the state below belongs only to this address.
        disconnect();
        BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        BluetoothGatt new_gatt = manager.getAdapter().getRemoteDevice(address).connectGatt(this, false, gattCallback);
        // The connected callback may already have stored the same object; gatt is only set here
        // when it has not, and a non-null gatt keeps the wait below going.
        if (gatt == null) gatt = new_gatt;
        lock.lock();
        try {
            // The wait ends when the descriptor write succeeds, when a drop clears gatt, or when
            // the 10 s run out; awaitNanos returns the time left, so a spurious wakeup does not
            // restart the count.
            long nanos = TimeUnit.MILLISECONDS.toNanos(MAX_CONNECT_TIME);
            while (!connected && gatt != null && nanos > 0) nanos = changed.awaitNanos(nanos);
        } catch (InterruptedException e) {
            Log.e("DspService", "connect interrupted");
        } finally {
            lock.unlock();
        }
        // A timeout leaves a half-open GATT object, which is closed here before returning false.
        if (!connected) disconnect();
        return connected;
    }

    // A disconnection asked for here is not reported as ACTION_GATT_DISCONNECTED
    public void disconnect() {
        // gatt is cleared before the old object is disconnected, so the disconnected callback sees
        // a different object and does not treat it as a drop.
        BluetoothGatt old_gatt = gatt;
        gatt = null;
        commandCharacteristic = null;
        deviceInformation.clear();
        // Wakes anything blocked in connect or WaitFor, which then return false or -1.
        SetConnected(false);
        if (old_gatt != null) {
            old_gatt.disconnect();
            old_gatt.close();
        }
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * true clears ackReceived so the next WaitForAck waits for a fresh acknowledge; false marks it
     * as already received.
     */
    public void SetWaitingForAck(boolean waiting) {
        lock.lock();
        ackReceived = !waiting;
        lock.unlock();
    }

    /**
     * Does not wait; the caller follows with WaitForAck or WaitFor.
     */
    public void SendDspCommand(DspCommand command) {
        SetWaitingForAck(true);
        Write(command);
    }

    // Sends and waits up to max_ack_time ms for the acknowledge
    public int SendDspCommand(DspCommand command, int max_ack_time) {
        SendDspCommand(command);
        return WaitFor(true, max_ack_time);
    }

    // Asks for data; WaitForData waits for the answer
    public void GetDspData(DspCommand command) {
        lock.lock();
        dataReceived = false;
        lock.unlock();
        Write(command);
    }

    /**
     * Sends without waiting for the acknowledge.
     */
    public void SendDspCrossover(DspCrossover crossover) {
        DspCommand command = new DspCommand(DSP_COMMANDS.DSP_COMMAND_SET_CROSSOVER_DATA);
        byte[] data = crossover.GetData();
        command.SetData(data, data.length);
        SendDspCommand(command);
    }

    // Each EQ filter of a channel: its channel data (with the channels that copy it), then its
    // coefficients. Stops at the first timeout.
    public int SendDspEqFilters(DspEqFilter[] filters, int slave_mask) {
        // Stays 0 for an empty array; otherwise it holds the last acknowledge time, or -1 once one
        // times out, which also ends the loop.
        int send_time = 0;
        for (int index = 0; index < filters.length && send_time >= 0; index++) {
            byte[] channel_data = filters[index].GetChannelData(slave_mask);
            byte[] filter_data = filters[index].GetFilterData();
            // The command data is the channel data followed directly by the filter data.
            byte[] data = Arrays.copyOf(channel_data, channel_data.length + filter_data.length);
            System.arraycopy(filter_data, 0, data, channel_data.length, filter_data.length);
            DspCommand command = new DspCommand(DSP_COMMANDS.DSP_COMMAND_SET_EQ_FILTER);
            command.SetData(data, data.length);
            SendDspCommand(command);
            send_time = WaitForAck();
        }
        return send_time;
    }

    // Reads one Generic Access or Device Information string; WaitForData waits for it
    public void GetGenericAccessCharacteristic(UUID uuid) {
        BluetoothGatt current = gatt;
        lock.lock();
        dataReceived = false;
        // The read counts as a send, so WaitForData measures from here and Write's spacing also
        // covers it.
        sendTime = SystemClock.uptimeMillis();
        lock.unlock();
        if (current == null) return;
        // Searches every discovered service and reads only the first match; with no match nothing
        // is read and WaitForData times out.
        for (BluetoothGattService service : current.getServices()) {
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid);
            if (characteristic != null) {
                current.readCharacteristic(characteristic);
                return;
            }
        }
    }

    public String GetAxdspSoftwareVersion() {
        return GetDeviceInformation(DSP386_SOFTWARE_VERSION_UUID);
    }

    public String GetBleHardwareVersion() {
        return GetDeviceInformation(BLUE_NRG_HARDWARE_VERSION_UUID);
    }

    public String GetBleFirmwareVersion() {
        return GetDeviceInformation(BLUE_NRG_FIRMWARE_VERSION_UUID);
    }

    private String GetDeviceInformation(UUID uuid) {
        String value = deviceInformation.get(uuid);
        // Gives ? when the string was never read or the connection has been reset since.
        return (value == null) ? "?" : value;
    }

    // Milliseconds from the send to the acknowledge, or -1 on a timeout
    public int WaitForAck() {
        return WaitFor(true, watchdog.maxReceiveTime);
    }

    // Milliseconds from the request to the answer, or -1 on a timeout
    public int WaitForData() {
        return WaitFor(false, watchdog.maxReceiveTime);
    }

    private int WaitFor(boolean ack, long max_time) {
        lock.lock();
        try {
            long nanos = TimeUnit.MILLISECONDS.toNanos(max_time);
            // The flag is checked before any wait, so an answer that arrived before WaitFor was
            // called is not missed.
            while (!(ack ? ackReceived : dataReceived)) {
                // A lost connection ends the wait at once and does not broadcast a timeout.
                if (!connected) return -1;
                if (nanos <= 0) {
                    Broadcast(new Intent("ACTION_DATA_TIME_OUT"));
                    return -1;
                }
                nanos = changed.awaitNanos(nanos);
            }
            // Reply time is receiveTime minus sendTime, e.g. sent at 1000 ms and answered at 1042
            // ms gives 42; the clamp to 0 keeps a receive stamped before the latest send from
            // looking like the -1 timeout.
            return (int) Math.max(0, watchdog.receiveTime - sendTime);
        } catch (InterruptedException e) {
            return -1;
        } finally {
            lock.unlock();
        }
    }

    /**
     * synchronized so writes from different threads go out one at a time with the spacing below.
     */
    private synchronized void Write(DspCommand command) {
        BluetoothGatt current = gatt;
        BluetoothGattCharacteristic characteristic = commandCharacteristic;
        if (current == null || characteristic == null) return;
        try {
            // Sleeps for what is left of the minimum gap since the last send: with
            // timeBetweenSends at 30 and 10 ms already passed, it sleeps 20 ms.
            long wait = watchdog.timeBetweenSends - (SystemClock.uptimeMillis() - sendTime);
            if (wait > 0) Thread.sleep(wait);
        } catch (InterruptedException e) {
            // An interrupted sleep drops the command without writing it.
            return;
        }
        lock.lock();
        // Stamped before the write so the receiveTime of a fast answer cannot come before it.
        sendTime = SystemClock.uptimeMillis();
        watchdog.OkToSendMsg = false;
        lock.unlock();
        characteristic.setValue(command.GetBytes());
        // false means the write was not started; it is reported by broadcast and the caller's wait
        // then times out.
        if (!current.writeCharacteristic(characteristic)) {
            Broadcast(new Intent("ACTION_COMM_ERROR"));
        }
    }

    private void Received(boolean ack, boolean data) {
        lock.lock();
        watchdog.receiveTime = SystemClock.uptimeMillis();
        watchdog.OkToSendMsg = true;
        // OR keeps a flag already set by an earlier notification until the next send or request
        // clears it.
        ackReceived |= ack;
        dataReceived |= data;
        changed.signalAll();
        lock.unlock();
    }

    private void SetConnected(boolean is_connected) {
        lock.lock();
        connected = is_connected;
        watchdog.OkToSendMsg = is_connected;
        changed.signalAll();
        lock.unlock();
    }

    private void Broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt changed_gatt, int status, int new_state) {
            if (new_state == BluetoothProfile.STATE_CONNECTED) {
                gatt = changed_gatt;
                // connected stays false here; only the descriptor write after discovery sets it.
                changed_gatt.discoverServices();
            } else if (new_state == BluetoothProfile.STATE_DISCONNECTED) {
                // Only a drop of the current connection is handled; a disconnect asked for has
                // already cleared gatt.
                boolean dropped = (changed_gatt == gatt);
                SetConnected(false);
                if (dropped) {
                    disconnect();
                    Broadcast(new Intent("ACTION_GATT_DISCONNECTED"));
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt discovered_gatt, int status) {
            BluetoothGattService service = discovered_gatt.getService(DSP_SERVICE_UUID);
            if (service == null) {
                Broadcast(new Intent("ACTION_DEVICE_NOT_AX_DSP"));
                return;
            }
            commandCharacteristic = service.getCharacteristic(DSP_COMMAND_UUID);
            BluetoothGattCharacteristic data = service.getCharacteristic(DSP_DATA_UUID);
            // Enabling notifications locally is not enough; the descriptor write below asks the
            // DSP to send them, and its result decides connected.
            discovered_gatt.setCharacteristicNotification(data, true);
            BluetoothGattDescriptor config = data.getDescriptor(CLIENT_CONFIG_UUID);
            config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            discovered_gatt.writeDescriptor(config);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt written_gatt, BluetoothGattDescriptor descriptor, int status) {
            // This is the step that releases connect: success sets connected, while failure leaves
            // it false and connect waits out its time.
            SetConnected(status == BluetoothGatt.GATT_SUCCESS);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt read_gatt, BluetoothGattCharacteristic characteristic, int status) {
            String value = characteristic.getStringValue(0);
            // A missing string is stored as empty text, so it reads back as an empty string rather
            // than ?.
            deviceInformation.put(characteristic.getUuid(), (value == null) ? "" : value);
            // A read answers WaitForData only.
            Received(false, true);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt changed_gatt, BluetoothGattCharacteristic characteristic) {
            byte[] bytes = characteristic.getValue();
            if (bytes == null || bytes.length == 0) return;
            // Only byte 0 is checked; every notification, whatever its type, is also broadcast
            // with its raw bytes.
            boolean ack = (bytes[0] == DSP_DATA.DATA_ACK.ordinal());
            boolean unknown = (bytes[0] == DSP_DATA.DATA_UNKNOWN_COMMAND.ordinal());
            // "Unknown command" answers both kinds of wait
            Received(ack || unknown, !ack);
            Intent intent = new Intent("ACTION_DSP_DATA_AVAILABLE");
            intent.putExtra("BLE_BYTES", bytes);
            Broadcast(intent);
        }
    };
}
