/*
 * Runs the band's settings screen. It shows the battery level, has toggles stored in
 * AppPreferences for auto-connection, log view and alarm, an alarm-distance spinner, and a button
 * that switches the device to beacon mode. onCreate reads battery extras from its intent, builds
 * the views, then starts and binds BleService and registers a local broadcast receiver; onDestroy
 * undoes both. Service events arrive through stateReceiver, which passes them to handlers that
 * update the battery text, protocol_version and whether the beacon-mode button is enabled.
 * bleBinder is null until binding completes and again after unbinding, so the methods that use it
 * check for null first.
 */
package com.melvidor.neopopband;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.melvidor.neopopband.preference.AppPreferences;
import com.melvidor.neopopband.ble.service.BleService;
import com.melvidor.neopopband.font.PatternEncoder;
import com.melvidor.neopopband.location.LocationView;
import com.melvidor.neopopband.system.DeviceUtils;
import com.melvidor.noepopband_20180706.R;

import java.util.Random;

public class SettingsActivity extends Activity {
    /**
     * Read once in onCreate and only passed on to setBeaconModeEnabled, which does not use it.
     */
    private boolean bt_enabled = false;

    private BluetoothAdapter        bt_adapter          = null;
    private BleService.BleBinder bleBinder              = null;

    /**
     * Chooses the battery frame layout in parseBatteryInfo and is passed to the pattern encoder.
     * It stays 1 until a connected or ready device reports its own version.
     */
    private int         protocol_version    = 1;

    /**
     * -1 means unknown. initViews shows "-" for any negative value, and onDeviceDisconnected
     * resets it to -1.
     */
    private int         battery_level       = -1;
    /**
     * 0 when unknown and -1 when the level came from a beacon broadcast rather than a device read;
     * it is only logged.
     */
    private int         battery_voltage     = 0;

    private ImageView   title_sync_icon     = null;
    private ImageView   title_bt_icon       = null;
    private ImageView   title_alarm_icon    = null;

    private Spinner     spinner_alarm_distance  = null;

    private LocationView    location_view = null;
    private Button          btn_change_beacon_mode = null;

    /**
     * If the device is already connected when binding completes, the status is refreshed, the
     * beacon button is enabled and the protocol version is taken from the binder. Otherwise the
     * button is disabled until DEVICE_READY arrives.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder)
        {
            bleBinder = ((BleService.BleBinder) rawBinder);
            Log.d("SettingsActivity", "onServiceConnected");
            Log.d("SettingsActivity", "onServiceConnected  bleBinder.isConnected() = " + bleBinder.isConnected());

            if (bleBinder.isConnected())
            {
                bleBinder.refreshStatus();
                setBeaconModeEnabled(bt_enabled, true);

                protocol_version = bleBinder.getProtocolVersion();
            }
            else
            {
                setBeaconModeEnabled(bt_enabled, false);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            Log.d("SettingsActivity", "Activity disconnected from the service");
            // The system calls this only when the service is lost unexpectedly, not after
            // unbindService, which is why unbindAndUnregister clears bleBinder itself.
            bleBinder = null;
        }
    };

    /**
     * Shared by the three toggle images and the beacon-mode button, and dispatched by view id.
     */
    private View.OnClickListener clicker = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            switch(v.getId())
            {
                case R.id.imageAutoConnection:
                    toggleAutoConnection();
                    break;
                case R.id.imageLogView:
                    toggleLogView();
                    break;
                case R.id.imageAlarm:
                    toggleAlarm();
                    break;

                case R.id.btnChangeBeaconMode:
                    sendBeaconMode();
                    break;
            }
        }
    };

    /**
     * Registered with LocalBroadcastManager, so it sees only in-process broadcasts whose actions
     * appear in buildIntentFilter.
     */
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            // Only actions added in buildIntentFilter reach this switch, so each of them needs a
            // case here or it is silently dropped.
            switch(action)
            {
                case "com.melvidor.noepopband.BROADCAST_CONNECTION_STATE":
                    // A missing extra is handled as a disconnect. Other states, such as
                    // disconnecting, are ignored.
                    switch (intent.getIntExtra("com.melvidor.noepopband.EXTRA_CONNECTION_STATE", BleService.STATE_DISCONNECTED))
                    {
                        case BleService.STATE_CONNECTED:
                            onConnected();
                            break;
                        case BleService.STATE_DISCONNECTED:
                            onDeviceDisconnected();
                            break;
                    }
                    break;
                case "com.melvidor.noepopband.BROADCAST_SERVICES_DISCOVERED":
                    if(intent.getBooleanExtra("com.melvidor.noepopband.EXTRA_SERVICE_PRIMARY", false))
                    {
                        onServicesPrimary();
                    }
                    else
                    {
                        logMissingService();
                    }
                    break;
                case "com.melvidor.noepopband.DEVICE_READY":
                    onDeviceReady();
                    break;
                case "com.melvidor.noepopband.BROADCAST_READ_DATA":
                    byte[] data = intent.getByteArrayExtra("com.melvidor.noepopband.EXTRA_READ_DATA");
                    if (data != null)
                    {
                        onDataRead(data);
                    }
                    break;

                // Battery and RSSI broadcasts are received but not acted on here; this screen's
                // battery value comes from intent extras, BROADCAST_READ_DATA frames and beacon
                // broadcasts.
                case "com.melvidor.noepopband.BROADCAST_BATTERY":
                    break;

                case "com.melvidor.noepopband.BROADCAST_ERROR":
                    final String errorMessage = intent.getStringExtra("com.melvidor.noepopband.EXTRA_ERROR_MESSAGE");
                    final int errorCode = intent.getIntExtra("com.melvidor.noepopband.EXTRA_ERROR_CODE", 0);
                    logError(errorMessage, errorCode);
                    break;

                case "com.melvidor.noepopband.BROADCAST_RSSI_VALUE":
                    break;

                case "com.melvidor.noepopband.beacon.BROADCAST_BEACON_DETECT":
                    // The -1 and false defaults make a broadcast with missing extras count as out
                    // of range, or as having an invalid battery level.
                    final int beacon_rssi = intent.getIntExtra("com.melvidor.noepopband.beacon.EXTRA_BEACON_RSSI", -1);
                    final double beacon_distance = intent.getDoubleExtra("com.melvidor.noepopband.beacon.EXTRA_BEACON_DISTANCE", -1);
                    final int beacon_battery = intent.getIntExtra("com.melvidor.noepopband.beacon.EXTRA_BEACON_BATTERY", -1);
                    final boolean isInRange = intent.getBooleanExtra("com.melvidor.noepopband.beacon.EXTRA_BEACON_IN_RANGE", false);
                    onBeaconDetected(beacon_rssi, beacon_distance, beacon_battery, isInRange);
                    break;
            }
        }
    };

    /**
     * Created with the looper of the thread that builds the activity; sendBeaconMode uses it to
     * post its delayed switch to beacon mode.
     */
    private Handler handler = new Handler();

    /**
     * In range, the distance is truncated to whole units (3.7 shows as 3) and a battery level from
     * 0 to 100 replaces the displayed percentage. Out of range, the view is set to 100 and the
     * battery text becomes "-".
     */
    private void onBeaconDetected(int rssi, double distance, int battery, boolean isInRange)
    {
        boolean updateBattery = false;
        if(isInRange)
        {
            if(location_view != null)
            {
                location_view.setDistance((int)distance);
            }

            // An invalid level, such as the -1 default, returns after the distance has been
            // updated but before the battery text changes.
            if(battery < 0 || battery > 100) return;

            battery_level = battery;
            battery_voltage = -1;
            updateBattery = true;
        }
        else
        {
            // Without a location view this returns before the battery text is touched, so an
            // out-of-range beacon leaves the old percentage on screen.
            if(location_view == null) return;

            location_view.setDistance(100);
            updateBattery = false;
        }

        updateBatteryText(updateBattery);
    }

    /**
     * All three icon setters use the same on and off drawables and differ only in the view id they
     * update.
     */
    private void setAutoConnectionIcon(boolean enabled)
    {
        ImageView img = findViewById(R.id.imageAutoConnection);
        if(enabled)
        {
            img.setImageResource(R.drawable.btn_setting_toggle_on);
        }
        else
        {
            img.setImageResource(R.drawable.btn_setting_toggle_off);
        }
    }

    private void setLogViewIcon(boolean enabled)
    {
        ImageView img = findViewById(R.id.imageLogView);
        if(enabled)
        {
            img.setImageResource(R.drawable.btn_setting_toggle_on);
        }
        else
        {
            img.setImageResource(R.drawable.btn_setting_toggle_off);
        }
    }

    private void setAlarmIcon(boolean enabled)
    {
        ImageView img = findViewById(R.id.imageAlarm);
        if(enabled)
        {
            img.setImageResource(R.drawable.btn_setting_toggle_on);
        }
        else
        {
            img.setImageResource(R.drawable.btn_setting_toggle_off);
        }
    }

    /**
     * startService comes first because bindService is called with flags 0, which does not create
     * the service; binding only attaches to the instance that startService created. The receiver
     * is registered whether or not the bind succeeds.
     */
    private void startAndBindService()
    {
        Intent gattServiceIntent = new Intent(this, BleService.class);
        startService(gattServiceIntent);
        if(bindService(gattServiceIntent, serviceConnection, 0))
        {
            Log.d("SettingsActivity", "Binding to the service...");
        }

        LocalBroadcastManager.getInstance(this).registerReceiver(stateReceiver, buildIntentFilter());
    }

    /**
     * unbindService throws IllegalArgumentException when nothing is bound, for example after
     * onCreate finished early. The exception is swallowed so that bleBinder is still cleared and
     * the receiver is still unregistered.
     */
    private void unbindAndUnregister()
    {
        try
        {
            unbindService(serviceConnection);
            Log.d("SettingsActivity", "Activity unbinded from the service ===============================================================");
        }
        catch (IllegalArgumentException e)
        {
        }
        bleBinder = null;

        LocalBroadcastManager.getInstance(this).unregisterReceiver(stateReceiver);
    }

    private void initViews()
    {
        // Uses the battery extras read in onCreate; a level of -1 from a missing extra shows "-".
        updateBatteryText(battery_level >= 0);

        final ImageView imgAutoConnection   = findViewById(R.id.imageAutoConnection);
        final ImageView imgLogView          = findViewById(R.id.imageLogView);
        final ImageView imgAlarm            = findViewById(R.id.imageAlarm);

        imgAutoConnection.setOnClickListener(clicker);
        imgLogView.setOnClickListener(clicker);
        imgAlarm.setOnClickListener(clicker);

        setAutoConnectionIcon(AppPreferences.isAutoConnection(this));
        setLogViewIcon(AppPreferences.isLogView(this));
        setAlarmIcon(AppPreferences.isAlarm(this));

        btn_change_beacon_mode = findViewById(R.id.btnChangeBeaconMode);
        btn_change_beacon_mode.setOnClickListener(clicker);

        location_view = findViewById(R.id.viewLocation);
        String [] alarm_distance = getResources().getStringArray(R.array.list_alarm_distance);
        spinner_alarm_distance = findViewById(R.id.spinnerAlarmDistance);
        ArrayAdapter<String>    arr_alarm_distance = new ArrayAdapter<String>(this, R.layout.spinner_list_right_detail, alarm_distance);

        spinner_alarm_distance.setAdapter(arr_alarm_distance);

        // The two spinner entries map to 5 and 10 through (pos*5)+5, so a stored 5 selects index 0
        // and any other value selects index 1. The stored value is cast to int, so 5.9 also
        // selects index 0.
        int alarm_distance_index = (int)AppPreferences.getAlarmDistance(this) == 5? 0 : 1;
        spinner_alarm_distance.setSelection(alarm_distance_index);
        // The listener is set after setSelection, but the spinner can still report the initial
        // selection, which writes the same distance back and sends it to a bound binder.
        spinner_alarm_distance.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
            {
                if(spinner_alarm_distance == null) return;

                // Child 0 is the view showing the selected item; it is restyled here. If that view
                // does not exist yet, the selection is neither saved nor sent.
                View listView = spinner_alarm_distance.getChildAt(0);
                if (listView != null)
                {
                    ((TextView)listView).setTextColor(ContextCompat.getColor(SettingsActivity.this, R.color.color_settings_spinner));
                    listView.setBackground(null);

                    // Position 0 gives 5 and position 1 gives 10.
                    float alarmDistance = (pos*5)+5;
                    AppPreferences.setAlarmDistance(SettingsActivity.this, alarmDistance);
                    if(bleBinder != null)
                    {
                        bleBinder.setAlarmRange(alarmDistance);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

    }

    /**
     * Each toggle reads the stored flag, inverts it, saves it and redraws the icon. Reading from
     * preferences each time keeps the icon in line with the stored value rather than with a local
     * field.
     */
    private void toggleAutoConnection()
    {
        boolean isAutoConnection = AppPreferences.isAutoConnection(this);
        isAutoConnection = !isAutoConnection;

        AppPreferences.setAutoConnection(this, isAutoConnection);
        setAutoConnectionIcon(isAutoConnection);
    }

    private void toggleLogView()
    {
        boolean isLogView = AppPreferences.isLogView(this);
        isLogView = !isLogView;

        AppPreferences.setLogView(this, isLogView);
        setLogViewIcon(isLogView);
    }

    private void toggleAlarm()
    {
        boolean isAlarm = AppPreferences.isAlarm(this);
        isAlarm = !isAlarm;

        AppPreferences.setAlarm(this, isAlarm);
        // When the service is not bound, only the preference changes; nothing is sent to the
        // device.
        if(bleBinder != null)
        {
            bleBinder.setAlarmEnabled(isAlarm);
        }
        setAlarmIcon(isAlarm);
    }

    /**
     * Each action listed here must have a matching case in stateReceiver's switch.
     */
    private static IntentFilter buildIntentFilter()
    {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.melvidor.noepopband.BROADCAST_CONNECTION_STATE");
        intentFilter.addAction("com.melvidor.noepopband.BROADCAST_SERVICES_DISCOVERED");
        intentFilter.addAction("com.melvidor.noepopband.DEVICE_READY");
        intentFilter.addAction("com.melvidor.noepopband.BROADCAST_READ_DATA");
        intentFilter.addAction("com.melvidor.noepopband.BROADCAST_RSSI_VALUE");
        intentFilter.addAction("com.melvidor.noepopband.BROADCAST_BATTERY");
        intentFilter.addAction("com.melvidor.noepopband.BROADCAST_ERROR");
        intentFilter.addAction("com.melvidor.noepopband.beacon.BROADCAST_BEACON_DETECT");
        return intentFilter;
    }

    /**
     * Requires a bound and connected device. A random beacon code from 0 to 65534 is encoded as a
     * lowercase hex string without padding (4660 becomes "1234", 255 becomes "ff"), together with
     * command byte 49 and the current protocol version. The code is then written, stored with a
     * pending flag, and one second later the device is disconnected and the binder is switched to
     * beacon mode.
     */
    private void sendBeaconMode()
    {
        if(bleBinder == null) return;
        if(!bleBinder.isConnected()) return;

        PatternEncoder encoder = PatternEncoder.getInstance(this);
        Random rand = new Random();
        int beacon_code = rand.nextInt(65535);
        byte[] bytes = encoder.encode((byte) 49, Integer.toHexString(beacon_code), protocol_version);
        // 20 bytes is the payload of a single BLE write at the default MTU; a null or longer
        // encoding is dropped before anything is written or stored.
        if(bytes == null || bytes.length > 20) return;

        // Disabling the button first stops a second tap from sending another code during the
        // delay. It is enabled again by onDeviceReady or by a bind that finds the device
        // connected.
        setBeaconModeEnabled(bt_enabled, false);

        Log.d("SettingsActivity", "Send Beacon Mode => " + Integer.toHexString(beacon_code) + " : length = " + bytes.length);
        bleBinder.write(bytes);

        AppPreferences.setBeaconCode(this, beacon_code);
        AppPreferences.setBeaconPending(this, true);

        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // The activity may be destroyed during the 1 s delay. unbindAndUnregister then
                // sets bleBinder to null, so this does nothing.
                if(bleBinder == null) return;

                if(bleBinder.isConnected())
                {
                    bleBinder.disconnect();
                }

                bleBinder.setBeaconMode(true);
            }
        }, 1000);
    }

    public void setupTitleBar()
    {
        DeviceUtils.setStatusBarColor(this, R.color.color_title_background);

        TextView title = findViewById(R.id.textTitle);
        title.setText(R.string.settings);
    }

    public void logError(final String error, final int code)
    {
        Log.e("SettingsActivity", getString(R.string.error_message) + error + " (" + code + ")");
    }

    /**
     * If the layout has no back button nothing happens. INVISIBLE keeps the button's space in the
     * header. The listener is only attached when enabling, so hiding the button does not remove a
     * listener set earlier.
     */
    public void setBackButtonVisible(boolean enable)
    {
        ImageView back = findViewById(R.id.header_back_btn);
        if(back == null) return;

        back.setVisibility(enable? View.VISIBLE : View.INVISIBLE);
        if(enable)
        {
            back.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    finish();
                }
            });
        }
    }

    /**
     * Only enabled decides the button state; the bt_enabled parameter is not read. The lookup
     * covers calls made before initViews has stored the button.
     */
    public void setBeaconModeEnabled(boolean bt_enabled, boolean enabled)
    {
        if(btn_change_beacon_mode == null)
        {
            btn_change_beacon_mode = findViewById(R.id.btnChangeBeaconMode);
        }
        btn_change_beacon_mode.setEnabled(enabled);
    }

    /**
     * Any exception from parsing, such as an index out of bounds when the length byte points past
     * the end of the array, is logged instead of escaping the broadcast receiver.
     */
    public void onDataRead(byte[] data)
    {
        try
        {
            parseBatteryInfo(data, data.length);
        }
        catch(Exception e)
        {
            Log.e("SettingsActivity", e.toString());
        }
    }

    /**
     * Ignores frames while unbound. A frame is accepted only if it starts with 0xFE 0x30, its XOR
     * checksum matches and it ends with 0xEF; otherwise the method returns without changing any
     * state.
     */
    public void parseBatteryInfo(byte[] data, int length)
    {
        if(bleBinder == null) return;

        int len = 0;
        byte checksum=0;

        // Frame: 0xFE, command 0x30, length, data, XOR checksum from the command byte on, 0xEF
        if(protocol_version >= 2)
        {
            // Seven bytes is the minimum needed to read up to data[6], the voltage high byte.
            // Positions len+4 and len+5 are not checked against length, so out-of-range reads fall
            // to onDataRead's catch.
            if(length < 6 + 1) return;

            if(data[0] != (byte) 0xFE || data[1] != 0x30) return;

            len = data[2];
            // For version 2 the checksum covers data[1] through data[len+3]. With len 4, bytes 1
            // to 7 are XORed, the checksum sits at 8 and 0xEF at 9, for a 10-byte frame.
            for(byte i = 0; i < len + 3; i++)
            {
                checksum ^= data[1 + i];
            }

            if(data[len + 4] != checksum || data[len + 5] != (byte) 0xEF) return;

            battery_level   = data[4];
            // The voltage is little-endian and only the low byte is masked. For example, 0x74
            // followed by 0x0E gives 116 + 3584 = 3700 mV.
            battery_voltage = (data[5] & 0xFF) | (data[6] << 8);

            updateBatteryText(true);

            Log.d("SettingsActivity", "Get Battery Info : " + battery_level + " %%, " + battery_voltage + " mV");
        }
        else
        {
            if(length < 5 + 1) return;

            if(data[0] != (byte) 0xFE || data[1] != 0x30) return;

            len = data[2];
            // For version 1 the checksum covers data[1] through data[len+2]. With len 3, bytes 1
            // to 4 are XORed, the checksum sits at 5 and 0xEF at 6, and the level and voltage sit
            // one byte earlier than in version 2.
            for(byte i = 0; i < len + 2; i++)
            {
                checksum ^= data[1 + i];
            }

            if(data[len + 3] != checksum || data[len + 4] != (byte) 0xEF) return;

            battery_level   = data[3];
            battery_voltage = (data[4] & 0xFF) | (data[5] << 8);

            updateBatteryText(true);

            Log.d("SettingsActivity", "Get Battery Info : " + battery_level + " %%, " + battery_voltage + " mV");
        }
    }

    /**
     * A connection alone changes nothing here; the beacon button waits for DEVICE_READY.
     */
    public void onConnected()
    {
    }

    /**
     * When enabled is true, battery_level is shown as it is, with no range check; range checking
     * is left to the callers.
     */
    public void updateBatteryText(boolean enabled)
    {
        TextView text = findViewById(R.id.textBattery);
        text.setText(enabled? battery_level + " %" : "-");
    }

    public void onDeviceDisconnected()
    {
        Log.d("SettingsActivity", "SettingsActivity : onDeviceDisconnected() =======================");
        setBeaconModeEnabled(bt_enabled, false);
        // These are the same "unknown" values that the fields start with.
        battery_level   = -1;
        battery_voltage = 0;
        updateBatteryText(false);
    }

    public void onServicesPrimary()
    {

    }

    public void onDeviceReady()
    {
        // A ready device is the point at which beacon mode may be sent.
        setBeaconModeEnabled(bt_enabled, true);
        // Before binding completes, onServiceConnected takes the version instead.
        if (bleBinder != null)
            protocol_version = bleBinder.getProtocolVersion();
        Log.d("SettingsActivity", "onDeviceReady : Protocol version = " + protocol_version);
    }

    public void logMissingService()
    {
        Log.e("SettingsActivity", getString(R.string.error_not_have_required_service));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setupTitleBar();
        setBackButtonVisible(true);

        // If finishing happens here, onDestroy still runs unbindAndUnregister, and its catch
        // covers the service that was never bound.
        bt_adapter = BluetoothAdapter.getDefaultAdapter();
        if(bt_adapter == null)
        {
            Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        bt_enabled = DeviceUtils.isBluetoothEnabled();

        Intent intent = getIntent();
        if(intent != null)
        {
            // Missing extras fall back to -1 and 0, the "unknown" values that initViews displays
            // as "-".
            battery_level   = intent.getIntExtra("com.melvidor.noepopband.EXTRA_BATTERY_PERCENT", -1);
            battery_voltage = intent.getIntExtra("com.melvidor.noepopband.EXTRA_BATTERY_MV", 0);
        }

        // Views are built before binding and registering, so the button, the location view and the
        // spinner exist before any service callback or broadcast uses them.
        initViews();

        startAndBindService();
    }

    @Override
    protected void onDestroy()
    {
        unbindAndUnregister();

        super.onDestroy();
    }
}
