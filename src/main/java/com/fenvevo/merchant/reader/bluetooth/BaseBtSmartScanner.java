/*
 * Runs a Bluetooth low-energy scan for card readers in rounds of up to 3000 ms, repeats rounds
 * that find nothing, and hands a sorted device list to a callback. startScan and stopScan must run
 * on the main thread. They start and stop a "BT-Scanner" HandlerThread, which runs the subclass
 * start and stop hooks and collects the results that onNewResult sends as messages. A round ends
 * through stopScan, either by the main-thread timeout or when Bluetooth is switched off. The
 * scanner is its own stop listener, so onScanStopped, called on the main thread, decides between
 * another round and delivering the results.
 */
package com.fenvevo.merchant.reader.bluetooth;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import c3.AnalyticsTracker;

import com.fenvevo.base.analytics.reporting.CrashTracker;
import com.fenvevo.merchant.reader.ReaderModuleCoreState;
import com.fenvevo.merchant.reader.tracking.ReaderMonitoringTracking;

import e3.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.inject.Inject;

public abstract class BaseBtSmartScanner implements Handler.Callback, BtSmartScanner, BtSmartScanner.ScanStopListener {

    private static final int SCAN_PERIOD = 3000;
    /**
     * Results weaker than this RSSI in dBm are dropped; for example, -90 is discarded and -80 is
     * kept.
     */
    private static final int RSSI_THRESHOLD = -85;
    /**
     * Empty rounds run back to back, and after the fifth empty round an empty list is reported.
     */
    private static final int MAX_SCAN_ATTEMPTS = 5;

    private static final int MSG_START = 1;
    private static final int MSG_NEW_RESULT = 2;
    private static final int MSG_STOP = 3;

    protected List<UUID> mServicesUuids;
    protected String mPreviousAddress;
    protected BluetoothAdapter mBluetoothAdapter;

    /* scanner thread */
    private HandlerThread mHandlerThread;
    private Handler mHandler;
    /**
     * Created in startScan on the main thread, so the timeout runnable runs on the main looper,
     * where stopScan requires it.
     */
    private Handler mTimeoutHandler;

    /* all mutable state vars */
    private final Set<ScannedCardReaderDevice> mDevices = new HashSet<>();
    private boolean mIsScanning;
    /**
     * Set when the scan is aborted, so that onScanStopped delivers what it has instead of
     * retrying.
     */
    private boolean mIsAborted;
    private int mScanCount;
    /**
     * True only for the startScan call that onScanStopped makes as a retry; it keeps the device
     * set and the round count.
     */
    private boolean mIsRetry;
    /**
     * Stays set for the whole scan and is cleared once results are delivered; onScanStopped does
     * nothing while it is null.
     */
    protected Callback mCallback;
    private ScanStopListener mScanStopListener;
    private BluetoothReceiver mBluetoothReceiver;

    @Inject
    AnalyticsTracker mAnalyticsTracker;
    @Inject
    CrashTracker mCrashTracker;

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    protected BaseBtSmartScanner(List<UUID> servicesUuids, String previousAddress) {
        mServicesUuids = servicesUuids;
        mPreviousAddress = previousAddress;
        // BluetoothManager needs API 18, which explains the TargetApi annotation; subclasses check
        // for a null adapter.
        final BluetoothManager manager = (BluetoothManager) ReaderModuleCoreState.Instance().getContext().getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = manager.getAdapter();

        ReaderModuleCoreState.Instance().inject(this);
    }

    private void ensureMainThread() {
        if (Looper.getMainLooper() != Looper.myLooper()) {
            throw new IllegalStateException("Must be called from main thread");
        }
    }

    private class BluetoothReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only OFF and TURNING_OFF abort the scan. The receiver runs on the main thread, as
            // the stopScan call inside abortScan requires.
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                if (state == BluetoothAdapter.STATE_OFF || state == BluetoothAdapter.STATE_TURNING_OFF) {
                    Logger.a("Bluetooth was turned off while scanning");
                    abortScan();
                }
            }
        }
    }

    private void handleNewResult(ScannedCardReaderDevice device) {
        // Devices without a name or an address are dropped before the RSSI check.
        if (device.getName() == null || device.getAddress() == null) {
            Logger.b("Device information incomplete");
            return;
        }

        // Devices with a weak signal are discarded
        if (device.getRssi() < RSSI_THRESHOLD) {
            return;
        }

        // Duplicates are ignored by the set
        mDevices.add(device);
    }

    /**
     * Runs on the scanner thread for MSG_STOP. Pending timeouts and messages are discarded and
     * both handlers are nulled before the subclass stop hook runs. The listener call is posted to
     * the main thread, and the thread is quit last.
     */
    private synchronized void handleStop() {
        Logger.a("handleStop()");
        mTimeoutHandler.removeCallbacksAndMessages(null);
        mHandler.removeCallbacksAndMessages(null);
        mHandler = null;
        mTimeoutHandler = null;

        stop();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mScanStopListener.onScanStopped();
                mScanStopListener = null;
            }
        });

        mHandlerThread.quit();
        mHandlerThread = null;
    }

    private void installTimeout() {
        mTimeoutHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The round may already have been stopped by abortScan or by an explicit stopScan,
                // and then the timeout does nothing.
                if (mIsScanning) {
                    Logger.a("Bluetooth scan timeout");
                    stopScan(BaseBtSmartScanner.this);
                }
            }
        }, SCAN_PERIOD);
    }

    /**
     * Called on the scanner thread for MSG_START; subclasses begin the platform scan here and pass
     * each hit to onNewResult.
     */
    protected abstract void start();

    protected abstract void stop();

    private String translateMessage(int what) {
        switch (what) {
            case MSG_START:
                return "MSG_START";
            case MSG_STOP:
                return "MSG_STOP";
            case MSG_NEW_RESULT:
                return "MSG_NEW_RESULT";
            default:
                throw new IllegalStateException("unknown message: " + what);
        }
    }

    protected void abortScan() {
        Logger.a("Aborting the scanning and returning any result found so far");
        mIsAborted = true;
        stopScan(this);
    }

    // ================
    // Handler.Callback
    // ================

    @Override
    public boolean handleMessage(Message msg) {
        Logger.a("handleMessage: " + translateMessage(msg.what));
        switch (msg.what) {
            case MSG_START:
                start();
                return true;
            case MSG_NEW_RESULT:
                handleNewResult((ScannedCardReaderDevice) msg.obj);
                return true;
            case MSG_STOP:
                handleStop();
                return true;
            default:
                return false;
        }
    }

    // =================
    // BtSmartScanner
    // =================

    @Override
    public synchronized void startScan(BtSmartScanner.Callback callback) {
        ensureMainThread();
        // A start while a round is running is ignored, and the first caller's callback is kept.
        if (mIsScanning) {
            Logger.n("Scanning already in progress");
            return;
        }

        Logger.a("Starting bluetooth scanning");
        mIsScanning = true;
        // A fresh scan clears old devices and the round count; a retry keeps them so that the
        // count can reach the limit.
        if (!mIsRetry) {
            mDevices.clear();
            mScanCount = 0;
        }
        mIsRetry = false;
        mCallback = callback;

        // Each round gets a new thread, because handleStop quits the previous one.
        mHandlerThread = new HandlerThread("BT-Scanner");
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper(), this);
        mTimeoutHandler = new Handler();
        mIsAborted = false;

        installTimeout();
        registerBluetoothReceiver();
        // The timeout is already in place, so the round ends even if start() never reports
        // anything.
        mHandler.obtainMessage(MSG_START, callback).sendToTarget();
    }

    @Override
    public synchronized void stopScan(ScanStopListener listener) {
        ensureMainThread();
        // Stopping an idle scanner calls the listener at once on the caller's thread.
        if (!mIsScanning) {
            Logger.a("Scanning already stopped");
            listener.onScanStopped();
            return;
        }

        Logger.a("Stopping bluetooth scanning");
        mIsScanning = false;
        mScanStopListener = listener;

        unregisterBluetoothReceiver();

        // Normally the listener is called later, from handleStop through the main looper; if the
        // thread is gone, it is called here directly.
        if (mHandlerThread != null && mHandlerThread.isAlive()) {
            mHandler.obtainMessage(MSG_STOP).sendToTarget();
        } else {
            Logger.a("BT-Scanner randomly died");
            // Don't know how it happens it happens
            listener.onScanStopped();
        }
    }

    @Override
    public void onScanStopped() {
        if (mCallback != null) {
            Logger.a("onScanStopped()");
            mScanCount++;
            // Example: rounds 1 to 4 find nothing, so mScanCount goes from 1 to 4 and each round
            // retries. After round 5 the count equals 5, the limit is tracked, and an empty list
            // is delivered. A found device or an abort ends the scan earlier.
            if (!mIsAborted && mDevices.isEmpty() && mScanCount != MAX_SCAN_ATTEMPTS) {
                mIsRetry = true;
                startScan(mCallback);
            } else {
                if (mScanCount == MAX_SCAN_ATTEMPTS) {
                    ReaderMonitoringTracking.trackMaxScanAttemptsReached(mAnalyticsTracker,
                            mScanCount, mDevices.size(), mIsAborted);
                }

                // The set is copied into a list and sorted before delivery; the state is then
                // reset so that the next startScan begins fresh.
                List<ScannedCardReaderDevice> devices = new ArrayList<>(mDevices);
                Collections.sort(devices);
                mCallback.onScanResult(devices);
                mCallback = null;
                mScanCount = 0;
                mDevices.clear();
            }
        }
    }

    // =================
    // Protected Methods
    // =================

    protected void onNewResult(BluetoothDevice device, int rssi, UUID serviceUuid) {
        // Hits that arrive after stopScan are dropped; the rest are wrapped here and filtered on
        // the scanner thread.
        if (mIsScanning) {
            final ScannedCardReaderDevice readerDevice = new ScannedCardReaderDevice(device.getName(), device.getAddress(), serviceUuid, rssi);
            mHandler.obtainMessage(MSG_NEW_RESULT, readerDevice).sendToTarget();
        }
    }

    protected void registerBluetoothReceiver() {
        mBluetoothReceiver = new BluetoothReceiver();
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        ReaderModuleCoreState.Instance().getContext().registerReceiver(mBluetoothReceiver, filter);
    }

    protected void unregisterBluetoothReceiver() {
        ReaderModuleCoreState.Instance().getContext().unregisterReceiver(mBluetoothReceiver);
        mBluetoothReceiver = null;
    }
}
