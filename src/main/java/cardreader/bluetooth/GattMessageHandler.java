/*
 * Runs GATT operations on the thread of the Handler it backs, turning each message code into one
 * call on a single BluetoothGatt. Each operation only starts a request. If BluetoothGatt refuses
 * it by returning false, the error is logged and DiscoveryListener.onFailure is called; otherwise
 * the result arrives through the GATT callback. The codes are 10 discover services, 20 read
 * characteristic, 30 write characteristic, 40 read descriptor, 50 write descriptor and 60 enable
 * notifications.
 */
package cardreader.bluetooth;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Handler;
import android.os.Message;

import logging.Log;
import java.util.Objects;
import crypto.ByteUtil;

/**
 * Executes GATT operations delivered as handler messages.
 */
@TargetApi(18)
public class GattMessageHandler implements Handler.Callback {

    private final BluetoothGatt gatt;

    private final DiscoveryListener callback;

    GattMessageHandler(BluetoothGatt gatt, DiscoveryListener callback) {
        this.gatt = gatt;
        this.callback = callback;
    }

    private void discoverServices() {
        if (!gatt.discoverServices()) {
            Log.error("Error discovering services");
            callback.onFailure();
        }
    }

    /**
     * This sets only the local notification flag on BluetoothGatt; writing the descriptor is a
     * separate code 50 message.
     */
    private void enableNotifications(BluetoothGattCharacteristic characteristic) {
        Objects.toString(characteristic.getUuid());
        if (!gatt.setCharacteristicNotification(characteristic, true)) {
            Log.error("Error enabling notifications for " + characteristic.getUuid());
            callback.onFailure();
        }
    }

    private void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (!gatt.readCharacteristic(characteristic)) {
            Log.error("Error reading characteristic " + characteristic.getUuid());
            callback.onFailure();
        }
    }

    private void readDescriptor(BluetoothGattDescriptor descriptor) {
        if (!gatt.readDescriptor(descriptor)) {
            Log.error("Error reading descriptor " + descriptor.getUuid());
            callback.onFailure();
        }
    }

    private void writeCharacteristic(CharacteristicWrite write) {
        BluetoothGattCharacteristic characteristic = write.getCharacteristic();
        byte[] val = write.getValue();
        ByteUtil.toHex(val, false);
        Objects.toString(characteristic.getUuid());
        // The value is set on the characteristic first because writeCharacteristic sends whatever
        // value the characteristic holds at that moment.
        characteristic.setValue(val);
        if (!gatt.writeCharacteristic(characteristic)) {
            Log.error("Error writing characteristic " + characteristic.getUuid());
            callback.onFailure();
        }
    }

    private void writeDescriptor(BluetoothGattDescriptor descriptor) {
        if (!gatt.writeDescriptor(descriptor)) {
            Log.error("Error writing descriptor " + descriptor.getUuid());
            callback.onFailure();
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        Objects.toString(msg);
        // msg.obj must match the code: a characteristic for 20 and 60, a CharacteristicWrite for
        // 30 and a descriptor for 40 and 50, while 10 reads nothing; a mismatch throws
        // ClassCastException.
        switch (msg.what) {
            case 10:
                discoverServices();
                break;
            case 20:
                readCharacteristic((BluetoothGattCharacteristic) msg.obj);
                break;
            case 30:
                writeCharacteristic((CharacteristicWrite) msg.obj);
                break;
            case 40:
                readDescriptor((BluetoothGattDescriptor) msg.obj);
                break;
            case 50:
                writeDescriptor((BluetoothGattDescriptor) msg.obj);
                break;
            case 60:
                enableNotifications((BluetoothGattCharacteristic) msg.obj);
                break;
            default:
                // Any other code throws, so the senders and this switch must use the same set of
                // codes.
                throw new IllegalArgumentException("Unkown message type");
        }
        return true;
    }

    /**
     * Pairs a characteristic with the bytes to write, so that a single Message obj can carry both.
     */
    static class CharacteristicWrite {
        private final BluetoothGattCharacteristic characteristic;
        private final byte[] value;

        CharacteristicWrite(BluetoothGattCharacteristic characteristic, byte[] value) {
            this.characteristic = characteristic;
            this.value = value;
        }

        public BluetoothGattCharacteristic getCharacteristic() {
            return characteristic;
        }

        public byte[] getValue() {
            return value;
        }
    }

    /**
     * Called when a GATT operation cannot be started
     */
    public interface DiscoveryListener {
        /**
         * Called when an operation fails to start; it is not called when a request starts and
         * later fails in the callback.
         */
        void onFailure();
    }
}
