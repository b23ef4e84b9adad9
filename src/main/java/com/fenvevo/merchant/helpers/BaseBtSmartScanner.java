/*
 * Runs repeated Bluetooth scans for a list of service UUIDs, collects matching devices and reports
 * them sorted to a callback. startScan, called on the main thread, creates a background
 * HandlerThread and posts MSG_START, which calls the subclass start(). Subclasses pass each hit to
 * onNewResult, which forwards it as MSG_NEW_RESULT, so the device set is only filled on that
 * thread. A main-thread timeout, or a Bluetooth-off broadcast, calls stopScan, which posts
 * MSG_STOP. handleStop then calls the subclass stop(), quits the thread and notifies the listener
 * on the main thread. The scanner is its own stop listener, so each finished round either reports
 * results or starts another round.
 */
package com.fenvevo.merchant.helpers;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.readerlib.model.ReaderType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

abstract public class BaseBtSmartScanner implements Handler.Callback, BtSmartScanner, BtSmartScanner.ScanStopListener {

    protected List<UUID> mServicesUuids;
    protected ReaderType mReaderType;
    protected String mPreviousAddress = null;
    protected BluetoothAdapter mBluetoothAdapter;

    /**
     * Length of one scan round in milliseconds, after which installTimeout's runnable stops the
     * round.
     */
    private static final int SCAN_PERIOD = 3000;
    /**
     * Signal floor in dBm. A result at -90 is dropped, while -85 is kept because the check is a
     * strict less-than.
     */
    private static final int RSSI_THRESHOLD = -85;
    private static final int MSG_START = 1;
    private static final int MSG_NEW_RESULT = 2;
    private static final int MSG_STOP = 3;
    /**
     * With nothing found, onScanStopped retries until the fifth round, so an empty list arrives
     * after about 5 × 3000 ms = 15 s.
     */
    private static final int MAX_SCAN_ATTEMPTS = 5;

    /**
     * Accumulates across retry rounds and is only cleared when a report is made in onScanStopped.
     */
    private final Set<ScannedGarneTecBluetoothDevice> mDevices = new HashSet<>();
    /**
     * Rounds completed for the current callback; it is reset to 0 after each report.
     */
    private int mScanCount;
    private boolean mIsScanning;
    /**
     * Set by abortScan and reset by startScan. It makes the next onScanStopped report at once,
     * even with an empty set.
     */
    private boolean mIsAborted;
    
    private HandlerThread mHandlerThread;
    private Handler mHandler;
    /**
     * Created in startScan on the main thread's looper, so the timeout runnable runs on the main
     * thread, as stopScan requires.
     */
    private Handler mTimeoutHandler;

    protected BtSmartScanner.Callback mCallback;
    private ScanStopListener mScanStopListener;

    /**
     * Registered for the length of each round. It aborts the scan as soon as the adapter is
     * turning off or is off.
     */
    private class BluetoothReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        abortScan();
                        break;
                }
            }
        }
    }

    private BluetoothReceiver mBluetoothReceiver;

    @TargetApi(android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
    protected BaseBtSmartScanner(List<UUID> serviceUUIDs, ReaderType readerType, String previousAddress) {
        mServicesUuids = serviceUUIDs;
        mReaderType = readerType;
        mPreviousAddress = previousAddress;
        BluetoothManager btManager = (BluetoothManager) CoreState.Instance().getContext().getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = btManager.getAdapter();
    }

    private void ensureMainThread() {
        if (Looper.getMainLooper() != Looper.myLooper())
            throw new IllegalStateException("Must be called from main thread");
    }

    /**
     * Runs on the handler thread. It drops results with no name or address, and those weaker than
     * RSSI_THRESHOLD.
     */
    private void handleNewResult(ScannedGarneTecBluetoothDevice device) {
        if ((device.getName() == null || device.getAddress() == null)) {
            Log.e("Device information incomplete");
            return;
        }

        if (device.getRssi() < RSSI_THRESHOLD) {
            return;
        }

        // Duplicates are ignored by the set
        mDevices.add(device);
    }

    /**
     * Runs on the handler thread via MSG_STOP. Pending timeout and queued messages are cleared
     * before the handlers are nulled, so nothing queued runs after stop().
     */
    private synchronized void handleStop() {
        mTimeoutHandler.removeCallbacksAndMessages(null);
        mHandler.removeCallbacksAndMessages(null);
        mHandler = null;
        mTimeoutHandler = null;

        stop();

        // The listener is posted to the main thread because onScanStopped may call startScan, and
        // startScan throws off the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                mScanStopListener.onScanStopped();
                mScanStopListener = null;
            }
        });

        // quit() is called from this thread's own looper, so the current message finishes before
        // the thread ends.
        mHandlerThread.quit();
        mHandlerThread = null;
    }

    private void installTimeout() {
        mTimeoutHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                // Skips the stop when the round was already stopped; otherwise stopScan would log
                // and notify the listener a second time.
                if (mIsScanning) {
                    stopScan(BaseBtSmartScanner.this);
                }
            }
        }, SCAN_PERIOD);
    }

    protected abstract void start();

    protected abstract void stop();

    private String translateMessage(int msg) {
        switch (msg) {
            case MSG_START:
                return "MSG_START";
            case MSG_STOP:
                return "MSG_STOP";
            case MSG_NEW_RESULT:
                return "MSG_NEW_RESULT";
            default:
                throw new IllegalStateException("unknown message: " + msg);
        }
    }

    /**
     * Makes onScanStopped report what was collected instead of retrying.
     */
    protected void abortScan() {
        mIsAborted = true;
        stopScan(this);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Throws on unknown message codes
        translateMessage(msg.what);

        switch (msg.what) {
            case MSG_START:
                start();
                break;
            case MSG_NEW_RESULT:
                handleNewResult((ScannedGarneTecBluetoothDevice) msg.obj);
                break;
            case MSG_STOP:
                handleStop();
                break;
            default:
                return false;
        }

        return true;
    }

    /**
     * May be called from the platform's callback thread. Late results after stopScan are ignored,
     * and the rest are handed to the handler thread.
     */
    protected void onNewResult(BluetoothDevice device, int rssi, UUID serviceUUID) {
        if (!mIsScanning)
            return;

        ScannedGarneTecBluetoothDevice btDevice = new ScannedGarneTecBluetoothDevice(device.getName(), device.getAddress(), serviceUUID, rssi);

        mHandler.obtainMessage(MSG_NEW_RESULT, btDevice).sendToTarget();
    }

    @Override
    public void onScanStopped() {
        // No pending callback, nothing to report
        if (mCallback == null)
            return;

        mScanCount++;

        if (mIsAborted || !mDevices.isEmpty() || mScanCount == MAX_SCAN_ATTEMPTS) {
            List<ScannedGarneTecBluetoothDevice> results = new ArrayList<>(mDevices);
            // Sorted by the device type's natural ordering before delivery.
            Collections.sort(results);

            mCallback.onScanResult(results);

            mCallback = null;
            mScanCount = 0;
            mDevices.clear();
        }
        else {
            // Re-entry works because stopScan has already cleared mIsScanning.
            startScan(mCallback);
        }
    }

    protected void registerBluetoothReceiver() {
        mBluetoothReceiver = new BluetoothReceiver();
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        CoreState.Instance().getContext().registerReceiver(mBluetoothReceiver, filter);
    }

    @Override
    public synchronized void startScan(Callback callback) {
        ensureMainThread();

        if (mIsScanning) {
            Log.w("Scanning already in progress");
            return;
        }

        mIsScanning = true;
        mCallback = callback;

        mHandlerThread = new HandlerThread("BT-Scanner");
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper(), this);
        // Binds to the main looper, because ensureMainThread has just passed.
        mTimeoutHandler = new Handler();
        mIsAborted = false;

        installTimeout();
        registerBluetoothReceiver();
        // Timeout and receiver are set up before the subclass start() is queued.
        mHandler.obtainMessage(MSG_START, callback).sendToTarget();
    }

    @Override
    public synchronized void stopScan(ScanStopListener listener) {
        ensureMainThread();

        if (!mIsScanning) {
            Log.w("Scanning already stopped");
            listener.onScanStopped();
            return;
        }

        mIsScanning = false;
        mScanStopListener = listener;

        unregisterBluetoothReceiver();

        if (mHandlerThread != null && mHandlerThread.isAlive()) {
            mHandler.obtainMessage(MSG_STOP).sendToTarget();
        } else {
            // Handler thread is gone, notify the listener directly
            Log.e("BT-Scanner randomly died");
            listener.onScanStopped();
        }
    }

    protected void unregisterBluetoothReceiver() {
        CoreState.Instance().getContext().unregisterReceiver(mBluetoothReceiver);
        mBluetoothReceiver = null;
    }
}
