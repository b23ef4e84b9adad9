package com.fenvevo.merchant.helpers;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.os.Build;

import com.fenvevo.merchant.util.BluetoothUtils;
import com.fenvevo.readerlib.model.ReaderType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

/**
 * BTScanner for Lenovo A3500 devices
 *
 * Unlike the default legacy scanner, results are also reported when no service UUIDs could be
 * parsed from the scan record; the UUID passed to onNewResult is then null.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class LenovoA3500BtScanner extends LegacyBtScanner {

    public LenovoA3500BtScanner(List<UUID> servicesUuid, ReaderType readerType,
            String previousAddress) {
        super(servicesUuid, readerType, previousAddress);
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        List<UUID> currentServiceUuids = new ArrayList<UUID>(
                new HashSet<UUID>(BluetoothUtils.parseUUIDs(scanRecord)));

        if (mPreviousAddress != null) {
            if (mPreviousAddress.equals(device.getAddress())) {
                onNewResult(device, rssi,
                        !currentServiceUuids.isEmpty() ? currentServiceUuids.get(0) : null);
            }
        } else {
            if (mServicesUuids.containsAll(currentServiceUuids)) {
                onNewResult(device, rssi,
                        !currentServiceUuids.isEmpty() ? currentServiceUuids.get(0) : null);
            }
        }
    }
}
