/*
 * Robolectric tests of beacon watching: the settings toggles and alarm distance, switching the
 * band into beacon mode, the scan that follows, the distance and battery shown from
 * advertisements, and the out-of-range and not-detected alarm popups. Each test works on the app,
 * service, binder and adapter inherited from BandTestSupport. It feeds advertisements built by
 * beaconStructure through advertise. It then checks the outcome in stored preferences, in service
 * fields read by reflection, in started activities and in the status notification. Most tests
 * begin with watchBeacon, which stores the code and then turns beacon mode on.
 */
package com.melvidor.neopopband;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.le.ScanCallback;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.melvidor.neopopband.ble.service.AlarmPopupActivity;
import com.melvidor.neopopband.ble.service.BleService;
import com.melvidor.neopopband.ble.service.FinishActivity;
import com.melvidor.neopopband.preference.AppPreferences;
import com.melvidor.neopopband.settings.AppSettings;
import com.melvidor.noepopband_20180706.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BeaconTest extends BandTestSupport {
    /**
     * Beacon code stored by watchBeacon and carried in every advertisement sent by beaconAt; a
     * non-matching beacon is made by flipping its low bit.
     */
    private static final int CODE = 0x2b4;

    /**
     * Stores CODE as the beacon code, then turns beacon mode on through the binder; the tests
     * expect exactly one scan to be running afterwards.
     */
    private void watchBeacon() {
        AppPreferences.setBeaconCode(app, CODE);
        binder.setBeaconMode(true);
    }

    /**
     * Sends one advertisement per RSSI value, in the given order, each with CODE and a battery
     * value of 64; order matters because the service's distance and alarm state depend on the
     * readings before each one.
     */
    private void beaconAt(int... rssis) {
        for (int rssi : rssis)
            advertise(rssi, beaconStructure(CODE, 64));
    }

    /**
     * Reads a TextView's current text as a String; the cast fails if the id names a view of
     * another kind.
     */
    private static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Clicks the toggle, then returns the resource id its drawable was created from, so a test can
     * tell the on image from the off image after the click.
     */
    private int toggleIcon(SettingsActivity settings, int id) {
        settings.findViewById(id).performClick();
        return shadowOf(((ImageView) settings.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Looks up the service's status notification in the shadow NotificationManager by the id it is
     * posted under.
     */
    private Notification status() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0x1A9);
    }

    private String statusText() {
        return status().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /**
     * When the pending intent saved several intents, the last one is the activity shown on top, so
     * that is the one whose class is returned.
     */
    private String tapTarget() {
        Intent[] intents = shadowOf(status().contentIntent).getSavedIntents();
        return intents[intents.length - 1].getComponent().getClassName();
    }

    /**
     * Each click flips a stored value: auto connection turns on, log view turns off and alarm
     * turns on. The service's alarmEnabled field follows the alarm toggle at once.
     */
    @Test
    public void settingsTogglesFlipTheStoredValuesThatMainAndTheServiceRead() {
        SettingsActivity settings = start(SettingsActivity.class, null);
        assertEquals(R.drawable.btn_setting_toggle_on, toggleIcon(settings, R.id.imageAutoConnection));
        assertTrue(AppPreferences.isAutoConnection(app));
        assertEquals(R.drawable.btn_setting_toggle_off, toggleIcon(settings, R.id.imageLogView));
        assertFalse(AppPreferences.isLogView(app));
        assertEquals(R.drawable.btn_setting_toggle_on, toggleIcon(settings, R.id.imageAlarm));
        assertTrue(AppPreferences.isAlarm(app));
        assertTrue((Boolean) ReflectionHelpers.getField(service, "alarmEnabled"));

        ((Spinner) settings.findViewById(R.id.spinnerAlarmDistance)).setSelection(1);
        // idle runs the queued work so the spinner's selection listener has fired; position 1
        // stores 10, and the service's alarmRange follows.
        idle();
        assertEquals(10f, AppPreferences.getAlarmDistance(app), 0);
        assertEquals(10.0, (Double) ReflectionHelpers.getField(service, "alarmRange"), 0);
    }

    /**
     * Beacon mode writes command 0x31 with the stored code as upper-case hex ASCII and its length;
     * a code of 0x2b4, for example, would go as the three bytes '2', 'B', '4' with length 3.
     */
    @Test
    public void beaconModeSendsTheCodeDisconnectsAndShowsTheBeaconsDistanceAndBattery() {
        connectBand("1.0");
        SettingsActivity settings = start(SettingsActivity.class, null);
        settings.findViewById(R.id.btnChangeBeaconMode).performClick();
        int code = AppPreferences.getBeaconCode(app);
        byte[] hex = Integer.toHexString(code).toUpperCase().getBytes();
        byte[] packet = lastWrite();
        assertEquals(0x31, packet[1]);
        assertEquals(hex.length, packet[2]);
        assertTrue(Arrays.equals(hex, Arrays.copyOfRange(packet, 3, 3 + hex.length)));
        assertTrue(binder.isConnected());

        // The band stays connected until 1 s has passed; then the link drops and one beacon scan
        // starts.
        idleFor(1000);
        assertFalse(binder.isConnected());
        assertEquals(1, scans().size());
        // An advertisement whose code differs leaves the battery text at its dash placeholder.
        advertise(-60, beaconStructure(code ^ 1, 80));
        assertEquals("-", text(settings, R.id.textBattery));

        // With the matching code the battery shows as "80 %", and the location view gets distance
        // 2 for -60 dBm and a marker to draw.
        advertise(-60, beaconStructure(code, 80));
        assertEquals("80 %", text(settings, R.id.textBattery));
        View location = settings.findViewById(R.id.viewLocation);
        assertEquals(2, (int) (Integer) ReflectionHelpers.getField(location, "distance"));
        assertTrue(ReflectionHelpers.getField(location, "marker") != null);
    }

    /**
     * A BleService created fresh while beacon mode is on starts its own scan on creation, so the
     * count goes from 1 to 2; onDestroy then stops that extra instance.
     */
    @Test
    public void serviceResumesTheBeaconScanItWasLeftIn() {
        watchBeacon();
        assertEquals(1, scans().size());
        BleService restarted = org.robolectric.Robolectric.buildService(BleService.class).create().get();
        assertEquals(2, scans().size());
        restarted.onDestroy();
    }

    /**
     * With the alarm on, one close reading and two far ones start AlarmPopupActivity with the
     * out-of-range message. A single close reading does not close it; the second close reading
     * finishes it.
     */
    @Test
    public void beyondTheAlarmRangeOpensTheAlarmAndBackInRangeClosesIt() {
        binder.setAlarmEnabled(true);
        watchBeacon();
        beaconAt(-50, -100, -100);

        Intent popup = shadowOf(app).getNextStartedActivity();
        assertEquals(AlarmPopupActivity.class.getName(), popup.getComponent().getClassName());
        AlarmPopupActivity alarm = start(AlarmPopupActivity.class, popup);
        assertEquals(app.getString(R.string.message_alarm_out_of_range), text(alarm, R.id.textMessage));

        beaconAt(-50);
        assertFalse(alarm.isFinishing());
        beaconAt(-50);
        assertTrue(alarm.isFinishing());
    }

    @Test
    public void aBeaconNotSeenFor7sOpensTheNotDetectedAlarmAndOkClosesIt() {
        binder.setAlarmEnabled(true);
        watchBeacon();
        // enabling again while scanning keeps a single 1 s tick
        binder.setScanningEnabled(true);
        beaconAt(-50);
        // 6.5 s after the last reading no popup has started; one more second passes the 7 s limit,
        // which is checked on the 1 s tick.
        idleFor(6500);
        assertEquals(null, shadowOf(app).getNextStartedActivity());
        idleFor(1000);

        AlarmPopupActivity alarm = start(AlarmPopupActivity.class, shadowOf(app).getNextStartedActivity());
        assertEquals(app.getString(R.string.message_alarm_not_detected), text(alarm, R.id.textMessage));
        alarm.findViewById(R.id.btnOk).performClick();
        assertTrue(alarm.isFinishing());
    }

    @Test
    public void eachKeepAliveTickSetsTheNextOne() {
        watchBeacon();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // getNextScheduledAlarm removes the alarm it returns, so this call clears what beacon mode
        // scheduled. The start command must then schedule the next tick 2 s from the current
        // clock.
        alarms.getNextScheduledAlarm();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        service.onStartCommand(new Intent(app, BleService.class), 0, 2);
        assertEquals(SystemClock.elapsedRealtime() + 2000, alarms.getNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    public void beaconModeEndsWhenScanningCannotGoOn() {
        watchBeacon();
        // A scan failure turns the stored beacon-scan flag off and drops the scanner.
        scans().get(0).onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
        idle();
        assertFalse(AppSettings.isBeaconScanEnabled(app));
        assertEquals(null, ReflectionHelpers.getField(service, "beaconScanner"));

        // With Bluetooth off and scanning not always available, turning beacon mode on sets the
        // flag only until the queued work runs; after that the flag is cleared again.
        shadowOf(adapter).setEnabled(false);
        shadowOf(adapter).setBleScanAlwaysAvailable(false);
        watchBeacon();
        assertTrue(AppSettings.isBeaconScanEnabled(app));
        idle();
        assertFalse(AppSettings.isBeaconScanEnabled(app));
    }

    /**
     * Without setAlarmEnabled(true), the far readings that open the popup in the range test start
     * no activity.
     */
    @Test
    public void alarmOffOpensNoPopup() {
        watchBeacon();
        beaconAt(-50, -100, -100);
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    /**
     * The notification text follows the service's state: connected while linked, monitoring once
     * beacon mode runs, alerting after the far readings. The service stays in the foreground
     * throughout. The tap target moves from MainActivity to FinishActivity while alerting.
     */
    @Test
    public void statusNotificationShowsConnectedMonitoringAndAlerting() {
        connectBand("1.0");
        assertEquals(app.getString(R.string.statusbar_device_connected), statusText());
        assertFalse(shadowOf(service).isForegroundStopped());
        assertEquals(MainActivity.class.getName(), tapTarget());

        binder.setAlarmEnabled(true);
        binder.disconnect();
        idle();
        watchBeacon();
        assertEquals(app.getString(R.string.statusbar_device_monitoring), statusText());
        assertFalse(shadowOf(service).isForegroundStopped());

        beaconAt(-50, -100, -100);
        assertEquals(app.getString(R.string.statusbar_device_alerting), statusText());
        assertEquals(FinishActivity.class.getName(), tapTarget());
    }

    @Test
    public void distanceAveragesTheReadingsThereAre() {
        final List<Double> distances = new ArrayList<>();
        // Collects the distance extra of each BEACON_DETECT broadcast in arrival order; -1 would
        // mark a broadcast without one.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                distances.add(intent.getDoubleExtra(BleService.BEACON_DISTANCE, -1));
            }
        }, new IntentFilter(BleService.BEACON_DETECT));
        watchBeacon();
        // Only the last three readings are averaged: the fourth value is (-70 - 90 - 90) / 3,
        // about -83, rather than -77.5 for all four.
        beaconAt(-60, -70, -90, -90);
        // averages -60, -65, -73, -83
        assertEquals(Arrays.asList(2.0, 2.5, 3.5, 5.5), distances);
    }
}
