/*
 * Background service that keeps one GATT client for the band and, while not connected, scans for
 * the band's beacon to raise a distance alarm. Clients bind through BleBinder to connect, write,
 * read and switch scanning and the alarm on or off. GATT callbacks and beacon results go out as
 * local broadcasts using the action and extra constants declared here. Each beacon report is
 * averaged over the last three RSSI readings and mapped to a distance: beyond the range it may
 * open AlarmPopupActivity, and within it POPUP_CLOSE is sent. A one-second handler tick can raise
 * a not-detected alarm after seven silent ticks, an AlarmManager alarm restarts the service
 * periodically, and reaching the ready state turns scanning off.
 */
package com.melvidor.neopopband.ble.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.melvidor.neopopband.ble.beacon.BeaconScanner;
import com.melvidor.neopopband.ble.gatt.BleGattClient;
import com.melvidor.neopopband.ble.gatt.GattCallback;
import com.melvidor.neopopband.preference.AppPreferences;
import com.melvidor.neopopband.settings.AppSettings;

public class BleService extends Service implements GattCallback {

    private static final String TAG = BleService.class.getSimpleName();

    /**
     * Returned by onBind; each method forwards to the enclosing service's fields and methods.
     */
    public class BleBinder extends Binder {
        /**
         * Connect to device
         * @param address Device address
         * @return true if initiated connection process successfully
         */
        public boolean connect(final String address) {
            return connectDevice(address);
        }

        /** Disconnect from device */
        public void disconnect() {
            disconnectDevice();
        }

        /** Check service,controller,connection state */
        public boolean isConnected() {
            return connected;
        }

        public String getDeviceName() {
            return deviceName;
        }

        public int getDeviceType() {
            // Case-insensitive match on the connected device name; any other name, including null
            // while nothing is connected, maps to BEACON_TYPE_PRO.
            return "MELVIDOR-BLE-M".equalsIgnoreCase(deviceName) ? BEACON_TYPE_MINI : BEACON_TYPE_PRO;
        }

        public int getConnectionCount() {
            // Reports 0 unless connected or still disconnecting.
            return isConnectedOrDisconnecting() ? connectionCount : 0;
        }

        public boolean isConnectedOrDisconnecting() {
            return connected || disconnecting;
        }

        public void setRebinding(boolean rebinding) {
            BleService.this.rebinding = rebinding;
        }

        /**
         * Write data to service
         * @param data data to write
         */
        public boolean write(final byte [] data) {
            return writeData(data);
        }

        /**
         * The notification is adjusted only while not connected: with a scanner present and the
         * alarm on it shows monitoring, otherwise it is released. The flag itself also gates
         * popups in showAlarmPopup and the alert notifications in the scan listener.
         */
        public void setAlarmEnabled(boolean enable) {
            alarmEnabled = enable;
            if (!isConnected()) {
                if (beaconScanner != null && alarmEnabled) {
                    StatusNotifier statusNotifier = StatusNotifier.getInstance(BleService.this);
                    if (statusNotifier != null) {
                        statusNotifier.setMonitoring();
                    }
                } else {
                    StatusNotifier.release();
                }
            }
        }

        public void setScanningEnabled(boolean enable) {
            setScanning(enable);
        }

        public void setAlarmRange(float range) {
            // Compared against rssiToDistance results; the float is widened into the double field.
            alarmRange = range;
        }

        public int getProtocolVersion() {
            return gattClient.getProtocolVersion();
        }

        /** Asks the band for its status; the answer is broadcast as BROADCAST_READ_DATA. */
        public void refreshStatus() {
            gattClient.read();
        }

        /** Stores the band's beacon type and the scan flag that onCreate resumes from. */
        public void setBeaconMode(boolean enable) {
            // setScanning reads the beacon type back from AppSettings, so the type must be stored
            // before it runs; with no connected name the stored type is BEACON_TYPE_PRO.
            AppSettings.setBeaconType(BleService.this, getDeviceType());
            AppSettings.setBeaconScanEnabled(BleService.this, enable);
            setScanning(enable);
        }
    }

    /**
     * Is this service connected in controller level
     */
    private boolean connected;

    /**
     * Set by the bound client, cleared on rebind while connected
     */
    private boolean rebinding;

    /**
     * Not null if connected, null if disconnected
     */
    private String deviceAddress;

    /**
     * Connected device name
     */
    private String deviceName;

    /**
     * GATT client wrapper
     */
    private BleGattClient gattClient = null;

    /**
     * True while the device is disconnecting
     */
    private boolean disconnecting = false;

    /**
     * Connection count
     */
    private int connectionCount = 0;

    // PopUp
    public static final String POPUP_ALERT = "com.melvidor.noepopband.BROADCAST_POPUP_ALERT";
    public static final String POPUP_CLOSE = "com.melvidor.noepopband.BROADCAST_POPUP_CLOSE";

    // Alarm mode
    public static final int ALARM_MODE_OUT_OF_RANGE     = 2;
    /**
     * Sent as EXTRA_ALARM_MODE; the popup treats 2 as out of range and any other value as not
     * detected.
     */
    public static final int ALARM_MODE_NOT_DETECTED     = 1;

    public static final String EXTRA_ALARM_MODE         = "com.melvidor.noepopband.EXTRA_ALARM_MODE";

    // Beacon connection status
    public static final String BEACON_DETECT            = "com.melvidor.noepopband.beacon.BROADCAST_BEACON_DETECT";
    public static final String BEACON_RSSI              = "com.melvidor.noepopband.beacon.EXTRA_BEACON_RSSI";
    public static final String BEACON_DISTANCE          = "com.melvidor.noepopband.beacon.EXTRA_BEACON_DISTANCE";
    public static final String BEACON_BATTERY           = "com.melvidor.noepopband.beacon.EXTRA_BEACON_BATTERY";
    public static final String BEACON_IN_RANGE          = "com.melvidor.noepopband.beacon.EXTRA_BEACON_IN_RANGE";

    /**
     * Stored through AppSettings.setBeaconType and passed to BeaconScanner; a stored -1 means no
     * type, and setScanning then refuses to scan.
     */
    public static final int BEACON_TYPE_PRO             = 1;
    public static final int BEACON_TYPE_MINI            = 2;

    /**
     * Set by every report not flagged out of range, and cleared when the not-detected popup is
     * requested, so that popup is requested once until the beacon is heard again.
     */
    private boolean beaconDetected = false;
	private boolean alarmEnabled = false;
	/**
	 * Armed only by an in-range report while the alarm is enabled. It is cleared by showAlarmPopup
	 * whether or not the popup opens and by setScanning(true), so an alarm needs the beacon to
	 * have been within range first.
	 */
	private boolean alarmPending = false;
	/**
	 * Overwritten from AppPreferences in onCreate.
	 */
	private double alarmRange = 20.0;

    // Beacon
	private int missedBeaconCount = 0;

    private final IBinder binder = new BleBinder();
    private BeaconScanner beaconScanner = null;
    /**
     * Non-null while a restart alarm is scheduled; onStartCommand uses this to decide whether to
     * set the next one.
     */
    PendingIntent alarmIntent = null;
    /**
     * Last interval given to scheduleAlarm, reused for each following one-shot alarm on M and
     * later.
     */
    private int alarmInterval;

    // Beacon scan listener
    private BeaconScanner.Listener scanListener = new BeaconScanner.Listener() {
        @Override
        public void onBeaconDetected(final int rssi, final int battery, boolean outOfRange) {
            // A report flagged out of range stops scanning altogether rather than counting as far
            // away; otherwise the averaged distance chooses between alarm and all-clear.
            if (outOfRange) {
                // Out of range
                resetBeaconState();
                return;
            }

            double distance = rssiToDistance(rssi);
            Log.d(TAG, "onBeaconDetected() : distance = " + distance + ", alarmRange = " + alarmRange);

            // Example: an average of -79 first beats -82 and gives 5, so with an alarmRange of 4
            // the popup is requested. The table never yields more than 9, so a range of 9 or more
            // never takes this branch.
            if (distance > alarmRange) {
                // Out of alarm range
                showAlarmPopup(ALARM_MODE_OUT_OF_RANGE);

                if (alarmEnabled) {
                    StatusNotifier statusNotifier = StatusNotifier.getInstance(BleService.this);
                    if (statusNotifier != null) {
                        statusNotifier.setAlerting();
                    }
                }
                Log.d(TAG, "LeoPop Beacon : Alarm ======================> Out of Alarm Range!!!!!");
            } else {
                // The all-clear branch re-arms the popup for the next time the distance exceeds
                // the range, and POPUP_CLOSE dismisses a popup that is showing.
                alarmPending = alarmEnabled; // Remember to trigger next time we come out of range
                broadcastPopupClose();

                // Notification
                if (alarmEnabled) {
                    StatusNotifier statusNotifier = StatusNotifier.getInstance(BleService.this);
                    if (statusNotifier != null) {
                        statusNotifier.setMonitoring();
                    }
                }
            }

            beaconDetected = true;
            missedBeaconCount = 0;

            // inRange is true here even when the distance exceeded alarmRange; it only says the
            // beacon was heard.
            broadcastBeacon(rssi, distance, battery, true);
        }
    };

    // Timeout Handler
	final Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The chain starts in setScanning(true) and re-posts itself every second while a
            // scanner exists; removeMessages(0) in setScanning and resetBeaconState stops it.
            // Example: with no reports the count passes 6 on the seventh tick, about 7 s after the
            // last report, and from then on every tick broadcasts not-in-range.
            if (beaconScanner != null) {
                timeoutHandler.sendEmptyMessageDelayed(0, 1000);
            }

            missedBeaconCount++;
            if (missedBeaconCount > 6) {
                broadcastBeacon(-1, -1, -1, false);

                // Both a beacon heard since the last such popup and a pending alarm are needed;
                // beaconDetected is cleared only when both hold, and showAlarmPopup also checks
                // that the alarm is enabled and no popup is showing.
                if (beaconDetected) {
                    if (alarmPending) {
                        beaconDetected = false;
                        showAlarmPopup(ALARM_MODE_NOT_DETECTED);
                        Log.d(TAG, "LeoPop Beacon : Alarm ======================> Out of Range! Not Detected!!!!");
                    }
                }
            }
        }
    };

    @Override
	public boolean onUnbind(Intent intent) {

		return super.onUnbind(intent);
	}

    @Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public final void onRebind(Intent intent) {
        // Clears the flag a client set through setRebinding, but only while a device is connected.
        if (rebinding && connected) {
			rebinding = false;
		}
	}

    // RSSI History
    private int []rssiHistory = new int[3];

    /**
     * The new reading is shifted into a three-slot history and the leading non-zero slots are
     * averaged. The result is the distance of the first table entry whose RSSI the average
     * exceeds. Right after clearRssiHistory, a first reading of -70 averages to -70, first beats
     * -72 and gives 3; a history of -70, -80, -75 averages to -75, first beats -76 and gives 3.5.
     * An rssi of 0 returns 0 without touching the history, and an average of -200 or below matches
     * no entry and also gives 0.
     */
    private double rssiToDistance(int rssi) {
        if (rssi == 0) {
            return 0;
        }

        // Keep average history size(=3)
        for (int i = 2; i > 0; i--) {
            rssiHistory[i] = rssiHistory[i - 1];
        }
        rssiHistory[0] = rssi;

        int averageRssi = 0;
        int i = 0;
        for (i = 0; i < 3; i++) {
            // A zero marks a slot not filled since the last clear, because a reading of 0 returns
            // before being stored, so averaging stops at the first one.
            if (rssiHistory[i] == 0) {
                break;
            }
            averageRssi += rssiHistory[i];
        }
        if (i != 0) {
            averageRssi /= i;
        }

        // Distance calculation based on average RSSI
        double distance = 0;
        if (averageRssi != 0) {
            int[] rssis = {-50, -60, -65, -69, -72, -76, -79, -82, -84, -86, -89, -100, -105, -110, -115, -120, -200};
            double [] dists = {0, 1, 2, 2.5, 3, 3.5, 4, 5, 5.5, 6, 7, 8, 9, 9, 9, 9, 9};
            for (i = 0; i < rssis.length; i++) {
                if (averageRssi > rssis[i]) {
                    distance = dists[i];
                    break;
                }
            }
        }

        return distance;
    }

    /**
     * Called on every scan start, so readings from an earlier scan do not enter the average.
     */
    private void clearRssiHistory() {
        for (int i = 0; i < 3; i++) {
            rssiHistory[i] = 0;
        }
    }

    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "Service onStartCommand");
		// If the process is killed, the system restarts the service and redelivers the last
		// intent. The alarm's PendingIntent starts this service, so each alarm tick arrives here.
		// On M and later the alarm is one-shot, so each start sets the next one.
		if (alarmIntent != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			scheduleAlarm(alarmInterval);
		return START_REDELIVER_INTENT;
	}

	@Override
	public void onCreate() {
		// Loads the alarm settings, creates the GATT client with this service as its callback,
		// schedules the restart alarm with the stored interval and resumes scanning if the stored
		// flag is set. setScanning may then replace that interval with 2000 ms.
		super.onCreate();
		Log.d(TAG, "Service onCreate");

        alarmEnabled = AppPreferences.isAlarm(this);
		alarmPending = false;
        alarmRange = AppPreferences.getAlarmDistance(this);

		gattClient = new BleGattClient(this);
		gattClient.setCallback(this);
		connectionCount = 0;

        // Alarm
        scheduleAlarm(AppSettings.getAlarmInterval(this));

        if (AppSettings.isBeaconScanEnabled(this)) {
            setScanning(true);
        }
	}

    @Override
    public void onDestroy() {
        // Releases notification, alarm, scanner and GATT client in turn. With gattClient null
        // afterwards, connectDevice and writeData return false and disconnectDevice skips its GATT
        // steps.
        super.onDestroy();
        StatusNotifier.release();
        cancelAlarm();
        setScanning(false);
        gattClient.close();
        Log.d(TAG, "Service destroyed");

        gattClient = null;
        deviceAddress = null;
        deviceName = null;
        connected = false;
    }

    /**
     * The PendingIntent uses request code 0 and the same plain intent each time, so every call
     * yields a matching PendingIntent and AlarmManager replaces the earlier alarm rather than
     * adding another.
     */
    private void scheduleAlarm(int interval) {
        alarmInterval = interval;
        Intent intent = new Intent(this, BleService.class);
        alarmIntent = PendingIntent.getService(this, 0, intent, 0);
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Interval is in ms on the elapsed-realtime clock. On M and later the alarm is
            // one-shot and fires even in idle, and onStartCommand sets the next one; earlier
            // versions repeat it every interval.
            am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + interval, alarmIntent);
        } else {
            am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + interval,
                    interval, alarmIntent);
        }
    }

    private void cancelAlarm() {
        if (alarmIntent != null) {
            AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
            am.cancel(alarmIntent);
            alarmIntent = null;
        }
    }

    /**
     * Also clears the stored scan flag so onCreate does not resume scanning, then broadcasts -1
     * values marked not-in-range.
     */
    private void resetBeaconState() {
        timeoutHandler.removeMessages(0);

        AppSettings.setBeaconScanEnabled(this, false);
        setScanning(false);

        broadcastBeacon(-1, -1, -1, false);
    }

    /**
     * Enabling with no stored beacon type (-1) falls through to the disabling branch. An active
     * scanner is retargeted in place, while an inactive one is stopped and replaced by a fresh
     * scanner with the listener. Each start disarms the pending alarm, restarts the one-second
     * timeout chain and clears the RSSI history; except on models matched by needsAlarmWorkaround,
     * it also sets a 2000 ms restart alarm. Disabling cancels the restart alarm, drops the scanner
     * and stops the timeout chain.
     */
    public void setScanning(boolean enable) {
        int beaconType = AppSettings.getBeaconType(this);
        if (enable && beaconType != -1) {
            if (beaconScanner == null) {
                beaconScanner = new BeaconScanner(this, BleGattClient.BEACON_ID, beaconType);
                beaconScanner.setListener(scanListener);
            } else if (beaconScanner.isActive()) {
                beaconScanner.setTarget(BleGattClient.BEACON_ID, beaconType);
            } else {
                beaconScanner.stop();
                beaconScanner = new BeaconScanner(this, BleGattClient.BEACON_ID, beaconType);
                beaconScanner.setListener(scanListener);
            }

            beaconScanner.start();
			alarmPending = false;

			timeoutHandler.removeMessages(0);
			timeoutHandler.sendEmptyMessageDelayed(0, 1000);

            if (!needsAlarmWorkaround()) {
                scheduleAlarm(2000);
            }

            // Notification
            if (alarmEnabled) {
                StatusNotifier statusNotifier = StatusNotifier.getInstance(BleService.this);
                if (statusNotifier != null) {
                    statusNotifier.setMonitoring();
                }
            }

            clearRssiHistory();
        } else {
            cancelAlarm();
            if (beaconScanner != null) {
                beaconScanner.stop();
                beaconScanner = null;
            }
            timeoutHandler.removeMessages(0);
        }
        missedBeaconCount = 0;
    }

    /**
     * Connect to a device
     * @param address
     * @return true if initiated connection process successfully
     */
	public boolean connectDevice(final String address) {
		if (gattClient == null)
			return false;

		if (connected)
			return false;

		deviceAddress = address;
        return gattClient.connect(this.deviceAddress);
	}

	/**
	 * The disconnected notification state is set only when no scanner exists. While not connected,
	 * the client is closed and the disconnected cleanup runs at once; while connected, the cleanup
	 * is left to onDeviceDisconnected from the client.
	 */
	public final void disconnectDevice() {
        if (gattClient != null)
            gattClient.prepareDisconnect();

		if (beaconScanner == null) {
			StatusNotifier statusNotifier = StatusNotifier.getInstance(this);
			if (statusNotifier != null) {
				statusNotifier.setDisconnected();
			}
		}

		if (gattClient == null)
			return;

		if (!connected) {
			gattClient.close();
            onDeviceDisconnected();
		} else {
            gattClient.disconnect();
        }
	}

    private void broadcastBeacon(int rssi, double distance, int battery, boolean inRange) {
        final Intent intent = new Intent(BEACON_DETECT);
        intent.putExtra(BEACON_RSSI, rssi);
        intent.putExtra(BEACON_DISTANCE, distance);
        intent.putExtra(BEACON_BATTERY, battery);
        intent.putExtra(BEACON_IN_RANGE, inRange);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * The popup starts only when the alarm is enabled and armed and no popup is showing, yet the
     * alarm is always disarmed, so a blocked request is dropped until the next in-range report
     * re-arms it. NEW_TASK is required because a service context has no task to start an activity
     * in.
     */
    private void showAlarmPopup(int mode) {
        if (alarmEnabled && alarmPending && !AlarmPopupActivity.isShowing()) {
            Intent intent = new Intent(this, AlarmPopupActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(EXTRA_ALARM_MODE, mode);
            startActivity(intent);
        }
        alarmPending = false;
    }

    private void broadcastPopupClose() {
        final Intent intent = new Intent(POPUP_CLOSE);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Write value through GATT client
     * @param data byte value
     * @return true if write initiated succesfully
     */
    public boolean writeData(final byte [] data) {
        // Returns false until the client reports ready.
        if (gattClient == null || !gattClient.isReady())
            return false;

        return gattClient.write(data);
    }

    /**
     * Notified by Gatt client that device has connected
     */
    @Override
    public void onDeviceConnected() {
        connected = true;
        deviceName = gattClient.getDeviceName();
        deviceAddress = gattClient.getDeviceAddress();
        connectionCount = 0;
        disconnecting = false;

        // Receivers get the state with address and name extras, whereas the disconnecting and
        // disconnected broadcasts carry only the state.
        Intent intent = new Intent(BROADCAST_CONNECTION_STATE);
        intent.putExtra(EXTRA_CONNECTION_STATE, STATE_CONNECTED);
        intent.putExtra(EXTRA_DEVICE_ADDRESS, deviceAddress);
        intent.putExtra(EXTRA_DEVICE_NAME, deviceName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        Log.d(TAG, "onDeviceConnected : ");
    }

    /**
     * Notified by Gatt client that device is disconnecting in the process
     */
    @Override
    public void onDeviceDisconnecting() {
        disconnecting = true;
        Intent intent = new Intent(BROADCAST_CONNECTION_STATE);
        intent.putExtra(EXTRA_CONNECTION_STATE, STATE_DISCONNECTING);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        Log.d(TAG, "onDeviceDisconnecting : ");
    }

    /**
     * Notified by the gatt client that device has been disconnected
     * Post-disconnection cleanup
     */
    @Override
    public void onDeviceDisconnected() {
        connected = false;
        deviceAddress = null;
        deviceName = null;

        resetConnectionState();
        Log.d(TAG, "onDeviceDisconnected : ");
    }

    /**
     * Releases the notification only when no beacon scanner exists, so an ongoing scan keeps its
     * monitoring notification; then it broadcasts STATE_DISCONNECTED.
     */
    public void resetConnectionState() {
        connectionCount = 0;
        disconnecting = false;

        if (beaconScanner == null) {
            StatusNotifier.release();
        }

        Log.d(TAG, "setDisconnected() =======================");
        Intent intent = new Intent(BROADCAST_CONNECTION_STATE);
        intent.putExtra(EXTRA_CONNECTION_STATE, STATE_DISCONNECTED);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Notified by gatt client that device is ready
     */
    @Override
    public void onDeviceReady() {
        Log.d(TAG, "onDeviceReady : ");
        Intent intent = new Intent(DEVICE_READY);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        // Once ready, the address is saved in preferences, and beacon scanning is turned off with
        // its stored flag cleared, so connection and scanning do not run together.
        StatusNotifier statusNotifier = StatusNotifier.getInstance(this);
        if (statusNotifier != null) {
            statusNotifier.setConnected();
        }
        AppPreferences.setSavedDeviceAddress(this, gattClient.getDeviceAddress());

		AppSettings.setBeaconScanEnabled(this, false);
        setScanning(false);
    }

    /**
     * Notified by gatt client that primary services have been discovered
     */
    @Override
    public void onServicesDiscovered() {
        Log.d(TAG, "onServicesDiscovered : ");
        Intent intent = new Intent(BROADCAST_SERVICES_DISCOVERED);
        intent.putExtra(EXTRA_SERVICE_PRIMARY, true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Notified by gatt client that secondary services have been discovered
     */
    @Override
    public void onSecondaryServicesDiscovered() {
        Intent intent = new Intent(BROADCAST_SERVICES_DISCOVERED);
        intent.putExtra(EXTRA_SERVICE_PRIMARY, false);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Notified by Gatt callback that an error has occured
     * @param msg
     * @param errorCode
     */
    @Override
    public void onError(String msg, int errorCode) {
        // Broadcasts first, then asks the client to disconnect; the state changes that follow
        // arrive through the callbacks above.
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, msg);
        intent.putExtra(EXTRA_ERROR_CODE, errorCode);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        gattClient.disconnect();
    }

    /**
     * Notified by gatt client that a value has been read
     */
    @Override
    public void onReadValue(byte[] value) {
        Log.d(TAG, "onReadValue : " + value);

        final Intent intent = new Intent(BROADCAST_READ_DATA);
        intent.putExtra(EXTRA_READ_DATA, value);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
	 * Notified by gatt client that data has been received
	 * @param value
	 */
    @Override
	public void onDataReceived(final byte [] value) {
		// handleCustomData returns false here, so every notification goes out as
		// BROADCAST_READ_DATA, the same action that explicit reads use.
		if (!handleCustomData(value)) {
			final Intent intent = new Intent(BROADCAST_READ_DATA);
			intent.putExtra(EXTRA_READ_DATA, value);
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		}
	}

    /**
     * Returning true keeps the received value from being broadcast.
     */
    public boolean handleCustomData(final byte [] value) {
		return false;
	}

    /**
     * Notified by gatt client of the remote RSSI
     * @param rssi
     * @param status
     */
    @Override
    public void onRssiRead(final int rssi, final int status) {
        // The status argument is not forwarded.
        Intent intent = new Intent(BROADCAST_RSSI_VALUE);
        intent.putExtra(EXTRA_SERVICE_RSSI_VALUE, rssi);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public boolean needsAlarmWorkaround() {
        String [] affectedModels = {
                "SHW-M440",
                "SHV-E300", "SHV-E330", "SHV-E370",
                "SM-G900", "SM-G906", "SM-G920", "SM-G925", "SM-G928",
                "SHV-E250",
                "SM-N750", "SM-N900", "SM-N750", "SM-N910", "SM-N916", "SM-N915", "SM-N920",
                "LG-F320", "LG-F400", "LG-F500"
        };

        // Matches by substring of Build.MODEL, so any model name containing an entry matches, for
        // example SM-G900X for SM-G900. A match only stops setScanning from shortening the restart
        // alarm to 2000 ms.
        for (String model : affectedModels) {
            if (Build.MODEL.contains(model)) {
                return true;
            }
        }

        return false;
    }

    public static final String DEVICE_READY                     = "com.melvidor.noepopband.DEVICE_READY";
	public static final String BROADCAST_CONNECTION_STATE       = "com.melvidor.noepopband.BROADCAST_CONNECTION_STATE";
	public static final String BROADCAST_SERVICES_DISCOVERED    = "com.melvidor.noepopband.BROADCAST_SERVICES_DISCOVERED";
	public static final String BROADCAST_READ_DATA              = "com.melvidor.noepopband.BROADCAST_READ_DATA";
	public static final String BROADCAST_RSSI_VALUE             = "com.melvidor.noepopband.BROADCAST_RSSI_VALUE";

    public static final String BROADCAST_ERROR                  = "com.melvidor.noepopband.BROADCAST_ERROR";

    public static final String EXTRA_READ_DATA                  = "com.melvidor.noepopband.EXTRA_READ_DATA";
    public static final String EXTRA_SERVICE_RSSI_VALUE         = "com.melvidor.noepopband.EXTRA_SERVICE_RSSI_VALUE";
    public static final String EXTRA_SERVICE_PRIMARY            = "com.melvidor.noepopband.EXTRA_SERVICE_PRIMARY";

    public static final String EXTRA_CONNECTION_STATE           = "com.melvidor.noepopband.EXTRA_CONNECTION_STATE";
    public static final String EXTRA_DEVICE_ADDRESS             = "com.melvidor.noepopband.EXTRA_DEVICE_ADDRESS";
    public static final String EXTRA_DEVICE_NAME                = "com.melvidor.noepopband.EXTRA_DEVICE_NAME";

    public static final String EXTRA_ERROR_MESSAGE              = "com.melvidor.noepopband.EXTRA_ERROR_MESSAGE";
    public static final String EXTRA_ERROR_CODE                 = "com.melvidor.noepopband.EXTRA_ERROR_CODE";

    /**
     * Values carried in EXTRA_CONNECTION_STATE.
     */
    public static final int STATE_DISCONNECTED  = 0;
    public static final int STATE_CONNECTED     = 1;
    public static final int STATE_DISCONNECTING = 2;

}
