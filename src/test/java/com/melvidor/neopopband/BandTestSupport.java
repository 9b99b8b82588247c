/*
 * Base class for tests that drive the app against a band played by the test. startHost() creates
 * BleService and registers its binder for bindService, and start() opens activities that are torn
 * down before the service. The helpers then act as the band: they answer the app's GATT
 * connection, send notifications, read back what the app wrote and deliver advertisements to the
 * running scans. Each helper ends by idling the main looper, so the app's reactions have run when
 * it returns.
 */
package com.melvidor.neopopband;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.melvidor.neopopband.ble.gatt.BleGattClient;
import com.melvidor.neopopband.ble.service.BleService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Robolectric is the host: it runs BleService and hands its binder to the activities that bind
 * to it, and its Bluetooth shadows stand in for the phone's stack. The test plays the band.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BandTestSupport {
    /**
     * A well-formed address, so checkBluetoothAddress accepts it in connect().
     */
    protected static final String ADDRESS = "00:11:22:33:44:55";
    protected static final String NAME = "Band-1";

    protected Application app;
    protected BluetoothAdapter adapter;
    protected BluetoothDevice device;
    protected BleService service;
    protected BleService.BleBinder binder;
    protected BluetoothGatt gatt;
    protected BluetoothGattCharacteristic dataCharacteristic;
    private ServiceController<BleService> serviceController;
    private final List<ActivityController<?>> activities = new ArrayList<>();

    @Before
    public void startHost() {
        app = RuntimeEnvironment.getApplication();
        adapter = BluetoothAdapter.getDefaultAdapter();
        // Scanning and connecting then find an enabled adapter and the location permission
        // granted.
        shadowOf(adapter).setEnabled(true);
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION);
        device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName(NAME);
        serviceController = Robolectric.buildService(BleService.class).create();
        service = serviceController.get();
        binder = (BleService.BleBinder) service.onBind(null);
        // Any bindService for BleService then connects to this same binder, so the activities and
        // the test share one service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BleService.class), binder);
    }

    @After
    public void stopHost() {
        // Activities go first, so the service is destroyed last.
        for (ActivityController<?> controller : activities)
            controller.pause().stop().destroy();
        serviceController.destroy();
    }

    protected <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume; idle() then runs the work
        // it posted.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        activities.add(controller);
        idle();
        return controller.get();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The band answers the GATT connection the app opened: data service and firmware revision. */
    protected void bandAccepts(String firmwareRevision) {
        // The newest GATT object is the one the app opened last, since connect() closes earlier
        // ones.
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        gatt = gatts.get(gatts.size() - 1);
        BluetoothGattService data = new BluetoothGattService(BleGattClient.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        data.addCharacteristic(new BluetoothGattCharacteristic(BleGattClient.WRITE_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        dataCharacteristic = new BluetoothGattCharacteristic(BleGattClient.DATA_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ);
        // With this descriptor present, BleGattClient writes it and waits for onDescriptorWrite
        // before reading the revision.
        dataCharacteristic.addDescriptor(new BluetoothGattDescriptor(BleGattClient.CLIENT_CONFIG_UUID,
                BluetoothGattDescriptor.PERMISSION_WRITE));
        data.addCharacteristic(dataCharacteristic);
        BluetoothGattService info = new BluetoothGattService(BleGattClient.DEVICE_INFO_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic revision = new BluetoothGattCharacteristic(BleGattClient.FIRMWARE_REVISION_UUID,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        // This string is parsed into the protocol version, so "2.0" makes it 2.
        revision.setValue(firmwareRevision);
        info.addCharacteristic(revision);
        shadowOf(gatt).addDiscoverableService(data);
        shadowOf(gatt).addDiscoverableService(info);
        shadowOf(gatt).allowCharacteristicNotification(dataCharacteristic);
        // Reports the link as connected, which starts discovery; idle() then runs the whole chain
        // up to onDeviceReady.
        shadowOf(gatt).notifyConnection(ADDRESS);
        idle();
    }

    /** Connects the way MainActivity does when a band is chosen. */
    protected void connectBand(String firmwareRevision) {
        binder.connect(ADDRESS);
        bandAccepts(firmwareRevision);
    }

    protected void bandNotifies(byte... packet) {
        // BleGattClient reads the value from the characteristic, so it is set before the callback
        // runs.
        dataCharacteristic.setValue(packet);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, dataCharacteristic, packet);
        idle();
    }

    protected byte[] lastWrite() {
        // Returns only the most recent write.
        return shadowOf(gatt).getLatestWrittenBytes();
    }

    protected List<ScanCallback> scans() {
        // A copy, so the returned list does not change as scans start and stop.
        return new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks());
    }

    /** Hands an advertisement to each running scan whose filters it passes, as the phone's stack does. */
    protected void advertise(int rssi, byte[]... structures) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (byte[] structure : structures)
            bytes.write(structure, 0, structure.length);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(bytes.toByteArray()), rssi, 0);
        // Iterates over a copy, because a callback may start or stop scans while results are
        // handed out.
        for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(shadowOf(adapter.getBluetoothLeScanner()).getActiveScans())) {
            // A scan without filters takes every advertisement; otherwise one matching filter is
            // enough.
            boolean passes = scan.scanFilters().isEmpty();
            for (ScanFilter filter : scan.scanFilters())
                passes |= filter.matches(result);
            if (passes)
                scan.scanCallback().onScanResult(1, result);
        }
        idle();
    }

    /** A complete list of 128-bit service UUIDs, which advertisements carry little-endian. */
    protected static byte[] serviceUuidStructure(UUID uuid) {
        byte[] bigEndian = ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits())
                .putLong(uuid.getLeastSignificantBits()).array();
        // The length 17 counts the type byte and the 16 UUID bytes.
        byte[] structure = {17, 0x07, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        for (int i = 0; i < 16; i++)
            structure[2 + i] = bigEndian[15 - i];
        return structure;
    }

    /** The band in beacon mode: iBeacon data with BEACON_ID, the code as major, battery as minor. */
    protected static byte[] beaconStructure(int code, int battery) {
        // 27 bytes: length 26, type 0xFF, company id 0x004C low byte first, then 23 payload bytes:
        // 0x02 0x15, the UUID, major, minor and one TX power byte, each multi-byte field
        // big-endian.
        return ByteBuffer.allocate(27).put((byte) 26).put((byte) 0xFF).put((byte) 0x4C).put((byte) 0)
                .putShort((short) 0x0215).putLong(BleGattClient.BEACON_ID.getMostSignificantBits())
                .putLong(BleGattClient.BEACON_ID.getLeastSignificantBits())
                .putShort((short) code).putShort((short) battery).put((byte) -59).array();
    }
}
