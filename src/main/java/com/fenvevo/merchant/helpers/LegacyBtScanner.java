/*
 * Scans for Bluetooth Smart readers with the pre-Lollipop BluetoothAdapter LE scan API. Start and
 * stop register this object as the LeScanCallback, and each advertisement is filtered in code
 * rather than by the platform. A device is reported only if its scan record lists at least one
 * service UUID and, in addition, it either matches the remembered address or, when no address is
 * remembered, advertises only UUIDs from the wanted set.
 */
package com.fenvevo.merchant.helpers;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Build;

import com.fenvevo.merchant.util.BluetoothUtils;
import com.fenvevo.readerlib.model.ReaderType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class LegacyBtScanner extends BaseBtSmartScanner
        implements BluetoothAdapter.LeScanCallback {

    public LegacyBtScanner(List<UUID> servicesUuid, ReaderType readerType, String previousAddress) {
        super(servicesUuid, readerType, previousAddress);
    }

    @Override
    protected void start() {
        //noinspection deprecation - new APIs are not supported below lollipop
        mBluetoothAdapter.startLeScan(this);
    }

    @Override
    protected void stop() {
        //noinspection deprecation - new APIs are not supported below lollipop
        mBluetoothAdapter.stopLeScan(this);
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        // Passing the parsed UUIDs through a HashSet removes duplicates; the set's iteration order
        // decides which UUID ends up first and is reported.
        List<UUID> currentServiceUuids = new ArrayList<UUID>(
                new HashSet<UUID>(BluetoothUtils.parseUUIDs(scanRecord)));

        if (currentServiceUuids.size() > 0) {
            // A remembered address replaces the UUID check, so a known reader is found even if it
            // advertises other services.
            if (mPreviousAddress != null) {
                if (mPreviousAddress.equals(device.getAddress())) {
                    onNewResult(device, rssi, currentServiceUuids.get(0));
                }
            } else {
                // Example: with wanted {A, B}, an advertisement of {A} passes, while {A, C} fails
                // because C is outside the wanted set.
                if (mServicesUuids.containsAll(currentServiceUuids)) {
                    onNewResult(device, rssi, currentServiceUuids.get(0));
                }
            }
        }
    }

}
