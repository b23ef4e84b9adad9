/*
 * Moves every Bluetooth GATT callback off the thread that delivers it and onto a dedicated
 * HandlerThread. Each callback's arguments are wrapped in a small message object tagged with a
 * numeric code. MessageDispatcher runs on that thread, unwraps each message by its code and calls
 * the matching GattEventListener method, so the listener sees events one at a time in the order
 * they were queued. Connection state changes are also reported to Analytics as BtCycle events.
 * After close, pending messages are dropped, and a later disconnect is tracked but not forwarded.
 */
package cardreader.bluetooth;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.util.HashMap;
import java.util.Map;
import analytics.Analytics;
import model.AnalyticsEvent;
import protocol.StatusNames;

/**
 * Forwards {@link BluetoothGattCallback} events to a listener on a separate handler thread.
 */
@TargetApi(18)
public class GattCallbackHandler extends BluetoothGattCallback {

    /**
     * The constructor starts this thread and close stops it; all listener calls run on its looper.
     */
    private final HandlerThread thread = new HandlerThread("BtSmart-Receiver");
    private final Handler handler;
    private final GattEventListener listener;
    /**
     * Set by close; once it is true, a STATE_DISCONNECTED change is only tracked and is not queued
     * for the listener.
     */
    private boolean closed;

    public GattCallbackHandler(GattEventListener listener) {
        // The thread is started before the Handler is built because getLooper returns null for a
        // thread that has not started.
        thread.start();
        handler = new Handler(thread.getLooper(), new MessageDispatcher());
        this.listener = listener;
    }

    public void close() {
        // Passing null removes every pending callback and message, so events still queued at close
        // are never delivered.
        handler.removeCallbacksAndMessages(null);
        thread.quit();
        closed = true;
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // A changed notification has no status, so null is stored; the value is read now, when the
        // callback fires, not later when the listener runs.
        handler.obtainMessage(5, new CharacteristicMessage(gatt, characteristic,null,characteristic.getValue())).sendToTarget();
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // These codes must match the casts in MessageDispatcher: 1 connection, 2 services, 3 read,
        // 4 write, 5 changed, 6 and 7 descriptor read and write, 8 reliable write.
        handler.obtainMessage(3, new CharacteristicMessage(gatt, characteristic, status,characteristic.getValue())).sendToTarget();
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        handler.obtainMessage(4, new CharacteristicMessage(gatt, characteristic, status,characteristic.getValue())).sendToTarget();
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // Only a disconnect after close takes this path; any other state change, or a disconnect
        // before close, is queued as code 1.
        if (closed && newState == BluetoothProfile.STATE_DISCONNECTED) {
            // Both branches track the same BtCycle extras: the state name, the raw status as text
            // and a fixed success value of true.
            Map<String, String> extra = new HashMap<>();
            extra.put("bt_cycle", StatusNames.stateName(newState));
            extra.put("bt_status", String.valueOf(status));
            extra.put("success", "true");

            Analytics.getInstance().track(new AnalyticsEvent("BtCycle", extra));

        }else{
            handler.obtainMessage(
                1,
                new ConnectionMessage(gatt, status, newState)).sendToTarget();

            Map<String, String> extra = new HashMap<>();
            extra.put("bt_cycle", StatusNames.stateName(newState));
            extra.put("bt_status", String.valueOf(status));
            extra.put("success", "true");

            Analytics.getInstance().track(new AnalyticsEvent("BtCycle", extra));
        }

    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        handler.obtainMessage(6, new DescriptorMessage(gatt, descriptor, status,descriptor.getValue())).sendToTarget();
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        handler.obtainMessage(7, new DescriptorMessage(gatt, descriptor, status,descriptor.getValue())).sendToTarget();
    }

    @Override
    public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
        handler.obtainMessage(8, new GattResultMessage(gatt, status)).sendToTarget();
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // Service discovery uses code 2 and a plain GattResultMessage because it needs only the
        // gatt and the status.
        handler.obtainMessage(2, new GattResultMessage(gatt, status)).sendToTarget();
    }


    /**
     * Receives the forwarded GATT events on the handler thread
     */
    public interface GattEventListener {

        /**
         * Each method mirrors a BluetoothGattCallback method with a 2 suffix and, where there is
         * one, the value read at callback time; all of them are called on the handler thread.
         */
        void onServicesDiscovered2(BluetoothGatt gatt, int status);
        void onCharacteristicWrite2(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status, byte[] value);
        void onCharacteristicRead2(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status, byte[] value);
        void onReliableWriteCompleted2(BluetoothGatt gatt, int status);
        void onConnectionStateChange2(BluetoothGatt gatt, int status, int newState);
        void onDescriptorWrite2(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status, byte[] value);
        void onCharacteristicChanged2(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value);
        void onDescriptorRead2(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status, byte[] value);

    }

    /**
     * Adds the new connection state to the gatt and status that GattResultMessage carries.
     */
    class ConnectionMessage extends GattResultMessage {

        private int state;

        ConnectionMessage(BluetoothGatt gatt, Integer status, int state) {
            super(gatt, status);
            this.state = state;
        }

        int getState() {
            return state;
        }
    }

    class DescriptorMessage extends GattResultMessage {

        private BluetoothGattDescriptor descriptor;
        private final byte[] value;

        DescriptorMessage(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, Integer status, byte[] value) {
            super(gatt, status);
            this.descriptor = descriptor;
            this.value = value;
        }

        BluetoothGattDescriptor getDescriptor() {
            return descriptor;
        }

        public byte[] getValue() {
            return value;
        }
    }

    /**
     * Holds the characteristic together with its value as it stood when the callback fired.
     */
    class CharacteristicMessage extends GattResultMessage {

        private final byte[] value;
        private BluetoothGattCharacteristic characteristic;

        CharacteristicMessage(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, Integer status, byte[] value) {
            super(gatt, status);
            this.characteristic = characteristic;
            this.value = value;
        }

        BluetoothGattCharacteristic getCharacteristic() {
            return characteristic;
        }


        public byte[] getValue() {
            return value;
        }
    }

    /**
     * Base for all messages, so the dispatcher reads gatt and status the same way whatever the
     * message type.
     */
    class GattResultMessage {

        private BluetoothGatt gatt;
        /**
         * The status is a boxed Integer so that the changed-characteristic message can hold null.
         */
        private Integer status;

        GattResultMessage(BluetoothGatt gatt, Integer status) {
            this.gatt = gatt;
            this.status = status;
        }

        public BluetoothGatt getGatt() {
            return gatt;
        }

        public Integer getStatus() {
            return status;
        }
    }

    /**
     * Relays queued callback messages to the listener
     */
    class MessageDispatcher implements Handler.Callback {

        /**
         * The constructor is private, and only the enclosing handler creates a dispatcher, in its
         * own constructor.
         */
        private MessageDispatcher() {}

        @Override
        public boolean handleMessage(Message msg) {
            // Each code is cast to the message type its sender built; an unknown code throws
            // IllegalArgumentException on the handler thread.
            switch (msg.what) {
                case 2:
                    GattResultMessage servicesResult = (GattResultMessage) msg.obj;
                    listener.onServicesDiscovered2(servicesResult.getGatt(), servicesResult.getStatus());
                    break;
                case 3:
                    CharacteristicMessage readMessage = (CharacteristicMessage) msg.obj;
                    listener.onCharacteristicRead2(readMessage.getGatt(), readMessage.getCharacteristic(), readMessage.getStatus(),readMessage.getValue());
                    break;
                case 4:
                    CharacteristicMessage writeMessage = (CharacteristicMessage) msg.obj;
                    listener.onCharacteristicWrite2(writeMessage.getGatt(), writeMessage.getCharacteristic(), writeMessage.getStatus(),writeMessage.getValue());
                    break;
                case 5:
                    CharacteristicMessage changedMessage = (CharacteristicMessage) msg.obj;
                    // No status is passed for a changed characteristic, which matches the null
                    // stored by onCharacteristicChanged.
                    listener.onCharacteristicChanged2(changedMessage.getGatt(), changedMessage.getCharacteristic(), changedMessage.getValue());
                    break;
                case 6:
                    DescriptorMessage descriptorRead = (DescriptorMessage) msg.obj;
                    listener.onDescriptorRead2(descriptorRead.getGatt(), descriptorRead.getDescriptor(), descriptorRead.getStatus(),descriptorRead.getValue());
                    break;
                case 7:
                    DescriptorMessage descriptorWrite = (DescriptorMessage) msg.obj;
                    listener.onDescriptorWrite2(descriptorWrite.getGatt(), descriptorWrite.getDescriptor(), descriptorWrite.getStatus(),descriptorWrite.getValue());
                    break;
                case 8:
                    GattResultMessage reliableResult = (GattResultMessage) msg.obj;
                    listener.onReliableWriteCompleted2(reliableResult.getGatt(), reliableResult.getStatus());
                    break;
                case 1:
                    ConnectionMessage connection = (ConnectionMessage) msg.obj;
                    listener.onConnectionStateChange2(connection.getGatt(), connection.getStatus(), connection.getState());
                    break;
                default:
                    throw new IllegalArgumentException("Unkown message type");
            }
            // Returning true tells the Handler the message has been handled, so its own
            // handleMessage is not called.
            return true;
        }
    }
}
