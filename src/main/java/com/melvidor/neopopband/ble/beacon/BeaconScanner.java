/*
 * Turns the band's beacon advertisements into RSSI and battery reports for one Listener. start()
 * builds a manufacturer-data filter from the target UUID and the stored beacon code, then runs a
 * low-latency scan. Each matching result is decoded and passed on with outOfRange false. When no
 * scanner can be had or the scan fails, reportLost reports outOfRange true instead. stop() drops a
 * queued report so that a restart never sees a stale one.
 */
package com.melvidor.neopopband.ble.beacon;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.melvidor.neopopband.preference.AppPreferences;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.UUID;

/**
 * Watches the band's beacon advertisements. The band advertises manufacturer-specific data under
 * company id 0x004C in the iBeacon layout: 0x02 0x15, the 16-byte proximity UUID (beaconId), a
 * 2-byte major holding the beacon code SettingsActivity sent it, a 2-byte minor holding its
 * battery level in percent, then one byte of TX power; multi-byte fields are big-endian. Both
 * beacon types advertise alike.
 */
public class BeaconScanner {

    public interface Listener {
        /** outOfRange is true when scanning can't go on; rssi and battery are then meaningless. */
        void onBeaconDetected(int rssi, int battery, boolean outOfRange);
    }

    private static final int MANUFACTURER_ID = 0x004C;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private UUID beaconId;
    private Listener listener;
    private BluetoothLeScanner scanner;
    private ScanFilter filter;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // The result is checked against the same filter again, so only advertisements whose
            // data begins with the expected prefix reach the listener. Nothing is reported while
            // no listener is set.
            if (listener == null || !filter.matches(result))
                return;
            byte[] data = result.getScanRecord().getManufacturerSpecificData(MANUFACTURER_ID);
            // The minor sits at bytes 20 and 21 of the data after the company id (2 prefix bytes,
            // 16 UUID bytes, 2 major bytes) and is read big-endian, so 0x00 0x55 gives 85. Data
            // too short to hold it gives -1.
            int battery = data.length >= 22 ? ((data[20] & 0xFF) << 8) | (data[21] & 0xFF) : -1;
            listener.onBeaconDetected(result.getRssi(), battery, false);
        }

        @Override
        public void onScanFailed(int errorCode) {
            // Cleared first so that isActive() already reports false when the listener hears of
            // the failure.
            scanner = null;
            reportLost.run();
        }
    };

    private final Runnable reportLost = new Runnable() {
        @Override
        public void run() {
            if (listener != null)
                listener.onBeaconDetected(0, -1, true);
        }
    };

    public BeaconScanner(Context context, UUID beaconId, int beaconType) {
        this.context = context;
        setTarget(beaconId, beaconType);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setTarget(UUID beaconId, int beaconType) {
        this.beaconId = beaconId;
    }

    /** (Re)starts the scan for the target and the stored beacon code. */
    public void start() {
        stop();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner == null) {
            // Reported after the caller's start() returns, as a failed scan would be.
            handler.post(reportLost);
            return;
        }
        // The prefix is 20 bytes: 0x02 0x15, the UUID big-endian, then the beacon code as a 16-bit
        // major, so the filter passes only advertisements carrying this code. A stored -1, meaning
        // no code, becomes 0xFFFF.
        byte[] prefix = ByteBuffer.allocate(20).putShort((short) 0x0215)
                .putLong(beaconId.getMostSignificantBits()).putLong(beaconId.getLeastSignificantBits())
                .putShort((short) AppPreferences.getBeaconCode(context)).array();
        filter = new ScanFilter.Builder().setManufacturerData(MANUFACTURER_ID, prefix).build();
        scanner.startScan(Collections.singletonList(filter),
                new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scanCallback);
    }

    public void stop() {
        handler.removeCallbacks(reportLost);
        if (scanner != null)
            scanner.stopScan(scanCallback);
        scanner = null;
    }

    public boolean isActive() {
        return scanner != null;
    }
}
