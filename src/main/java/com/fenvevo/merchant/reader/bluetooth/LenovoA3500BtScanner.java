package com.fenvevo.merchant.reader.bluetooth;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.os.Build;

import com.fenvevo.merchant.reader.util.BluetoothUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

/**
 * Scanner used when the device's Bluetooth stack is known to be broken.
 * Unlike {@link LegacyBtScanner}, results are reported even when no service UUID
 * could be parsed from the scan record; the UUID is then null.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class LenovoA3500BtScanner extends LegacyBtScanner {

    public LenovoA3500BtScanner(List<UUID> servicesUuids, String previousAddress) {
        super(servicesUuids, previousAddress);
    }

    // For broken devices only
    @Override
    public void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {

        List<UUID> uuids = new ArrayList<>(new HashSet<UUID>(BluetoothUtils.parseUUIDs(scanRecord)));

        if (mPreviousAddress != null) {
            if (mPreviousAddress.equals(bluetoothDevice.getAddress())) {
                UUID hd200uuid = uuids.isEmpty() ? null : uuids.get(0);
                onNewResult(bluetoothDevice, rssi, hd200uuid);
            }
        } else if (mServicesUuids.containsAll(uuids)) {
            UUID hd200uuid = uuids.isEmpty() ? null : uuids.get(0);
            onNewResult(bluetoothDevice, rssi, hd200uuid);
        }
    }
}
