/*
 * Receives Bluetooth LE GATT callbacks and moves each one onto a dedicated "BtSmart-Receiver"
 * handler thread before passing it on to a Callback. Each override packs its arguments into a
 * small message object and posts it under a type code. For characteristic and descriptor events,
 * that object also holds the value read at callback time. The Receiver unpacks each message by its
 * code and calls the matching Callback method, so all Callback calls run in posting order on that
 * one thread. cleanup() drops pending messages and stops the thread, and afterwards a disconnect
 * state change is no longer forwarded.
 */
package com.fenvevo.readerlib.garnetec.transport;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BtSmartReceiver extends BluetoothGattCallback {
    /**
     * Message codes used as Message.what; each value must stay distinct and keep a matching case
     * in Receiver, or the default branch throws.
     */
    private static final int MSG_CHARACTERISTIC_CHANGED = 5;
    private static final int MSG_CHARACTERISTIC_READ = 3;
    private static final int MSG_CHARACTERISTIC_WRITE = 4;
    private static final int MSG_CONNECTION_STATE_CHANGE = 1;
    private static final int MSG_DESCRIPTOR_READ = 6;
    private static final int MSG_DESCRIPTOR_WRITE = 7;
    private static final int MSG_RELIABLE_WRITE_COMPLETED = 8;
    private static final int MSG_SERVICES_DISCOVERED = 2;

    /**
     * Receives every event on the receiver thread, not on the thread that called the GATT
     * override.
     */
    private final Callback mCallback;
    /**
     * Set by cleanup(); from then on onConnectionStateChange drops STATE_DISCONNECTED events.
     */
    private boolean mIsFinished;
    /**
     * Bound to mReceiverThread's looper, so every message it handles goes through Receiver on that
     * thread.
     */
    private final Handler mHandler;

    /**
     * Runs on the receiver thread; each case casts msg.obj to the wrapper type its posting method
     * used for that code, so a code paired with the wrong wrapper would throw ClassCastException.
     */
    private class Receiver implements Handler.Callback {

        @Override
        public boolean handleMessage(final Message msg) {
            switch (msg.what) {
                case MSG_CONNECTION_STATE_CHANGE:
                    final GattConnectionStateChange connectionStateChangeMsg = (GattConnectionStateChange) msg.obj;
                    // The boxed Integer status is unboxed into the int parameter here, which needs
                    // a non-null status in the payload.
                    mCallback.onConnectionStateChange(connectionStateChangeMsg.getBluetoothGatt(),
                            connectionStateChangeMsg.getStatus(), connectionStateChangeMsg.getNewState());
                    break;
                case MSG_SERVICES_DISCOVERED:
                    final GattMessage servicesDiscoveredMsg = (GattMessage) msg.obj;
                    mCallback.onServicesDiscovered(servicesDiscoveredMsg.getBluetoothGatt(), servicesDiscoveredMsg.getStatus());
                    break;
                case MSG_CHARACTERISTIC_READ:
                    final GattCharateristicMessage charateristicReadMsg = (GattCharateristicMessage) msg.obj;
                    mCallback.onCharacteristicRead(charateristicReadMsg.getBluetoothGatt(), charateristicReadMsg.getCharacteristic(), charateristicReadMsg.getStatus(), charateristicReadMsg.getValue());
                    break;
                case MSG_CHARACTERISTIC_WRITE:
                    final GattCharateristicMessage charateristicWriteMsg = (GattCharateristicMessage) msg.obj;
                    mCallback.onCharacteristicWrite(charateristicWriteMsg.getBluetoothGatt(), charateristicWriteMsg.getCharacteristic(), charateristicWriteMsg.getStatus(), charateristicWriteMsg.getValue());
                    break;
                case MSG_CHARACTERISTIC_CHANGED:
                    final GattCharateristicMessage charateristicChangedMsg = (GattCharateristicMessage) msg.obj;
                    // Status is not passed: the changed event is posted with a null status, and
                    // unboxing it would throw NullPointerException.
                    mCallback.onCharacteristicChanged(charateristicChangedMsg.getBluetoothGatt(), charateristicChangedMsg.getCharacteristic(), charateristicChangedMsg.getValue());
                    break;
                case MSG_DESCRIPTOR_READ:
                    final GattDescriptorMessage descriptorReadMsg = (GattDescriptorMessage) msg.obj;
                    mCallback.onDescriptorRead(descriptorReadMsg.getBluetoothGatt(), descriptorReadMsg.getDescriptor(), descriptorReadMsg.getStatus(), descriptorReadMsg.getValue());
                    break;
                case MSG_DESCRIPTOR_WRITE:
                    final GattDescriptorMessage descriptorWrite = (GattDescriptorMessage) msg.obj;
                    mCallback.onDescriptorWrite(descriptorWrite.getBluetoothGatt(), descriptorWrite.getDescriptor(), descriptorWrite.getStatus(), descriptorWrite.getValue());
                    break;
                case MSG_RELIABLE_WRITE_COMPLETED:
                    final GattMessage reliableWriteMsg = (GattMessage) msg.obj;
                    mCallback.onReliableWriteCompleted(reliableWriteMsg.getBluetoothGatt(), reliableWriteMsg.getStatus());
                    break;
                default: // should never happen
                    throw new IllegalArgumentException("Unkown message type");
            }
            // Returning true tells Handler the message is handled, so Handler.handleMessage is not
            // called as well.
            return true;
        }

    }

    /**
     * Base payload; status is a boxed Integer so the characteristic-changed event can carry null.
     */
    private class GattMessage {
        private BluetoothGatt mBluetoothGatt;
        private Integer mStatus;

        GattMessage(BluetoothGatt gatt, Integer status) {
            mBluetoothGatt = gatt;
            mStatus = status;
        }

        public BluetoothGatt getBluetoothGatt() {
            return mBluetoothGatt;
        }

        public Integer getStatus() {
            return mStatus;
        }
    }

    /**
     * Adds the new connection state, which has no field in the base payload.
     */
    private class GattConnectionStateChange extends GattMessage {

        private int mNewState;
        GattConnectionStateChange(BluetoothGatt gatt, Integer status, int newState) {
            super(gatt, status);
            mNewState = newState;
        }
        int getNewState() {
            return mNewState;
        }
    }

    private class GattCharateristicMessage extends GattMessage {

        private BluetoothGattCharacteristic mCharacteristic;
        /**
         * Array taken from the characteristic when the callback fired; the reference is stored as
         * given.
         */
        private final byte[] mValue;

        GattCharateristicMessage(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, Integer status, byte[] value) {
            super(gatt, status);
            mCharacteristic = characteristic;
            mValue = value;
        }

        BluetoothGattCharacteristic getCharacteristic() {
            return mCharacteristic;
        }

        public byte[] getValue() {
            return mValue;
        }
    }

    private class GattDescriptorMessage extends GattMessage {

        private BluetoothGattDescriptor mDescriptor;
        private final byte[] mValue;

        GattDescriptorMessage(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, Integer status, byte[] value) {
            super(gatt, status);
            mDescriptor = descriptor;
            mValue = value;
        }

        BluetoothGattDescriptor getDescriptor() {
            return mDescriptor;
        }

        public byte[] getValue() {
            return mValue;
        }
    }

    /**
     * Mirrors the GATT callbacks but adds the value captured at callback time to the read, write,
     * changed and descriptor events.
     */
    public interface Callback {
        void onServicesDiscovered(BluetoothGatt gatt, int status);
        void onCharacteristicRead(BluetoothGatt gatt,
                                  final BluetoothGattCharacteristic characteristic,
                                  int status, byte[] value);
        void onCharacteristicWrite(BluetoothGatt gatt,
                                   final BluetoothGattCharacteristic characteristic,
                                   int status, byte[] value);
        void onConnectionStateChange(BluetoothGatt gatt, int status, int newState);
        void onCharacteristicChanged(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, byte[] value);
        void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status, byte[] value);
        void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status, byte[] value);
        void onReliableWriteCompleted(BluetoothGatt gatt, int status);
    }

    /**
     * Started in the constructor and stopped only by cleanup().
     */
    private final HandlerThread mReceiverThread = new HandlerThread("BtSmart-Receiver");

    public BtSmartReceiver(final Callback callback) {
        super();
        // The thread must be started before getLooper(), which waits until the thread's looper
        // exists.
        mReceiverThread.start();
        mHandler = new Handler(mReceiverThread.getLooper(), new Receiver());
        mCallback = callback;
    }


    /**
     * Pending messages are removed first so nothing already queued is delivered, then the looper
     * quits; mIsFinished only affects later disconnect events.
     */
    public void cleanup() {
        mHandler.removeCallbacksAndMessages(null);
        mReceiverThread.quit();
        mIsFinished = true;
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // getValue() is read here on the calling thread rather than when Receiver runs, so the
        // payload holds the array the characteristic had at this moment; status is null because
        // this event has none.
        mHandler.obtainMessage(MSG_CHARACTERISTIC_CHANGED, new GattCharateristicMessage(gatt, characteristic, null, characteristic.getValue())).sendToTarget();
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt,
                                     BluetoothGattCharacteristic characteristic,
                                     int status) {
        mHandler.obtainMessage(MSG_CHARACTERISTIC_READ, new GattCharateristicMessage(gatt, characteristic, status, characteristic.getValue())).sendToTarget();
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt,
                                      BluetoothGattCharacteristic characteristic,
                                      int status) {
        mHandler.obtainMessage(MSG_CHARACTERISTIC_WRITE, new GattCharateristicMessage(gatt, characteristic, status, characteristic.getValue())).sendToTarget();
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // Drops only a disconnect after cleanup(): with mIsFinished true, STATE_DISCONNECTED is
        // skipped while STATE_CONNECTED is still posted; before cleanup() every state is posted.
        if (!(mIsFinished && (newState == BluetoothGatt.STATE_DISCONNECTED))) {
            mHandler.obtainMessage(MSG_CONNECTION_STATE_CHANGE, new GattConnectionStateChange(gatt, status, newState)).sendToTarget();
        }
    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        // The descriptor's current value is captured at callback time for both read and write
        // results.
        mHandler.obtainMessage(MSG_DESCRIPTOR_READ, new GattDescriptorMessage(gatt, descriptor, status, descriptor.getValue())).sendToTarget();
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        mHandler.obtainMessage(MSG_DESCRIPTOR_WRITE, new GattDescriptorMessage(gatt, descriptor, status, descriptor.getValue())).sendToTarget();
    }

    @Override
    public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
        // Reliable-write and service-discovery results carry only gatt and status.
        mHandler.obtainMessage(MSG_RELIABLE_WRITE_COMPLETED, new GattMessage(gatt, status)).sendToTarget();
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        mHandler.obtainMessage(MSG_SERVICES_DISCOVERED, new GattMessage(gatt, status)).sendToTarget();
    }

}
