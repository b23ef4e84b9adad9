/*
 * Scans for Bluetooth LE readers and passes each device, its RSSI and its first advertised service
 * UUID to the base class through onNewResult. start() builds the scan filters and a callback, and
 * stop() ends the scan with that same callback, so stop() depends on an earlier start(). A
 * registration failure triggers one Bluetooth toggle and a rescan; mIsBluetoothToggled is never
 * reset here, so that recovery runs at most once per scanner.
 */
package com.fenvevo.merchant.reader.bluetooth;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Build;
import android.os.ParcelUuid;

import com.fenvevo.merchant.reader.ReaderModuleCoreState;
import com.fenvevo.merchant.reader.helpers.BluetoothHelper;
import com.fenvevo.merchant.reader.helpers.BluetoothStateChangeHelper;

import e3.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.inject.Inject;

/**
 * Modern BTSmartScanner for devices supporting bluetooth smart
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ModernBtSmartScanner extends BaseBtSmartScanner {

    private BluetoothLeScanner mLeScanner;
    private ScanCallback mScanCallback;
    /**
     * Set when the recovery toggle begins, so a second registration failure aborts instead of
     * toggling again.
     */
    private boolean mIsBluetoothToggled;
    /**
     * Set by injection rather than by the constructor; only the registration-failure path uses it.
     */
    @Inject
    BluetoothStateChangeHelper mBluetoothStateChangeHelper;
    private BluetoothHelper mBluetoothHelper;

    @Inject
    public ModernBtSmartScanner(BluetoothHelper bluetoothHelper,
                                List<UUID> supportedServiceIds,
                                String previousAddress) {
        super(supportedServiceIds, previousAddress);

        ReaderModuleCoreState.Instance().inject(this);

        mBluetoothHelper = bluetoothHelper;
    }

    /**
     * Counts as on only for STATE_ON, so a turning-on or turning-off adapter is treated as off.
     */
    private boolean isAdapterOn() {
        return mBluetoothAdapter != null && mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON;
    }

    @Override
    protected void start() {
        Logger.log("start()");

        if (!isAdapterOn()) {
            Logger.log("Adapter is off when trying to start scanning. Skipping. Adapter is null=" + (mBluetoothAdapter == null));
            if (mBluetoothAdapter != null) {
                Logger.log("Adapter state=" + mBluetoothAdapter.getState());
            }
            return;
        }

        mLeScanner = mBluetoothAdapter.getBluetoothLeScanner();

        // Low-latency mode trades battery for the fastest discovery.
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();

        List<ScanFilter> filters = new ArrayList<>();

        // A remembered address narrows the scan to that single device; otherwise each supported
        // UUID gets its own filter, and a reader matching any of them is reported.
        if (mPreviousAddress != null) {
            // search if reader is still available
            filters.add(new ScanFilter.Builder().setDeviceAddress(mPreviousAddress).build());
        } else {
            // normal search
            for (UUID id : mServicesUuids) {
                filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(id)).build());
            }
        }

        mScanCallback = new ScanCallback() {
            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                for (ScanResult result : results) {
                    // Records with no service UUIDs are dropped, and only the first UUID is passed
                    // on.
                    if (result.getScanRecord().getServiceUuids() != null)
                        onNewResult(result.getDevice(), result.getRssi(), result.getScanRecord().getServiceUuids().get(0).getUuid());
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                super.onScanFailed(errorCode);

                Logger.log("onScanFailed() " + String.valueOf(errorCode));

                // Only the first registration failure is retried; any other error code, or a
                // repeat failure, aborts the scan.
                if (errorCode == ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED && !mIsBluetoothToggled) {
                    // the BT stack is broken: toggle bluetooth once and retry the scan
                    Logger.log("SCAN_FAILED_APPLICATION_REGISTRATION_FAILED - BT stack is broken");
                    // The toggle waits for the stop listener and the restart waits for onComplete,
                    // so stop, toggle and rescan run strictly in order.
                    stopScan(new BtSmartScanner.ScanStopListener() {
                        @Override
                        public void onScanStopped() {
                            Logger.log("Toggling the bluetooth and trying to recover");
                            mIsBluetoothToggled = true;
                            mBluetoothStateChangeHelper
                                    .toggleBluetooth(mBluetoothHelper, new BluetoothStateChangeHelper.Callback() {
                                        @Override
                                        public void onComplete() {
                                            startScan(mCallback);
                                        }
                                    });
                        }
                    });
                } else {
                    Logger.log("Scan failed for unknown reason");
                    abortScan();
                }
            }

            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                if (result.getScanRecord().getServiceUuids() != null)
                    onNewResult(result.getDevice(), result.getRssi(), result.getScanRecord().getServiceUuids().get(0).getUuid());
            }
        };

        // The callback stays in mScanCallback because stopScan must receive the same object.
        mLeScanner.startScan(filters, settings, mScanCallback);
    }

    @Override
    protected void stop() {
        Logger.log("stop()");

        // With the adapter off, stopScan is skipped and mScanCallback stays set.
        if (!isAdapterOn()) {
            Logger.warn("Adapter was turned off while scanning. Skipping.");
            return;
        }

        // This happens when stop() runs without start() having reached getBluetoothLeScanner; it
        // is reported to the crash tracker rather than thrown.
        if (mLeScanner == null) {
            Logger.log("Trying to stop scan but adapter was turned off when trying to start scanning. Nothing to stop. Returning.");
            mCrashTracker.logException(new NullPointerException("BtAdapterOnAndScannerNullStopScan"));
            return;
        }

        mLeScanner.stopScan(mScanCallback);

        mScanCallback = null;
    }
}
