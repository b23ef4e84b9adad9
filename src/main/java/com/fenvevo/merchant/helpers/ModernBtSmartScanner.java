/*
 * Scans for Bluetooth Smart readers on Lollipop and later through BluetoothLeScanner, with
 * filtering done by the platform. A remembered device address gives a single address filter;
 * otherwise there is one service-UUID filter per wanted service. start builds the filters, the
 * settings and a fresh ScanCallback, and stop unregisters that callback; both return early if the
 * adapter is not on. A registration failure triggers one Bluetooth toggle and a restart, tracked
 * by a flag, while any other failure aborts the scan.
 */
package com.fenvevo.merchant.helpers;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Build;
import android.os.ParcelUuid;

import com.fenvevo.android.logging.Log;
import com.fenvevo.readerlib.model.ReaderType;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class ModernBtSmartScanner extends BaseBtSmartScanner {

    /**
     * Scanner taken from the adapter at each start; stop needs it to unregister the callback.
     */
    private BluetoothLeScanner mLeScanner;
    /**
     * Callback of the running scan; it is null before the first start and cleared by a successful
     * stop, which makes a second stop return early.
     */
    private ScanCallback mScanCallback;

    /**
     * Set once a Bluetooth toggle has been tried after a registration failure, so a second such
     * failure aborts instead of toggling again; nothing in this class resets it.
     */
    private boolean mIsBluetoothToggled;
    private BluetoothHelper mBluetoothHelper;

    public ModernBtSmartScanner(BluetoothHelper bluetoothHelper, List<UUID> servicesUuid,
            ReaderType readerType, String previousAddress) {
        super(servicesUuid, readerType, previousAddress);
        mBluetoothHelper = bluetoothHelper;
    }

    /**
     * A null adapter counts as off, so start and stop skip their work instead of throwing.
     */
    private boolean isAdapterOn() {
        return mBluetoothAdapter != null && mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON;
    }

    @Override
    protected void start() {
        // Check if the adapter was turned off in the meantime
        if (!isAdapterOn()) {
            Log.w("Adapter was turned off before start. Skipping.");
            return;
        }
        mLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
        // Low-latency mode scans continuously for the fastest discovery, at a higher power cost.
        ScanSettings scanSettings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();

        List<ScanFilter> scanFilters = new ArrayList<ScanFilter>();
        // The platform passes a result that matches any one filter. With an address, only that
        // device gets through; otherwise a device advertising any one wanted UUID passes, unlike
        // the legacy scanner, which requires all advertised UUIDs to be wanted. An empty services
        // list gives no filters, which lets every device through.
        if (mPreviousAddress != null) {
            scanFilters.add(new ScanFilter.Builder().setDeviceAddress(mPreviousAddress).build());
        } else {
            for (UUID serviceUuid : mServicesUuids) {
                scanFilters.add(new ScanFilter.Builder()
                        .setServiceUuid(new ParcelUuid(serviceUuid)).build());
            }
        }

        // A new callback is made on each start, so stop unregisters exactly the one registered
        // here.
        mScanCallback = new ScanCallback() {
            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                for (ScanResult result : results) {
                    // Results whose record lists no service UUIDs are skipped; for the others the
                    // first listed UUID is reported.
                    if (result.getScanRecord().getServiceUuids() == null) {
                        continue;
                    }
                    onNewResult(result.getDevice(), result.getRssi(),
                            result.getScanRecord().getServiceUuids().get(0).getUuid());
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                super.onScanFailed(errorCode);

                // Example: on the first registration failure the flag is false, so the scan is
                // stopped, Bluetooth is toggled once and the scan is restarted; a repeated failure
                // finds the flag true and aborts.
                if (errorCode == SCAN_FAILED_APPLICATION_REGISTRATION_FAILED && !mIsBluetoothToggled) {
                    stopScan(new BtSmartScanner.ScanStopListener() {
                        @Override
                        public void onScanStopped() {
                            // The flag is set before toggling, so a failure of the restarted scan
                            // cannot trigger another toggle.
                            mIsBluetoothToggled = true;
                            BluetoothStateChangeHelper.toggleBluetooth(mBluetoothHelper,
                                    new BluetoothStateChangeHelper.Callback() {
                                        // Restarts with the base scanner's stored callback, so
                                        // results still reach the same receiver as before the
                                        // toggle.
                                        @Override
                                        public void onComplete() {
                                            // restart the scan again
                                            startScan(mCallback);
                                        }
                                    });
                        }
                    });
                } else {
                    // Abort the scan on any other failure
                    abortScan();
                }

            }

            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                if (result.getScanRecord().getServiceUuids() == null) {
                    return;
                }
                onNewResult(result.getDevice(), result.getRssi(),
                        result.getScanRecord().getServiceUuids().get(0).getUuid());
            }
        };

        // Registration failures arrive asynchronously through onScanFailed above.
        mLeScanner.startScan(scanFilters, scanSettings, mScanCallback);
    }

    @Override
    protected void stop() {
        // Check if the adapter was turned off in the meantime
        if (!isAdapterOn()) {
            Log.w("Adapter was turned off while scanning. Skipping.");
            return;
        }
        // There is nothing to stop if start never registered a callback.
        if (mLeScanner == null || mScanCallback == null) {
            return;
        }
        mLeScanner.stopScan(mScanCallback);
        // Clearing the callback makes a repeated stop return early.
        mScanCallback = null;
    }
}
