/*
 * Narrows the parent's scan dialog to one address and connects to the first result instead of
 * listing it. The hosting activity must implement both NamedScanListener and
 * ScanFragment.ScanListener, since dismissing still runs the parent's onDismiss.
 */
package com.melvidor.neopopband.ble.scanner;

import android.app.Dialog;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.melvidor.noepopband_20180706.R;

import java.util.UUID;

/**
 * Looks for one saved band by its address and hands that address to the activity, which
 * implements NamedScanListener, as soon as the band is seen. Its Scan button asks for the full
 * scan instead.
 */
public class NamedScanFragment extends ScanFragment {

    public interface NamedScanListener {
        void onNamedDeviceSelected(String address, String rssi);

        void onScanRequested();

        void onScanCancelled();
    }

    private static final String ARG_ADDRESS = "address";

    /**
     * Never reset, so this fragment hands over at most one address.
     */
    private boolean found = false;

    public static NamedScanFragment newInstance(UUID uuid, String address) {
        NamedScanFragment fragment = new NamedScanFragment();
        Bundle args = createArguments(uuid);
        args.putString(ARG_ADDRESS, address);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected ScanFilter.Builder createFilter() {
        // Both conditions apply: the device must advertise the service UUID and have the saved
        // address.
        return super.createFilter().setDeviceAddress(getArguments().getString(ARG_ADDRESS));
    }

    @Override
    protected void onDeviceFound(ScanResult result) {
        // Later results of the same scan may still be queued; only the first one connects.
        if (found)
            return;
        found = true;
        // Stopping the scan first ends further deliveries to this fragment.
        stopScan();
        // The listener is taken before dismiss(), which starts removing the fragment from its
        // activity.
        NamedScanListener listener = (NamedScanListener) getActivity();
        dismiss();
        // The RSSI goes over as text, the same way ScanListener receives it.
        listener.onNamedDeviceSelected(result.getDevice().getAddress(), String.valueOf(result.getRssi()));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.scanner_named_title)
                .setMessage(getArguments().getString(ARG_ADDRESS))
                .setNeutralButton(R.string.scanner_scan, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((NamedScanListener) getActivity()).onScanRequested();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((NamedScanListener) getActivity()).onScanCancelled();
                    }
                })
                .create();
    }
}
