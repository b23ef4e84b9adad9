/*
 * Runs Bluetooth GATT operations requested through Handler messages: handleMessage maps each MSG_
 * code to one private method, which casts msg.obj to the type that code needs and calls the
 * matching BluetoothGatt method. Those calls only report whether the operation was started; a
 * false return is logged and escalated through Callback.onFatalError, while actual results arrive
 * later through the platform's GATT callback. When installed as a Handler's callback, messages run
 * one at a time on that handler's thread, which serializes the requests. Senders must pair each
 * code with the right obj type, or the cast throws ClassCastException.
 */
package com.fenvevo.readerlib.garnetec.transport;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;

import com.fenvevo.android.logging.Log;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BtSmartDispatcher implements Handler.Callback {
    /**
     * Distinct values used as Message.what. MSG_DISCOVER_SERVICES ignores msg.obj; every other
     * code expects the object type cast in handleMessage.
     */
    public static final int MSG_DISCOVER_SERVICES = 10;
    public static final int MSG_READ_CHARACTERISTIC = 20;
    public static final int MSG_WRITE_CHARACTERISTIC = 30;
    public static final int MSG_READ_DESCRIPTOR = 40;
    public static final int MSG_WRITE_DESCRIPTOR = 50;
    public static final int MSG_ENABLE_NOTIFICATIONS = 60;

    private final BluetoothGatt mBluetoothGatt;
    private final Callback mCallback;


    /**
     * Package-private: built inside the transport package with the connection's BluetoothGatt and
     * the receiver of fatal errors.
     */
    BtSmartDispatcher(BluetoothGatt gatt, Callback callback) {
        mBluetoothGatt = gatt;
        mCallback = callback;
    }

    private void discoverServices() {
        // A false return means discovery never started; services that are found are reported
        // through the GATT callback, not here.
        if (!mBluetoothGatt.discoverServices()) {
            Log.e("Error discovering services");
            mCallback.onFatalError();
        }
    }

    private void enableNotifications(@NonNull BluetoothGattCharacteristic characteristic) {
        // This enables local delivery of notifications only; telling the remote device to send
        // them is a separate descriptor write, sent as MSG_WRITE_DESCRIPTOR.
        if (!mBluetoothGatt.setCharacteristicNotification(characteristic, true)) {
            Log.e("Error enabling notifications for " + characteristic.getUuid());
            mCallback.onFatalError();
        }
    }

    private void readCharacteristic(@NonNull BluetoothGattCharacteristic characteristic) {
        if (!mBluetoothGatt.readCharacteristic(characteristic)) {
            Log.e("Error reading characteristic " + characteristic.getUuid());
            mCallback.onFatalError();
        }
    }

    private void readDescriptor(@NonNull BluetoothGattDescriptor descriptor) {
        if (!mBluetoothGatt.readDescriptor(descriptor)) {
            Log.e("Error reading descriptor " + descriptor.getUuid());
            mCallback.onFatalError();
        }
    }

    private void writeCharacteristic(@NonNull CharacteristicWithValue characteristicWithValue) {
        BluetoothGattCharacteristic characteristic = characteristicWithValue.getCharacteristic();
        byte[] value = characteristicWithValue.getValue();
        // setValue must come before writeCharacteristic because the platform sends the value
        // stored on the characteristic object. Because the value travels in
        // CharacteristicWithValue, it is applied only when the message is handled.
        characteristic.setValue(value);
        if (!mBluetoothGatt.writeCharacteristic(characteristic)) {
            Log.e("Error writing characteristic " + characteristic.getUuid());
            mCallback.onFatalError();
        }
    }

    private void writeDescriptor(@NonNull BluetoothGattDescriptor descriptor) {
        // writeDescriptor sends the value already set on the descriptor; this method sets nothing,
        // so the sender must set it first.
        if (!mBluetoothGatt.writeDescriptor(descriptor)) {
            Log.e("Error writing descriptor " + descriptor.getUuid());
            mCallback.onFatalError();
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_ENABLE_NOTIFICATIONS:
                enableNotifications((BluetoothGattCharacteristic) msg.obj);
                break;
            case MSG_READ_CHARACTERISTIC:
                readCharacteristic((BluetoothGattCharacteristic) msg.obj);
                break;
            case MSG_WRITE_CHARACTERISTIC:
                writeCharacteristic((CharacteristicWithValue) msg.obj);
                break;
            case MSG_READ_DESCRIPTOR:
                readDescriptor((BluetoothGattDescriptor) msg.obj);
                break;
            case MSG_WRITE_DESCRIPTOR:
                writeDescriptor((BluetoothGattDescriptor) msg.obj);
                break;
            case MSG_DISCOVER_SERVICES:
                discoverServices();
                break;
            default:
                // An unknown what code throws instead of being ignored.
                throw new IllegalArgumentException("Unkown message type");
        }
        // Always true: every known code counts as handled, so the Handler's own handleMessage is
        // not called.
        return true;
    }

    /**
     * Pairs a characteristic with the bytes to write so both fit in one Message.obj.
     */
    static class CharacteristicWithValue {
        private final BluetoothGattCharacteristic mCharacteristic;
        private final byte[] mValue;

        CharacteristicWithValue(@NonNull BluetoothGattCharacteristic characteristic, @NonNull byte[] value) {
            mCharacteristic = characteristic;
            mValue = value;
        }

        public BluetoothGattCharacteristic getCharacteristic() {
            return mCharacteristic;
        }

        public byte[] getValue() {
            return mValue;
        }
    }

    /**
     * Told when a GATT operation fails to start, once per failed message.
     */
    public interface Callback {
        void onFatalError();
    }
}
