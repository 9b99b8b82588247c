/*
 * Events of BleGattClient's connection chain, in the order connected, services found, ready, then
 * disconnecting and disconnected; an error stops the chain.
 */
package com.melvidor.neopopband.ble.gatt;

/**
 * What BleGattClient reports about the link to the band.
 */
public interface GattCallback {

    /**
     * Sent before service discovery starts.
     */
    void onDeviceConnected();

    void onDeviceDisconnecting();

    void onDeviceDisconnected();

    /** Notifications are on and the protocol version is known: the band takes writes. */
    void onDeviceReady();

    /** The band's data service (BleGattClient.SERVICE_UUID) was found. */
    void onServicesDiscovered();

    /** Services were found, but not the band's data service. */
    void onSecondaryServicesDiscovered();

    /**
     * errorCode is the GATT status of the step that failed.
     */
    void onError(String message, int errorCode);

    /** A read of the data characteristic answered. */
    void onReadValue(byte[] value);

    /** The band notified on the data characteristic. */
    void onDataReceived(byte[] value);

    void onRssiRead(int rssi, int status);
}
