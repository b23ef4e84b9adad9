/*
 * Runs GATT characteristic and descriptor operations one at a time through a FIFO queue for a
 * single BluetoothGatt connection. Each queued action posts a coded message to a worker handler
 * built around BtSmartDispatcher. Its result returns through BtSmartReceiver on the receiver
 * thread, where this class clears the in-flight action, starts the next one and forwards the
 * result to its own Callback. Calls must follow connect(), then onConnected, which stores the gatt
 * and creates the worker handler, then discoverServices() and queued actions. A failed read, write
 * or discovery status, or running an action while disconnected, is reported as onFatalError.
 */
package com.fenvevo.readerlib.garnetec.transport;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;

import com.fenvevo.android.logging.Log;
import com.fenvevo.readerlib.garnetec.util.BluetoothUtils;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Queues Gatt operations for characteristic and descriptor read/writes and executes them one by one,
 * so that no operations on gatt are compromised due to asynchronous usage.
 *
 * The calls on these Gatt operations are forwarded to the BluetoothGatt asynchronously on a worker thread (BtSmartDispatcher), and once finished
 * we wait for the callback on BtSmartReceiver
 */
@RequiresApi(api= Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BtSmartStackProtector implements BtSmartReceiver.Callback {
    /**
     * Written by connect(), disconnect() and every state-change callback; executeNextAction() and
     * isConnected() need it to equal STATE_CONNECTED.
     */
    private int mConnectionState;

    /**
     * Keeps at most one action in flight: mCurrentAction is set when an action is taken from the
     * head and cleared by onActionExecuted() when its result callback arrives.
     */
    private class BtActionQueue extends LinkedBlockingQueue<BtSmartServiceAction> {
        @Nullable
        private BtSmartServiceAction mCurrentAction;

        /**
         * Synchronized, so the check of mCurrentAction and the removal that sets it happen as one
         * step against other callers of this method. Without a stored gatt or a connected state it
         * reports onFatalError even if the queue is empty; while an action is in flight it only
         * logs and leaves the queue untouched.
         */
        synchronized private void executeNextAction() {
            if (mBluetoothGatt != null && mConnectionState == BluetoothGatt.STATE_CONNECTED) {
                if (mCurrentAction == null) {
                    if (!isEmpty()) {
                        mCurrentAction = this.remove();
                        mCurrentAction.execute();
                    }
                } else {
                    Log.w("Already processing action, stack is busy");
                }
            } else {
                Log.e("Device is disconnected, aborting");
                mCallback.onFatalError();
            }
        }

        /**
         * Not synchronized; callbacks invoke it before executeNextAction() so the next action is
         * not refused as busy.
         */
        void onActionExecuted() {
            mCurrentAction = null;
        }

        @Override
        public boolean add(@NonNull BtSmartServiceAction o) {
            final boolean ret = super.add(o);
            if (mCurrentAction == null && size() == 1) {
                executeNextAction();
            }
            return ret;
        }

    }

    /**
     * An action only posts work to the worker handler; it counts as finished when the matching
     * BtSmartReceiver callback calls onActionExecuted().
     */
    private abstract class BtSmartServiceAction {
        abstract void execute();
    }

    private class ReadCharacteristicAction extends BtSmartServiceAction {
        @NonNull private final BluetoothGattCharacteristic mCharacteristic;

        private ReadCharacteristicAction(@NonNull BluetoothGattCharacteristic characteristic) {
            super();
            mCharacteristic = characteristic;
        }

        @Override
        void execute() {
            // The characteristic is the message object; the meaning of each code is decided by the
            // dispatcher behind mBTSmartHandler.
            mBTSmartHandler.obtainMessage(20, mCharacteristic).sendToTarget();
        }
    }

    private class ReadDescriptorAction extends BtSmartServiceAction {
        @NonNull private final BluetoothGattDescriptor mDescriptor;

        private ReadDescriptorAction(@NonNull BluetoothGattDescriptor descriptor) {
            super();
            mDescriptor = descriptor;
        }

        @Override
        void execute() {
            mBTSmartHandler.obtainMessage(40, mDescriptor).sendToTarget();
        }
    }

    private class WriteCharacteristicAction extends BtSmartServiceAction {
        @NonNull private final BluetoothGattCharacteristic mCharacteristic;
        @NonNull
        private final byte[] mValue;

        WriteCharacteristicAction(@NonNull BluetoothGattCharacteristic characteristic, @NonNull byte[] value) {
            super();
            mCharacteristic = characteristic;
            mValue = value;
        }

        @Override
        void execute() {
            // Characteristic and value travel together as one message object.
            final Message msg = mBTSmartHandler
                    .obtainMessage(30,
                            new BtSmartDispatcher.CharacteristicWithValue(mCharacteristic, mValue));
            // the write is sent with a short delay
            mBTSmartHandler.sendMessageDelayed(msg, 5);
        }
    }

    private class WriteCharacteristicNotification extends BtSmartServiceAction {
        @NonNull
        private final BluetoothGattCharacteristic mCharacteristic;

        WriteCharacteristicNotification(@NonNull BluetoothGattCharacteristic characteristic) {
            super();
            mCharacteristic = characteristic;
        }

        @Override
        void execute() {
            // Marks the queue idle before posting, so no result callback is awaited for this
            // action; the next queued action starts on the next executeNextAction() call, such as
            // from onCharacteristicChanged or another completion.
            mActionQueue.onActionExecuted();
            mBTSmartHandler.obtainMessage(60, mCharacteristic).sendToTarget();
        }
    }

    private class WriteDescriptorAction extends BtSmartServiceAction {
        @NonNull private final BluetoothGattDescriptor mDescriptor;

        private WriteDescriptorAction(@NonNull BluetoothGattDescriptor descriptor) {
            super();
            mDescriptor = descriptor;
        }

        @Override
        void execute() {
            mBTSmartHandler.obtainMessage(50, mDescriptor).sendToTarget();
        }
    }

    /**
     * Owner's events; most arrive on the BtSmartReceiver thread, but onFatalError can also be
     * raised from the constructor, from an add method when not connected, or through the
     * dispatcher.
     */
    public interface Callback {
        void onServicesDiscovered();
        void onCharacteristicRead(BluetoothGattCharacteristic characteristic, byte[] value);
        void onCharacteristicWritten(BluetoothGattCharacteristic characteristic, byte[] value);
        void onDescriptorRead(BluetoothGattDescriptor descriptor, byte[] value);
        void onCharacteristicChanged(BluetoothGattCharacteristic characteristic, byte[] value);
        void onDescriptorWritten(BluetoothGattDescriptor descriptor, byte[] value);
        void onConnected();
        void onDisconnected();

        /**
         * The connections are now unusable
         */
        void onFatalError();
    }

    /**
     * Set only when a connection reaches STATE_CONNECTED and cleared by close(); connect() refuses
     * to start while it is non-null.
     */
    private BluetoothGatt mBluetoothGatt;
    private final BtSmartReceiver mBtSmartReceiver;
    /**
     * Null until the first connection; recreated with a new worker thread on each connect.
     */
    @Nullable private Handler mBTSmartHandler;
    private Callback mCallback;
    private Context mContext;
    private BluetoothAdapter mBluetoothAdapter;
    private final BtActionQueue mActionQueue;

    /**
     * Creating the receiver starts its thread here. onFatalError may be called before the
     * constructor returns when there is no adapter, so the callback must be ready to handle that.
     */
    BtSmartStackProtector(@NonNull final Context context, @NonNull final Callback callback) {
        super();
        mContext = context;
        mCallback = callback;
        mActionQueue = new BtActionQueue();
        mBtSmartReceiver = new BtSmartReceiver(this);
        if (!initializeBluetooth()) {
            mCallback.onFatalError();
        }
    }

    /**
     * Quits the previous worker looper, then starts a fresh worker thread whose dispatcher is
     * bound to the current mBluetoothGatt, so this must run after that field is set. Dispatcher
     * fatal errors go straight to the owner's callback.
     */
    private void initHandler() {
        if (mBTSmartHandler != null) {
            mBTSmartHandler.getLooper().quit();
        }
        final HandlerThread worker = new HandlerThread("BtSmart-Worker");
        worker.start();
        final BtSmartDispatcher dispatcher = new BtSmartDispatcher(mBluetoothGatt, new BtSmartDispatcher.Callback() {
            @Override
            public void onFatalError() {
                mCallback.onFatalError();
            }
        });
        mBTSmartHandler = new Handler(worker.getLooper(), dispatcher);
    }

    /**
     * Fetches the default adapter once; it is null on devices without Bluetooth, which makes this
     * return false.
     */
    private boolean initializeBluetooth() {
        if (mBluetoothAdapter == null) {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (mBluetoothAdapter == null) {
                Log.e("Unable to initialize Bluetooth adapter");
                return false;
            }
        }
        return true;
    }

    /**
     * Each add method wraps its target in an action and enqueues it, running it at once only if
     * the queue is idle and empty.
     */
    public void addCharacteristicNotificationAction(@NonNull final BluetoothGattCharacteristic characteristic) {
        mActionQueue.add(new WriteCharacteristicNotification(characteristic));
    }

    public void addReadCharacteristicAction(@NonNull BluetoothGattCharacteristic characteristic) {
        mActionQueue.add(new ReadCharacteristicAction(characteristic));
    }

    public void addReadDescriptorAction(@NonNull BluetoothGattDescriptor descriptor) {
        mActionQueue.add(new ReadDescriptorAction(descriptor));
    }

    public void addWriteCharacteristicAction(@NonNull BluetoothGattCharacteristic characteristic, byte[] value) {
        mActionQueue.add(new WriteCharacteristicAction(characteristic, value));
    }

    public void addWriteDescriptorAction(@NonNull BluetoothGattDescriptor descriptor) {
        mActionQueue.add(new WriteDescriptorAction(descriptor));
    }

    /**
     * Drops queued and pending worker work, stops the worker looper, then stops the receiver
     * thread; the gatt itself is left for close().
     */
    public void cleanup() {
        clearQueue();
        if (mBTSmartHandler != null) {
            mBTSmartHandler.getLooper().quit();
        }
        mBtSmartReceiver.cleanup();
    }

    /**
     * mCurrentAction is left as it is, so an action already in flight still blocks the queue until
     * its result callback clears it.
     */
    void clearQueue() {
        mActionQueue.clear();
        if (mBTSmartHandler != null) {
            mBTSmartHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * After this a new connect() is allowed; a second call returns at once.
     */
    protected void close() {
        if (mBluetoothGatt == null) {
            return;
        }
        mBluetoothGatt.close();
        mBluetoothGatt = null;
    }

    /**
     * Returns false for a missing adapter or address, or an unknown device, and throws while a
     * previous gatt is still held, so close() must come before reconnecting. The gatt itself is
     * stored later, in onConnectionStateChange.
     */
    public boolean connect(final String address) {
        if (mBluetoothAdapter == null || address == null) {
            return false;
        }
        if (mBluetoothGatt != null) {
            throw new RuntimeException("BluetoothGATT not null");
        }
        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            Log.w("Device not found. Unable to connect.");
            return false;
        }
        mConnectionState = BluetoothGatt.STATE_CONNECTING;
        // autoConnect is false, so this is a direct connection attempt; its events arrive through
        // mBtSmartReceiver.
        device.connectGatt(mContext, false, mBtSmartReceiver);
        return true;
    }

    /**
     * Issues one disconnect; later calls while disconnecting or disconnected do nothing.
     */
    void disconnect() {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w("BluetoothAdapter not initialized");
            return;
        }
        if (mConnectionState != BluetoothGatt.STATE_DISCONNECTING
                && mConnectionState != BluetoothGatt.STATE_DISCONNECTED) {
            mConnectionState = BluetoothGatt.STATE_DISCONNECTING;
            mBluetoothGatt.disconnect();
        }
    }


    /**
     * Needs the worker handler, which exists only after the first onConnected, so this must follow
     * that event.
     */
    void discoverServices() {
        // we begin the chain by executing this service discovery
        mBTSmartHandler.obtainMessage(10, mBluetoothGatt).sendToTarget();
    }

    BluetoothGatt getGatt() {
        return mBluetoothGatt;
    }

    /**
     * Needs API 21 and a stored gatt.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    void increaseConnectionPriority() {
        mBluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
    }

    /**
     * True only with a stored gatt and the last recorded state STATE_CONNECTED.
     */
    public boolean isConnected() {
        return mBluetoothGatt != null && mConnectionState == BluetoothGatt.STATE_CONNECTED;
    }

    /* BtSmartReceiver.Callback */
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        // Unlike results, a notification does not clear the in-flight action. It starts the next
        // one only when the queue is already idle, for example after a
        // WriteCharacteristicNotification, and reports onFatalError if the link is down.
        mActionQueue.executeNextAction();
        mCallback.onCharacteristicChanged(characteristic, value);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status, byte[] value) {
        // The in-flight slot is cleared first so executeNextAction() is not refused as busy, and
        // the next action starts before the result is forwarded. On failure the queue is not
        // advanced and the owner gets onFatalError instead.
        mActionQueue.onActionExecuted();
        if (status == BluetoothGatt.GATT_SUCCESS) {
            mActionQueue.executeNextAction();
            mCallback.onCharacteristicRead(characteristic, value);
        } else {
            Log.e("Error reading characteristic! Status code: " + BluetoothUtils.getGattOperationStateString(status));
            mCallback.onFatalError();
        }
    }


    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status, byte[] value) {
        // Same order as a read: clear, start next, then forward; a failure stops the queue with
        // onFatalError.
        mActionQueue.onActionExecuted();
        if (status == BluetoothGatt.GATT_SUCCESS) {
            mActionQueue.executeNextAction();
            mCallback.onCharacteristicWritten(characteristic, value);
        } else {
            Log.e("Error writing characteristic! Status code " + BluetoothUtils.getGattOperationStateString(status));
            mCallback.onFatalError();
        }
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // Recorded before anything else so executeNextAction() and isConnected() see the new
        // state.
        mConnectionState = newState;
        if (newState == BluetoothGatt.STATE_CONNECTED) {
            // The gatt must be stored before initHandler(), which binds the new dispatcher to it.
            mBluetoothGatt = gatt;
            initHandler();
            mCallback.onConnected();
        } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
            // Drops every queued action and marks the queue idle, so a later connection starts
            // with nothing pending.
            mActionQueue.clear();
            mActionQueue.onActionExecuted();
            // If close() already dropped the reference, the gatt from this callback is closed
            // here; otherwise closing is left to close().
            if (mBluetoothGatt == null) {
                gatt.close();
            }
            mCallback.onDisconnected();
        }
    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status, byte[] value) {
        mActionQueue.onActionExecuted();
        if (status == BluetoothGatt.GATT_SUCCESS) {
            mActionQueue.executeNextAction();
            mCallback.onDescriptorRead(descriptor, value);
        } else {
            Log.e("Error reading mDescriptor! Status code: " + BluetoothUtils.getGattOperationStateString(status));
            mCallback.onFatalError();
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status, byte[] value) {
        mActionQueue.onActionExecuted();
        if (status == BluetoothGatt.GATT_SUCCESS) {
            mActionQueue.executeNextAction();
            mCallback.onDescriptorWritten(descriptor, value);
        } else {
            Log.e("Error writing descriptor! Status code " + BluetoothUtils.getGattOperationStateString(status));
            mCallback.onFatalError();
        }
    }

    @Override
    public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
        // The status is not checked here; the queue simply moves on.
        mActionQueue.onActionExecuted();
        mActionQueue.executeNextAction();
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // Success is forwarded without starting the next action, so queued actions wait for a
        // later add or callback to call executeNextAction().
        mActionQueue.onActionExecuted();
        if (status == BluetoothGatt.GATT_SUCCESS) {
            mCallback.onServicesDiscovered();
        } else {
            Log.e("Discovery failed! Status code:" + BluetoothUtils.getGattOperationStateString(status));
            mCallback.onFatalError();
        }
    }

}
