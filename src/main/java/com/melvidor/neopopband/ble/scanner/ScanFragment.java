/*
 * Runs a BLE scan filtered by service UUID for as long as the dialog is started, and shows each
 * device as one row. results and the adapter's rows are kept in the same order, so a tapped row
 * index picks its ScanResult directly. Subclasses change the scan through createFilter() and
 * onDeviceFound(), and stopScan() ends it early.
 */
package com.melvidor.neopopband.ble.scanner;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.ParcelUuid;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.ArrayAdapter;

import com.melvidor.noepopband_20180706.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Lists the devices that advertise the given service UUID (name, address, RSSI) while it is
 * shown, and hands the chosen one to the activity, which implements ScanListener.
 */
public class ScanFragment extends DialogFragment {

    public interface ScanListener {
        void onDeviceSelected(BluetoothDevice device, String rssi);

        void onScanCancelled();

        void onScanDismissed();
    }

    /**
     * Protected so that subclasses can read the UUID and add their own arguments to the same
     * Bundle.
     */
    protected static final String ARG_UUID = "uuid";

    /**
     * Holds one ScanResult per address, in the order first seen; row i of the adapter always shows
     * entry i.
     */
    private final List<ScanResult> results = new ArrayList<ScanResult>();
    private ArrayAdapter<String> adapter;
    private BluetoothLeScanner scanner;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            onDeviceFound(result);
        }
    };

    public static ScanFragment newInstance(UUID uuid) {
        ScanFragment fragment = new ScanFragment();
        fragment.setArguments(createArguments(uuid));
        return fragment;
    }

    protected static Bundle createArguments(UUID uuid) {
        Bundle args = new Bundle();
        args.putParcelable(ARG_UUID, new ParcelUuid(uuid));
        return args;
    }

    protected ScanFilter.Builder createFilter() {
        // The UUID arrives as a ParcelUuid, the form a Bundle can hold.
        return new ScanFilter.Builder().setServiceUuid((ParcelUuid) getArguments().getParcelable(ARG_UUID));
    }

    /** A device seen again replaces its row, so its RSSI stays current. */
    protected void onDeviceFound(ScanResult result) {
        String address = result.getDevice().getAddress();
        int index = 0;
        // Linear search by address. With results for A and B, a new result from B gives index 1
        // and replaces that entry. One from C gives index 2, equal to the size, and is appended.
        while (index < results.size() && !results.get(index).getDevice().getAddress().equals(address))
            index++;
        if (index < results.size())
            results.set(index, result);
        else
            results.add(result);

        // All rows are rebuilt from results, so their order keeps matching the list.
        adapter.clear();
        for (ScanResult each : results) {
            String name = each.getDevice().getName();
            // A nameless device shows "-". A named one shows, for example, "Band-1" on one line,
            // then "00:11:22:33:44:55  -60 dBm".
            adapter.add((name == null ? "-" : name) + "\n" + each.getDevice().getAddress() + "  " + each.getRssi() + " dBm");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Created here, before onStart() starts the scan, so onDeviceFound always has an adapter
        // to fill.
        adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.scanner_title)
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ScanResult chosen = results.get(which);
                        ((ScanListener) getActivity()).onDeviceSelected(chosen.getDevice(), String.valueOf(chosen.getRssi()));
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((ScanListener) getActivity()).onScanCancelled();
                    }
                })
                .create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // A new scanner is fetched each time the fragment starts. With none available nothing is
        // scanned and the list stays empty.
        scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        if (scanner != null)
            scanner.startScan(Collections.singletonList(createFilter().build()),
                    new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scanCallback);
    }

    @Override
    public void onStop() {
        // Stopping here ends the scan whenever the dialog leaves the screen, not only on
        // dismissal.
        stopScan();
        super.onStop();
    }

    protected void stopScan() {
        if (scanner != null)
            scanner.stopScan(scanCallback);
        // Cleared so that a second stopScan(), such as onStop after a subclass already stopped,
        // does nothing.
        scanner = null;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The dialog is also dismissed when its activity is torn down, after the fragment left it.
        if (getActivity() != null)
            ((ScanListener) getActivity()).onScanDismissed();
    }
}
