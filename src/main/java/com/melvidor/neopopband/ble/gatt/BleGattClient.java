/*
 * Owns one GATT connection to the band and turns the platform's callbacks into GattCallback
 * events. The gatt handle, the two characteristics and ready are shared between the public calls
 * and the callbacks. Discovery fills the characteristics and the protocol version read sets ready.
 * close() resets all four, so write() and read() return false until discovery finds the data
 * service again. A callback must be set before connect(), as every platform callback reports
 * through it.
 */
package com.melvidor.neopopband.ble.gatt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * GATT link to the band. Connected -> service discovery -> notifications on the data
 * characteristic -> the firmware revision read from Device Information -> ready. Each step waits
 * for the band's answer to the one before, as GATT takes one request at a time.
 */
public class BleGattClient extends BluetoothGattCallback {

    /** The band's data service: the app writes to WRITE_UUID, the band notifies on DATA_UUID. */
    public static final UUID SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID WRITE_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID DATA_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");

    /** Proximity UUID of the band's beacon advertisements (see BeaconScanner). */
    public static final UUID BEACON_ID = UUID.fromString("1c2e7eae-764c-4cae-a915-81365b6e4269");

    public static final UUID DEVICE_INFO_UUID = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    public static final UUID FIRMWARE_REVISION_UUID = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    /**
     * The standard Client Characteristic Configuration descriptor: writing
     * ENABLE_NOTIFICATION_VALUE to it turns on the band's notifications.
     */
    public static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Context context;
    private GattCallback callback;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic writeCharacteristic;
    private BluetoothGattCharacteristic dataCharacteristic;
    private boolean ready = false;
    /**
     * Starts at 1 and changes only when the ready step runs; close() leaves it as it is.
     */
    private int protocolVersion = 1;

    public BleGattClient(Context context) {
        this.context = context;
    }

    public void setCallback(GattCallback callback) {
        this.callback = callback;
    }

    /** @return false when there is no adapter or the address is not a Bluetooth address */
    public boolean connect(String address) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !BluetoothAdapter.checkBluetoothAddress(address))
            return false;

        // Closing first drops any earlier link and its characteristics, so this client holds at
        // most one BluetoothGatt.
        close();
        gatt = adapter.getRemoteDevice(address).connectGatt(context, false, this);
        return gatt != null;
    }

    public boolean write(byte[] data) {
        if (gatt == null || writeCharacteristic == null)
            return false;

        // The value travels on the characteristic object. A false return means the stack did not
        // take the request.
        writeCharacteristic.setValue(data);
        return gatt.writeCharacteristic(writeCharacteristic);
    }

    /** Asks the band for its status; the answer comes back through onReadValue. */
    public boolean read() {
        return gatt != null && dataCharacteristic != null && gatt.readCharacteristic(dataCharacteristic);
    }

    public boolean isReady() {
        return ready;
    }

    /** The leading number of the band's firmware revision, 1 when it has none. */
    public int getProtocolVersion() {
        return protocolVersion;
    }

    /** No more writes are taken once the link is going down. */
    public void prepareDisconnect() {
        // Only a ready link reports this, and clearing ready first makes a second call do nothing.
        if (gatt != null && ready) {
            ready = false;
            callback.onDeviceDisconnecting();
        }
    }

    public void disconnect() {
        if (gatt != null)
            gatt.disconnect();
    }

    public void close() {
        if (gatt != null)
            gatt.close();
        gatt = null;
        writeCharacteristic = null;
        dataCharacteristic = null;
        ready = false;
    }

    public String getDeviceName() {
        return gatt == null ? null : gatt.getDevice().getName();
    }

    public String getDeviceAddress() {
        return gatt == null ? null : gatt.getDevice().getAddress();
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            callback.onDeviceConnected();
            // Discovery starts only after the callback, so onDeviceConnected always comes before
            // either discovery event.
            gatt.discoverServices();
        } else if (newState == BluetoothProfile.STATE_DISCONNECTING) {
            callback.onDeviceDisconnecting();
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // close() runs before the callback, so isReady() and the device getters already show
            // no link when onDeviceDisconnected is called.
            close();
            callback.onDeviceDisconnected();
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        if (status != BluetoothGatt.GATT_SUCCESS) {
            callback.onError("Service discovery failed", status);
            return;
        }
        BluetoothGattService service = gatt.getService(SERVICE_UUID);
        if (service != null) {
            writeCharacteristic = service.getCharacteristic(WRITE_UUID);
            dataCharacteristic = service.getCharacteristic(DATA_UUID);
        }
        // If the service or either characteristic is missing, the chain stops here:
        // onSecondaryServicesDiscovered is sent and the client never becomes ready.
        if (writeCharacteristic == null || dataCharacteristic == null) {
            callback.onSecondaryServicesDiscovered();
            return;
        }
        callback.onServicesDiscovered();

        // Turns notifications on locally; the band only sends them once the descriptor write below
        // reaches it.
        gatt.setCharacteristicNotification(dataCharacteristic, true);
        BluetoothGattDescriptor config = dataCharacteristic.getDescriptor(CLIENT_CONFIG_UUID);
        // Without the descriptor there is no write to wait for, so the version read starts at
        // once.
        if (config == null) {
            readProtocolVersion(gatt);
            return;
        }
        config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        // The chain goes on in onDescriptorWrite when the band answers.
        gatt.writeDescriptor(config);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        if (status != BluetoothGatt.GATT_SUCCESS) {
            callback.onError("Enabling notifications failed", status);
            return;
        }
        readProtocolVersion(gatt);
    }

    private void readProtocolVersion(BluetoothGatt gatt) {
        BluetoothGattService info = gatt.getService(DEVICE_INFO_UUID);
        BluetoothGattCharacteristic revision = info == null ? null : info.getCharacteristic(FIRMWARE_REVISION_UUID);
        // A missing service or characteristic, or a read the stack refuses, still ends the chain,
        // with version 1.
        if (revision == null || !gatt.readCharacteristic(revision))
            onProtocolVersion(null);
    }

    private void onProtocolVersion(String firmwareRevision) {
        // The first run of digits wins: "2.1.0" gives 2, "v10-beta" gives 10, and null or "abc"
        // give 1.
        Matcher number = Pattern.compile("\\d+").matcher(firmwareRevision == null ? "" : firmwareRevision);
        protocolVersion = number.find() ? Integer.parseInt(number.group()) : 1;
        // ready is set before onDeviceReady, so the callback can write straight away.
        ready = true;
        callback.onDeviceReady();
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        if (status != BluetoothGatt.GATT_SUCCESS) {
            callback.onError("Read failed", status);
        } else if (FIRMWARE_REVISION_UUID.equals(characteristic.getUuid())) {
            onProtocolVersion(characteristic.getStringValue(0));
        } else {
            callback.onReadValue(characteristic.getValue());
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        callback.onDataReceived(characteristic.getValue());
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        callback.onRssiRead(rssi, status);
    }
}
