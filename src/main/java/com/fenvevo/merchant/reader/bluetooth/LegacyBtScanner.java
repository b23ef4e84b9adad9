/*
 * Scans through BluetoothAdapter's startLeScan callback and filters each advertisement by its
 * parsed service UUIDs before passing it to onNewResult.
 */
package com.fenvevo.merchant.reader.bluetooth;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Build;

import com.fenvevo.merchant.reader.util.BluetoothUtils;

import e3.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class LegacyBtScanner extends BaseBtSmartScanner implements BluetoothAdapter.LeScanCallback {

    public LegacyBtScanner(List<UUID> servicesUuids, String previousAddress) {
        super(servicesUuids, previousAddress);
    }

    @Override
    public void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {

        // The HashSet drops repeated UUIDs but has no set order, so when several UUIDs are
        // present, get(0) is not necessarily the first one advertised.
        List<UUID> uuids = new ArrayList<>(new HashSet<UUID>(BluetoothUtils.parseUUIDs(scanRecord)));

        // Advertisements with no parsed UUID are skipped.
        if (uuids.size() <= 0) {
            return;
        }

        // A remembered address overrides UUID filtering: only that device is reported, whatever
        // UUIDs it advertises.
        if (mPreviousAddress != null) {
            if (mPreviousAddress.equals(bluetoothDevice.getAddress())) {
                onNewResult(bluetoothDevice, rssi, uuids.get(0));
            }
        } else if (mServicesUuids.containsAll(uuids)) {
            onNewResult(bluetoothDevice, rssi, uuids.get(0));
        }
    }

    // ============================
    // BaseBtSmartScanner
    // ============================

    @Override
    protected void start() {
        // With no adapter, the round runs to its timeout and finds nothing.
        if (mBluetoothAdapter == null) {
            Logger.n("Device supports Bluetooth, but no adapter is available. Handling like scan is started.");
            return;
        }

        mBluetoothAdapter.startLeScan(this);
    }

    @Override
    protected void stop() {
        if (mBluetoothAdapter == null) {
            Logger.n("Device supports Bluetooth, but no adapter is available. Handling like scan is stopped.");
            return;
        }

        mBluetoothAdapter.stopLeScan(this);
    }
}
