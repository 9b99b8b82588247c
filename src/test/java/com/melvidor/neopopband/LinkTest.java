/*
 * Robolectric tests of the band connection as seen from MainActivity and SettingsActivity. They
 * cover scanning for bands that advertise the service UUID, connecting by hand or automatically to
 * the saved address, and the acknowledged send sequence. They also cover split long writes,
 * battery status frames, the log list and the back-button exit. The helpers are inherited from
 * BandTestSupport: advertise feeds a scan result, bandAccepts or connectBand completes a
 * connection with a firmware version, bandNotifies plays a notification from the band, and
 * lastWrite returns the newest packet written. idle and idleFor run queued and delayed work before
 * results are checked.
 */
package com.melvidor.neopopband;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.melvidor.neopopband.ble.gatt.BleGattClient;
import com.melvidor.neopopband.ble.scanner.NamedScanFragment;
import com.melvidor.neopopband.ble.scanner.ScanFragment;
import com.melvidor.neopopband.font.PatternEncoder;
import com.melvidor.neopopband.preference.AppPreferences;
import com.melvidor.noepopband_20180706.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

public class LinkTest extends BandTestSupport {

    /**
     * Reads a TextView under the given view as a String.
     */
    private static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Finds the scan dialog fragment by its tag; the FragmentManager gives null once it has been
     * dismissed.
     */
    private Fragment scanDialog(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentByTag("scan_fragment");
    }

    /**
     * Stores auto connection and the saved ADDRESS before MainActivity starts, so Connect opens
     * the named scan for that address instead of the full list.
     */
    private MainActivity openNamedScan() {
        AppPreferences.setAutoConnection(app, true);
        AppPreferences.setSavedDeviceAddress(app, ADDRESS);
        MainActivity main = start(MainActivity.class, null);
        main.findViewById(R.id.btnConnect).performClick();
        idle();
        return main;
    }

    /**
     * Builds a version-1 battery frame: command 0x30, length 3, the percentage, the millivolts low
     * byte first, an XOR checksum and the end marker. For example 3856 mV goes as 0x10, 0x0F. A
     * non-zero checksumError flips checksum bits so the frame fails its check.
     */
    private static byte[] batteryV1(int percent, int mv, int checksumError) {
        byte[] frame = {(byte) 0xFE, 0x30, 3, (byte) percent, (byte) mv, (byte) (mv >> 8), 0, (byte) 0xEF};
        frame[6] = (byte) (frame[1] ^ frame[2] ^ frame[3] ^ frame[4] ^ frame[5] ^ checksumError);
        return frame;
    }

    /**
     * The row shows name, address and RSSI. Choosing it stops scanning. Once the band accepts, the
     * screen shows it ready and enables Send, and a second press on the same button disconnects.
     */
    @Test
    public void connectListsTheBandConnectsItAndDisconnects() {
        MainActivity main = start(MainActivity.class, null);
        View screen = main.getWindow().getDecorView();
        main.findViewById(R.id.btnConnect).performClick();
        idle();
        ScanFragment scan = (ScanFragment) scanDialog(main);

        advertise(-61, serviceUuidStructure(BleGattClient.SERVICE_UUID));
        ListView list = ((AlertDialog) scan.getDialog()).getListView();
        assertEquals(NAME + "\n" + ADDRESS + "  -61 dBm", list.getAdapter().getItem(0));
        list.performItemClick(null, 0, 0);
        idle();
        assertTrue(scans().isEmpty());

        bandAccepts("1.0");
        assertEquals(NAME + " ready", text(screen, R.id.textDeviceName));
        assertEquals("Disconnect", text(screen, R.id.btnConnect));
        assertTrue(main.findViewById(R.id.btnSend).isEnabled());

        main.findViewById(R.id.btnConnect).performClick();
        idle();
        assertFalse(binder.isConnected());
        assertEquals("Connect", text(screen, R.id.btnConnect));
        assertFalse(main.findViewById(R.id.btnSend).isEnabled());
    }

    @Test
    public void connectWithBluetoothOffAsksToTurnItOnAndEnablesTheControlsOnceItIs() {
        shadowOf(adapter).setEnabled(false);
        MainActivity main = start(MainActivity.class, null);
        main.findViewById(R.id.btnConnect).performClick();
        // With Bluetooth off, Connect asks the system to enable it instead of opening a scan.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(main).getNextStartedActivityForResult().intent.getAction());

        shadowOf(adapter).setEnabled(true);
        // The screen reacts to the adapter's state broadcast; idle lets its receiver run before
        // the band connects.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        idle();
        connectBand("1.0");
        assertTrue(main.findViewById(R.id.btnSend).isEnabled());
        assertEquals("Disconnect", text(main.getWindow().getDecorView(), R.id.btnConnect));
    }

    @Test
    public void scanIgnoresDevicesWithoutTheService() {
        MainActivity main = start(MainActivity.class, null);
        main.findViewById(R.id.btnConnect).performClick();
        idle();
        // A device that advertises only the device-information UUID is filtered out, so the list
        // stays empty.
        advertise(-61, serviceUuidStructure(BleGattClient.DEVICE_INFO_UUID));
        assertTrue(((AlertDialog) ((ScanFragment) scanDialog(main)).getDialog()).getListView().getAdapter().isEmpty());
    }

    @Test
    public void autoConnectLooksForTheSavedBandAndConnectsIt() {
        MainActivity main = openNamedScan();
        assertTrue(scanDialog(main) instanceof NamedScanFragment);

        // The named scan connects to the saved address without a tap, and the dialog is gone once
        // the band accepts.
        advertise(-50, serviceUuidStructure(BleGattClient.SERVICE_UUID));
        bandAccepts("1.0");
        assertTrue(binder.isConnected());
        assertEquals(null, scanDialog(main));
    }

    @Test
    public void namedScansScanButtonOpensTheFullScan() {
        // The named scan's neutral button replaces it with the full ScanFragment under the same
        // tag.
        MainActivity main = openNamedScan();
        ((AlertDialog) ((NamedScanFragment) scanDialog(main)).getDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals(ScanFragment.class, scanDialog(main).getClass());
    }

    @Test
    public void sendWritesEachStepAfterTheBandsAckAndTheEndAckDisconnects() {
        MainActivity main = start(MainActivity.class, null);
        connectBand("1.0");
        ((Spinner) main.findViewById(R.id.spinnerPattern)).setSelection(2);
        ((TextView) main.findViewById(R.id.textMessage)).setText("hi");
        ((TextView) main.findViewById(R.id.textOwnerName)).setText("ANN");
        ((TextView) main.findViewById(R.id.textPetName)).setText("REX");
        ((TextView) main.findViewById(R.id.textPhoneNumber)).setText("123");
        ((TextView) main.findViewById(R.id.textRFID)).setText("9");
        main.findViewById(R.id.btnSend).performClick();
        // Send waits for the band's first notification, 0x00, before writing anything.
        bandNotifies((byte) 0x00);

        // Expected order of written commands: start 0x10, pattern 0x20, message 0x21, then 0x22 to
        // 0x25, and last 0x11, whose acknowledgement disconnects.
        int[] commands = {0x10, 0x20, 0x21, 0x22, 0x23, 0x24, 0x25, 0x11};
        byte[][] written = new byte[commands.length][];
        for (int i = 0; i < commands.length; i++) {
            written[i] = lastWrite();
            assertEquals(commands[i], written[i][1]);
            // The packet is read before acknowledging, because an acknowledgement triggers the
            // next write. Each is acknowledged with its command plus 0x80, e.g. FE 90 EF for 0x10.
            bandNotifies((byte) 0xFE, (byte) (0x80 | commands[i]), (byte) 0xEF);
        }
        assertFalse(binder.isConnected());
        // Spinner position 2 is sent as pattern number 6, and the message "hi" is upper-cased.
        assertArrayEquals(new byte[]{(byte) 0xFE, 0x20, 1, 6, 0x20 ^ 1 ^ 6, (byte) 0xEF}, written[1]);
        assertArrayEquals(new byte[]{(byte) 0xFE, 0x21, 2, 'H', 'I', 0x21 ^ 2 ^ 'H' ^ 'I', (byte) 0xEF}, written[2]);

        ListAdapter log = ((ListView) main.findViewById(R.id.listLog)).getAdapter();
        String lines = "";
        for (int i = 0; i < log.getCount(); i++)
            lines += log.getItem(i) + "\n";
        assertTrue(lines.contains("TX : START"));
        // Received frames are logged as hex without spaces; FEA0EF is the acknowledgement of
        // pattern command 0x20.
        assertTrue(lines.contains("RX : FEA0EF"));
        assertTrue(lines.contains("TX : END"));
    }

    /**
     * The editor's Send action on the RFID field starts the same sequence. On firmware 2, "AB"
     * under 0x21 encodes to 70 bytes: 4 header bytes, 64 glyph bytes, the checksum and the end
     * marker. These go out as pieces of 20, 20, 20 and 10 bytes, 100 ms apart.
     */
    @Test
    public void keyboardSendStartsTheSequenceAndLongPacketsGoIn20BytePieces100msApart() {
        MainActivity main = start(MainActivity.class, null);
        connectBand("2.0");
        ((TextView) main.findViewById(R.id.textMessage)).setText("AB");
        ((TextView) main.findViewById(R.id.textRFID)).onEditorAction(EditorInfo.IME_ACTION_SEND);
        bandNotifies((byte) 0x00);
        bandNotifies((byte) 0xFE, (byte) 0x90, (byte) 0xEF);
        bandNotifies((byte) 0xFE, (byte) 0xA0, (byte) 0xEF);

        byte[] message = PatternEncoder.getInstance(app).encode((byte) 0x21, "AB", 2);
        assertEquals(70, message.length);
        // Each piece is checked as the newest write, then 100 ms passes so the next piece goes
        // out.
        for (int offset = 0; offset < 70; offset += 20) {
            assertArrayEquals(Arrays.copyOfRange(message, offset, Math.min(70, offset + 20)), lastWrite());
            idleFor(100);
        }
    }

    /**
     * Destroying MainActivity in the middle of the piecewise message write must cancel the pieces
     * still pending: a second later the main looper has no task left to run.
     */
    @Test
    public void closingMainMidWayThroughAPiecewiseWriteLeavesNoRetryBehind() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        connectBand("2.0");
        controller.get().findViewById(R.id.btnSend).performClick();
        bandNotifies((byte) 0x00);
        bandNotifies((byte) 0xFE, (byte) 0x90, (byte) 0xEF);
        bandNotifies((byte) 0xFE, (byte) 0xA0, (byte) 0xEF);
        controller.pause().stop().destroy();
        idleFor(1000);
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void batteryFramesReachSettingsAndBadChecksumsAreIgnored() {
        MainActivity main = start(MainActivity.class, null);
        connectBand("1.0");
        // The second frame has a bad checksum, so only the first frame's 77 % and 3856 mV reach
        // Settings through the intent extras.
        bandNotifies(batteryV1(77, 3856, 0));
        bandNotifies(batteryV1(20, 3000, 1));
        main.findViewById(R.id.btnSettings).performClick();

        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(77, settings.getIntExtra("com.melvidor.noepopband.EXTRA_BATTERY_PERCENT", -1));
        assertEquals(3856, settings.getIntExtra("com.melvidor.noepopband.EXTRA_BATTERY_MV", -1));
        SettingsActivity screen = start(SettingsActivity.class, settings);
        assertEquals("77 %", text(screen.getWindow().getDecorView(), R.id.textBattery));
    }

    @Test
    public void protocol2FramesAreReadByMainAndBySettingsOwnStatusRequest() {
        MainActivity main = start(MainActivity.class, null);
        connectBand("2.0");
        // In this firmware-2 frame the percentage is the byte after the 9, here 55; the checksum
        // XORs every byte from the command to the last data byte.
        byte[] frame = {(byte) 0xFE, 0x30, 3, 9, 55, 0x10, 0x0E, 0, (byte) 0xEF};
        frame[7] = (byte) (0x30 ^ 3 ^ 9 ^ 55 ^ 0x10 ^ 0x0E);
        bandNotifies(frame);
        main.findViewById(R.id.btnSettings).performClick();
        assertEquals(55, shadowOf(app).getNextStartedActivity().getIntExtra("com.melvidor.noepopband.EXTRA_BATTERY_PERCENT", -1));

        // the band reports ready to screens not yet bound to the service
        ActivityController<MainActivity> earlyMain = Robolectric.buildActivity(MainActivity.class).create();
        ActivityController<SettingsActivity> earlySettings = Robolectric.buildActivity(SettingsActivity.class).create();
        // Sent synchronously, so the receivers of the created but unbound screens run at once; the
        // test goes on only if neither throws.
        LocalBroadcastManager.getInstance(app).sendBroadcastSync(new Intent("com.melvidor.noepopband.DEVICE_READY"));
        earlyMain.destroy();
        earlySettings.destroy();

        // Changing the percentage to 42 also corrects the checksum by XORing out 55 and XORing in
        // 42. The frame is left as the characteristic's value, so SettingsActivity gets it through
        // its own status request rather than a notification.
        frame[4] = 42;
        frame[7] ^= 55 ^ 42;
        dataCharacteristic.setValue(frame);
        SettingsActivity settings = start(SettingsActivity.class, null);
        assertEquals("42 %", text(settings.getWindow().getDecorView(), R.id.textBattery));
    }

    @Test
    public void logViewOffShowsTheBackgroundInstead() {
        AppPreferences.setLogView(app, false);
        MainActivity main = start(MainActivity.class, null);
        // With log view off the log list is gone and the background image shows in its place.
        assertEquals(View.GONE, main.findViewById(R.id.listLog).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.imageBackground).getVisibility());
    }

    @Test
    public void logKeepsTheNewest100Lines() {
        MainActivity main = start(MainActivity.class, null);
        for (int i = 0; i < 105; i++)
            main.appendLog("line " + i, 0);
        ListAdapter log = ((ListView) main.findViewById(R.id.listLog)).getAdapter();
        assertEquals(100, log.getCount());
        assertTrue(((String) log.getItem(0)).endsWith("line 5"));
    }

    @Test
    public void backTwiceWithin2sDisconnectsAndCloses() {
        MainActivity main = start(MainActivity.class, null);
        connectBand("1.0");
        // The first Back only shows the closing toast; a second Back finishes the activity and
        // disconnects the band.
        main.onBackPressed();
        assertEquals(app.getString(R.string.app_close_message), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());

        main.onBackPressed();
        idle();
        assertTrue(main.isFinishing());
        assertFalse(binder.isConnected());
    }
}
