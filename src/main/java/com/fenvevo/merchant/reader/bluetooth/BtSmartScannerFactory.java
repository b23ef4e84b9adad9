/*
 * Picks the Bluetooth low-energy scanner that suits the running device and returns it through the
 * BtSmartScanner interface.
 */
package com.fenvevo.merchant.reader.bluetooth;

import android.os.Build;

import com.fenvevo.merchant.reader.ReaderModuleCoreState;
import com.fenvevo.merchant.reader.helpers.BluetoothHelper;
import com.fenvevo.merchant.reader.util.BluetoothUtils;

import java.util.List;
import java.util.UUID;

import javax.inject.Inject;

public class BtSmartScannerFactory {

    @Inject
    BluetoothHelper mBluetoothHelper;

    @Inject
    BtSmartScannerFactory() {
        ReaderModuleCoreState.Instance().inject(this);
    }

    /**
     * Checks run in order: a device flagged by isBTBroken gets LenovoA3500BtScanner at any API
     * level, levels below LOLLIPOP get LegacyBtScanner, and all others get ModernBtSmartScanner.
     * For example, an unflagged API 19 device gets the legacy scanner.
     */
    public BtSmartScanner create(List<UUID> servicesUuids, String previousAddress) {
        if (BluetoothUtils.isBTBroken()) {
            return new LenovoA3500BtScanner(servicesUuids, previousAddress);
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return new LegacyBtScanner(servicesUuids, previousAddress);
        }

        return new ModernBtSmartScanner(mBluetoothHelper, servicesUuids, previousAddress);
    }
}
