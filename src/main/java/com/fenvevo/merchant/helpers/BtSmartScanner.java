package com.fenvevo.merchant.helpers;

import java.util.List;

/** A scan for Bluetooth Smart card readers; the scanners of the Android versions implement it. */
public interface BtSmartScanner {

    void startScan(Callback callback);

    void stopScan(ScanStopListener listener);

    /** Gets the readers each scan round found. */
    interface Callback {
        void onScanResult(List<ScannedGarneTecBluetoothDevice> devices);
    }

    /** Told when a scan has stopped. */
    interface ScanStopListener {
        void onScanStopped();
    }
}
