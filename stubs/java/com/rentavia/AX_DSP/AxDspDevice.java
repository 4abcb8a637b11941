/*
 * Plays an AX-DSP through Robolectric's Bluetooth shadows. PutInRange adds a scan result and a
 * connection interceptor. When the app connects, Connect builds the DSP, Generic Access and Device
 * Information services and puts Tap in place of the app's callback. Tap forwards each callback and
 * passes every write to the command characteristic to Answer. Answer records the command in
 * received, then stays silent, reports it unknown, or updates the public fields and replies
 * through Notify in a 20-byte packet whose first byte is the DSP_DATA ordinal. Tests set and check
 * those fields directly. LOCK answers from its own thread after lockMillis.
 */
package com.rentavia.AX_DSP;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.SystemClock;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * STAND-IN for the AX-DSP device, not the real processor: a BLE peripheral played through
 * Robolectric's Bluetooth shadows. It advertises its name, accepts a connection, offers the DSP
 * service (commands written, answers notified) and the Device Information and Generic Access
 * characteristics, keeps its settings and password in its own state and answers each command
 * from that state; a command it does not know, or is told not to know, gets "unknown command".
 */
public class AxDspDevice {

    public static final int CHANNELS = 10;

    public final String name;
    public final String address;

    public String password = "0000";
    public String manufacturer = "Rentavia";
    public String softwareVersion = "3.2.1";
    public String firmwareVersion = "1.7";
    public String hardwareVersion = "B";
    public String serialNumber = "000123";
    public int boardNumber = 7;
    public boolean filter32Bit = false;
    public int audioInterface = 1;
    public final Set<DSP_COMMANDS> unknownCommands = EnumSet.noneOf(DSP_COMMANDS.class);
    public final Set<DSP_COMMANDS> unansweredCommands = EnumSet.noneOf(DSP_COMMANDS.class);

    // Settings, as the DSP keeps them
    public int dirtyFlag;
    public int vehicleId;
    public int modelId;
    public int chimeVolume;
    public int tickVolume;
    public int clippingLevel;
    public int ampTurnOn;
    public int eqType;          // 0 graphic, 1 parametric
    public int supportsParametric = 1;
    public final int[][] crossover = new int[CHANNELS][];          // type, low, high, number of filters
    public final int[] location = new int[CHANNELS];
    public final int[] group = new int[CHANNELS];
    public final int[] delay = new int[CHANNELS];
    public final int[] gain = new int[CHANNELS];                    // dB + 10
    public final int[][] boost = new int[CHANNELS][31];             // dB * 10
    public final int[][][] parametric = new int[CHANNELS][5][];     // frequency, Q * 100, boost * 10, enabled
    public int canPause;
    public int phones;
    public int chimesPlayed;
    public int lockMillis = 1000;
    public volatile boolean answering = true;
    public final List<DSP_COMMANDS> received = new CopyOnWriteArrayList<>();

    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic dataCharacteristic;

    public AxDspDevice(String name, String address) {
        this.name = name;
        this.address = address;
        FactoryReset();
    }

    // The password stays; every setting returns to its factory value
    public void FactoryReset() {
        dirtyFlag = 0;
        vehicleId = 0;
        modelId = 0;
        chimeVolume = 5;
        tickVolume = 5;
        clippingLevel = 0;
        ampTurnOn = 0;
        eqType = 0;
        phones = 2;
        int[] factory_location = {1, 2, 3, 4, 6, 0, 0, 0, 0, 0};
        for (int channel = 0; channel < CHANNELS; channel++) {
            location[channel] = factory_location[channel];
            group[channel] = 0;
            delay[channel] = 0;
            gain[channel] = 10;
            crossover[channel] = (channel == 4) ? new int[]{CROSSOVER_TYPES.CROSSOVER_LOW_PASS.value, 80, 2000, 2}
                    : new int[]{CROSSOVER_TYPES.CROSSOVER_HIGH_PASS.value, 100, 80, 2};
            Arrays.fill(boost[channel], 0);
            int[] frequencies = {100, 200, 1000, 2000, 6000};
            for (int filter = 0; filter < 5; filter++) parametric[channel][filter] = new int[]{frequencies[filter], 214, 0, 1};
        }
    }

    /** Shows this device to a BLE scan of the phone (Bluetooth itself is the phone's to turn on). */
    public void PutInRange() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::Connect);
        byte[] advertisement = {2, 1, 6};
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device,
                ScanRecord.parseFromBytes(advertisement), -60, SystemClock.elapsedRealtimeNanos()));
    }

    /** The device goes out of range while connected. */
    public void Drop() {
        shadowOf(gatt).notifyDisconnection(address);
    }

    private void Connect(BluetoothGatt new_gatt) {
        gatt = new_gatt;
        ShadowBluetoothGatt shadow = shadowOf(new_gatt);
        app = shadow.getGattCallback();

        BluetoothGattService dsp = new BluetoothGattService(DspService.DSP_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        dsp.addCharacteristic(new BluetoothGattCharacteristic(DspService.DSP_COMMAND_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        dataCharacteristic = new BluetoothGattCharacteristic(DspService.DSP_DATA_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        dataCharacteristic.addDescriptor(new BluetoothGattDescriptor(DspService.CLIENT_CONFIG_UUID,
                BluetoothGattDescriptor.PERMISSION_WRITE));
        dsp.addCharacteristic(dataCharacteristic);
        shadow.addDiscoverableService(dsp);
        shadow.allowCharacteristicNotification(dataCharacteristic);

        shadow.addDiscoverableService(ReadOnlyService(DspService.Uuid16(0x1800), DspService.DSP386_NAME_UUID, name));
        BluetoothGattService information = ReadOnlyService(DspService.Uuid16(0x180A), DspService.DSP386_MANUF_NAME_UUID, manufacturer);
        information.addCharacteristic(ReadOnly(DspService.DSP386_SOFTWARE_VERSION_UUID, softwareVersion));
        information.addCharacteristic(ReadOnly(DspService.BLUE_NRG_FIRMWARE_VERSION_UUID, firmwareVersion));
        information.addCharacteristic(ReadOnly(DspService.BLUE_NRG_HARDWARE_VERSION_UUID, hardwareVersion));
        information.addCharacteristic(ReadOnly(DspService.DSP386_SERIAL_NUMBER_UUID, serialNumber));
        shadow.addDiscoverableService(information);

        shadow.setGattCallback(new Tap());
        shadow.notifyConnection(address);
    }

    private static BluetoothGattService ReadOnlyService(UUID service_uuid, UUID uuid, String value) {
        BluetoothGattService service = new BluetoothGattService(service_uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(ReadOnly(uuid, value));
        return service;
    }

    private static BluetoothGattCharacteristic ReadOnly(UUID uuid, String value) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        characteristic.setValue(value);
        return characteristic;
    }

    // Passes every callback on to the app, and answers each command written
    private class Tap extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int state) { app.onConnectionStateChange(g, status, state); }
        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) { app.onServicesDiscovered(g, status); }
        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) { app.onDescriptorWrite(g, d, status); }
        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) { app.onCharacteristicRead(g, c, status); }
        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) { app.onCharacteristicRead(g, c, value, status); }
        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            app.onCharacteristicWrite(g, c, status);
            if (c.getUuid().equals(DspService.DSP_COMMAND_UUID)) Answer(c.getValue());
        }
    }

    private static int U16(byte[] data, int index) {
        return (data[index] & 0xFF) | ((data[index + 1] & 0xFF) << 8);
    }

    private void Notify(DSP_DATA type, int... values) {
        byte[] packet = new byte[20];
        packet[0] = (byte) type.ordinal();
        for (int i = 0; i < values.length; i++) packet[1 + i] = (byte) values[i];
        dataCharacteristic.setValue(packet);
        app.onCharacteristicChanged(gatt, dataCharacteristic, packet);
    }

    private void Ack(DSP_COMMANDS command, boolean setting_changed) {
        if (setting_changed) dirtyFlag = 1;
        Notify(DSP_DATA.DATA_ACK, command.ordinal());
    }

    private void Answer(byte[] bytes) {
        if ((bytes[0] & 0xFF) >= DSP_COMMANDS.values().length) {
            Notify(DSP_DATA.DATA_UNKNOWN_COMMAND, bytes[0]);
            return;
        }
        DSP_COMMANDS command = DSP_COMMANDS.values()[bytes[0]];
        byte[] d = Arrays.copyOfRange(bytes, 2, 2 + (bytes[1] & 0xFF));
        received.add(command);
        if (!answering || unansweredCommands.contains(command)) return;
        if (unknownCommands.contains(command)) {
            Notify(DSP_DATA.DATA_UNKNOWN_COMMAND, command.ordinal());
            return;
        }
        switch (command) {
            case DSP_COMMAND_GET_PASSWORD: {
                byte[] text = password.getBytes(StandardCharsets.US_ASCII);
                int[] values = new int[text.length + 1];
                values[0] = text.length;
                for (int i = 0; i < text.length; i++) values[1 + i] = text[i];
                Notify(DSP_DATA.DATA_PASSWORD, values);
                break;
            }
            case DSP_COMMAND_SET_PASSWORD: password = new String(d, StandardCharsets.US_ASCII); Ack(command, false); break;
            case DSP_COMMAND_GET_DSP_STATUS: Notify(DSP_DATA.DATA_DSP_STATUS, 1, boardNumber, filter32Bit ? 1 : 0, audioInterface); break;
            case DSP_COMMAND_GET_DIRTY_FLAG: Notify(DSP_DATA.DATA_DIRTY_FLAG, dirtyFlag); break;
            case DSP_COMMAND_GET_VEHICLE_TYPE: Notify(DSP_DATA.DATA_VEHICLE_TYPE, vehicleId, vehicleId >> 8, modelId, modelId >> 8); break;
            case DSP_COMMAND_VEHICLE_TYPE: vehicleId = U16(d, 0); modelId = U16(d, 2); Ack(command, true); break;
            case DSP_COMMAND_GET_CHIME_VOLUME: Notify(DSP_DATA.DATA_CHIME_VOLUME, chimeVolume); break;
            case DSP_COMMAND_SET_CHIME_VOLUME: chimeVolume = d[0]; Ack(command, true); break;
            case DSP_COMMAND_GET_TURN_TICK_VOLUME: Notify(DSP_DATA.DATA_TURN_TICK_VOLUME, tickVolume); break;
            case DSP_COMMAND_SET_TURN_TICK_VOLUME: tickVolume = d[0]; Ack(command, true); break;
            case DSP_COMMAND_GET_CROSSOVER_DATA: {
                int[] x = crossover[d[0]];
                Notify(DSP_DATA.DATA_CROSSOVER, d[0], x[0], x[1], x[1] >> 8, x[2], x[2] >> 8, x[3]);
                break;
            }
            case DSP_COMMAND_SET_CROSSOVER_DATA: crossover[d[0]] = new int[]{d[1], U16(d, 2), U16(d, 4), d[6]}; Ack(command, true); break;
            case DSP_COMMAND_GET_INPUT_CONFIG: Notify(DSP_DATA.DATA_INPUT_CONFIG, d[0], location[d[0]], group[d[0]]); break;
            case DSP_COMMAND_SET_INPUT_CONFIG: location[d[0]] = d[1]; group[d[0]] = d[2]; Ack(command, true); break;
            case DSP_COMMAND_GET_CLIPPING_LEVEL: Notify(DSP_DATA.DATA_CLIPPING_LEVEL, clippingLevel); break;
            case DSP_COMMAND_SET_CLIPPING_LEVEL: clippingLevel = d[0]; Ack(command, true); break;
            case DSP_COMMAND_GET_AMP_TURN_ON: Notify(DSP_DATA.DATA_AMP_TURN_ON, ampTurnOn); break;
            case DSP_COMMAND_SET_AMP_TURN_ON: ampTurnOn = d[0]; Ack(command, true); break;
            case DSP_COMMAND_GET_SPEAKER_DELAY: Notify(DSP_DATA.DATA_SPEAKER_DELAY, delay); break;
            case DSP_COMMAND_SET_SPEAKER_DELAY:
                for (int channel = 0; channel < CHANNELS; channel++) delay[channel] = d[channel] & 0xFF;
                Ack(command, true);
                break;
            case DSP_COMMAND_GET_EQ_GAIN: Notify(DSP_DATA.DATA_EQ_GAIN, gain); break;
            case DSP_COMMAND_SET_EQ_GAIN:
                // 24-bit fixed point of gain + offset, low byte first
                gain[d[0]] = Math.round((U16(d, 4) | (U16(d, 6) << 16)) / (float) (1 << 24));
                Ack(command, true);
                break;
            case DSP_COMMAND_GET_EQ_TYPE: Notify(DSP_DATA.DATA_EQ_TYPE, eqType, supportsParametric); break;
            case DSP_COMMAND_SET_EQ_TYPE: eqType = d[0]; Ack(command, true); break;
            case DSP_COMMAND_GET_EQ_BOOST: {
                int[] values = new int[3 + d[2]];
                values[0] = d[0];
                values[1] = d[1];
                values[2] = d[2];
                for (int i = 0; i < d[2]; i++) values[3 + i] = boost[d[0]][d[1] + i];
                Notify(DSP_DATA.DATA_EQ_BOOST, values);
                break;
            }
            case DSP_COMMAND_GET_PARA_VALUES: {
                int[] p = parametric[d[0]][d[1]];
                Notify(DSP_DATA.DATA_PARA_VALUES, d[0], d[1], p[0], p[0] >> 8, p[1], p[1] >> 8, p[2], p[3]);
                break;
            }
            case DSP_COMMAND_SET_EQ_FILTER: {
                // channel data: channel, band, boost, disabled, slave mask, type, Q * 10, frequency, boost * 10
                int channel = U16(d, 0), band = U16(d, 2);
                int mask = U16(d, 6) | (1 << channel);
                for (int target = 0; target < CHANNELS; target++) {
                    if ((mask & (1 << target)) == 0) continue;
                    if (d[8] == DspEqFilter.DSP_FILTER_TYPE.DSP_FILTER_GRAPHIC.getIdCode())
                        boost[target][band] = (short) U16(d, 12);
                    else
                        parametric[target][band] = new int[]{U16(d, 10), (d[9] & 0xFF) * 10, (short) U16(d, 12), d[5] == 0 ? 1 : 0};
                }
                Ack(command, true);
                break;
            }
            case DSP_COMMAND_FLATTEN_EQ:
                for (int channel = 0; channel < CHANNELS; channel++) {
                    if (channel != d[0] && (d[1] & 0xFF) != 255) continue;
                    Arrays.fill(boost[channel], 0);
                    for (int[] filter : parametric[channel]) filter[2] = 0;
                }
                Ack(command, true);
                break;
            case DSP_COMMAND_SET_CAN_PAUSE: canPause = d[0]; Ack(command, false); break;
            case DSP_COMMAND_GET_DIAGNOSTICS:
                Notify(DSP_DATA.DATA_DIAGNOSTICS, vehicleId, vehicleId >> 8, 0x01, 0x80, 1, 0x80, 0x0C, 0x0B, modelId, modelId >> 8);
                break;
            case DSP_COMMAND_RESET: FactoryReset(); Ack(command, false); break;
            case DSP_COMMAND_LOCK:
                // Storing the settings takes the DSP a while before it acknowledges
                new Thread(() -> {
                    try {
                        Thread.sleep(lockMillis);
                    } catch (InterruptedException e) {
                        return;
                    }
                    dirtyFlag = 0;
                    Ack(command, false);
                }).start();
                break;
            case DSP_COMMAND_IDENTIFY: chimesPlayed++; Ack(command, false); break;
            case DSP_COMMAND_CLEAR_PHONE_LIST: phones = 0; Ack(command, false); break;
            default: Notify(DSP_DATA.DATA_UNKNOWN_COMMAND, command.ordinal());
        }
    }
}
