/*
 * Serializes operations on one BluetoothGatt connection. The queue methods add actions to
 * ActionQueue, which runs them one at a time by posting messages to a worker HandlerThread whose
 * GattWorkerCallback makes the actual GATT calls. Results come back through GattCallback into the
 * Listener methods here, which clear the current action, start the next one and forward the
 * outcome to GattListener, turning failure statuses into onError. The connection must reach
 * STATE_CONNECTED before discoverServices or any queued action, since the worker handler is
 * created only then. close stops the worker and releases the callback, and closeGatt releases the
 * GATT object afterwards.
 */
package cardreader.bluetooth;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.util.Objects;
import java.util.concurrent.LinkedBlockingQueue;

import e3.Logger;
import r3.BtStateNames;
import s3.HexFormatter;

public class GattManager implements GattCallback.Listener {

    private final GattCallback gattCallback;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothGatt gatt;
    /**
     * Holds BluetoothProfile STATE_* values. connect sets CONNECTING and disconnect sets
     * DISCONNECTING; all other values come from connection callbacks. processNext refuses to run
     * unless the value is CONNECTED.
     */
    private int connectionState;
    private final ActionQueue actionQueue;
    /**
     * Null until the first connection; each connection replaces it with a handler on a new worker
     * thread.
     */
    private Handler callbackHandler;
    private GattListener callbacks;
    private Context context;

    GattManager(Context context, GattListener callbacks) {
        this.context = context;
        this.callbacks = callbacks;

        this.actionQueue = new ActionQueue();
        gattCallback = new GattCallback(this);

        // Without an adapter, onError reaches the listener during construction, and connect later
        // returns false.
        if (!initAdapter()) {
            this.callbacks.onError();
        }
    }

    /**
     * Quits any previous worker looper, then starts a new thread whose callback is bound to the
     * gatt current at this point, so gatt must be set first.
     */
    private void startWorkerThread() {
        if (callbackHandler != null) {
            callbackHandler.getLooper().quit();
        }
        HandlerThread t = new HandlerThread("BtSmart-Worker");
        t.start();
        GattWorkerCallback callback = new GattWorkerCallback(gatt, new GattWorkerCallback.FailureListener() {
            @Override
            public void onFailure() {
                callbacks.onError();
            }
        });
        callbackHandler = new Handler(t.getLooper(), callback);
    }

    private boolean initAdapter() {
        if (bluetoothAdapter == null) {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter == null) {
                Logger.error("Unable to initialize Bluetooth adapter");
                return false;
            }
        }
        return true;
    }

    public boolean isGattConnected() {
        return gatt != null && connectionState == BluetoothProfile.STATE_CONNECTED;
    }

    /**
     * Discovery is posted straight to the worker rather than queued; this callback clears the
     * current action without starting the next one.
     */
    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // removing this from the queue
        actionQueue.completeCurrent();
        if (status == BluetoothGatt.GATT_SUCCESS) {
            callbacks.onServicesDiscovered();
        } else {
            Logger.error("Discovery failed! Status code:" + BtStateNames.gattStatusName(status));
            callbacks.onError();
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status, byte[] value) {
        // removing this from the queue
        actionQueue.completeCurrent();
        // On success the next queued write starts before the listener hears about this one, which
        // keeps chunk writes back to back. On failure the next action is not started and onError
        // is raised.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            Objects.toString(characteristic.getUuid());
            HexFormatter.toHex(value, false);
            // getting next writing characteristic to write
            actionQueue.processNext();
            callbacks.onCharacteristicWrite(characteristic, value);
        } else {
            Logger.error("Error writing characteristic! Status code " + BtStateNames.gattStatusName(status));
            callbacks.onError();
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status, byte[] value) {
        // removing this from the queue
        actionQueue.completeCurrent();
        if (status == BluetoothGatt.GATT_SUCCESS) {
            HexFormatter.toHex(value, false);
            // getting next reading data
            actionQueue.processNext();
            callbacks.onCharacteristicRead(characteristic, value);
        } else {
            Logger.error("Error reading characteristic! Status code: " + BtStateNames.gattStatusName(status));
            callbacks.onError();
        }
    }

    /**
     * The status is ignored and the queue always advances.
     */
    @Override
    public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
        // removing this from the queue
        actionQueue.completeCurrent();
        // getting next writing characteristic to write
        actionQueue.processNext();
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        BtStateNames.connectionStateName(newState);
        connectionState = newState;
        // gatt and the worker are set up before onConnected, since the listener then calls
        // discoverServices, which needs the handler. Disconnection drops all pending actions, and
        // other states are only recorded.
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            this.gatt = gatt;
            startWorkerThread();
            callbacks.onConnected();
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            actionQueue.clear();
            callbacks.onDisconnected();
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status, byte[] value) {
        // removing this from the queue
        actionQueue.completeCurrent();
        if (status == BluetoothGatt.GATT_SUCCESS) {
            HexFormatter.toHex(value, false);
            // getting next writing characteristic to write
            actionQueue.processNext();
            callbacks.onDescriptorWrite(descriptor, value);
        } else {
            Logger.error("Error writing descriptor! Status code " + BtStateNames.gattStatusName(status));
            callbacks.onError();
        }
    }

    /**
     * A notification does not finish the current action, so processNext only starts a waiting
     * action when none is in flight; if the link is down, it raises onError.
     */
    @Override
    public void onCharacteristicChanged(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        Objects.toString(characteristic.getUuid());
        HexFormatter.toHex(value, false);
        // getting next writing characteristic to write
        actionQueue.processNext();
        callbacks.onCharacteristicChanged(characteristic, value);
    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status, byte[] value) {
        // removing this from the queue
        actionQueue.completeCurrent();
        if (status == BluetoothGatt.GATT_SUCCESS) {
            HexFormatter.toHex(value, false);
            // getting next writing characteristic to write
            actionQueue.processNext();
            callbacks.onDescriptorRead(descriptor, value);
        } else {
            Logger.error("Error reading mDescriptor! Status code: " + BtStateNames.gattStatusName(status));
            callbacks.onError();
        }
    }

    /**
     * Each queue method starts its action immediately when the queue is idle and empty.
     */
    public void queueCharacteristicRefresh(BluetoothGattCharacteristic characteristic) {
        actionQueue.add(new CharacteristicRefreshAction(characteristic));
    }

    public void queueCharacteristicWrite(BluetoothGattCharacteristic characteristic, byte[] value) {
        actionQueue.add(new CharacteristicWriteAction(characteristic, value));
    }

    public void queueDescriptorWrite(BluetoothGattDescriptor descriptor) {
        actionQueue.add(new DescriptorWriteAction(descriptor));
    }

    /**
     * After using a given BLE device, the app must call this method to ensure resources are
     * released
     */
    public void close() {
        // Neither disconnects nor closes the GATT object; callers follow with disconnect and
        // closeGatt.
        clearQueue();
        if (callbackHandler != null) {
            callbackHandler.getLooper().quit();
        }
        gattCallback.release();
    }

    void clearQueue() {
        actionQueue.clear();
        if (callbackHandler != null) {
            callbackHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Repeat calls return early once gatt is null; connect requires this before a new connection.
     */
    protected void closeGatt() {
        if (gatt == null) {
            return;
        }
        gatt.close();
        gatt = null;
    }

    /**
     * Connects to the GATT server of the device with the given address. Results are delivered
     * through the GATT callback.
     * @return false if there is no adapter or address, or the device cannot be found
     */
    public boolean connect(String address) {
        // Throws if a previous GATT object has not been released with closeGatt. connectGatt with
        // autoConnect false makes a direct attempt, and the result arrives later in
        // onConnectionStateChange.
        if (bluetoothAdapter == null || address == null) {
            return false;
        }

        if (gatt != null) {
            throw new RuntimeException("BluetoothGATT not null");
        }

        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            Logger.warn("Device not found. Unable to connect.");
            return false;
        }

        // Directly connect to the device.
        connectionState = BluetoothProfile.STATE_CONNECTING;
        device.toString();
        device.connectGatt(context, false, gattCallback);
        return true;
    }

    void disconnect() {
        if (bluetoothAdapter == null || gatt == null) {
            Logger.warn("BluetoothAdapter not initialized");
            return;
        }

        // Skips the request when already disconnecting or disconnected, so repeated calls send a
        // single disconnect.
        if (connectionState != BluetoothProfile.STATE_DISCONNECTING
                && connectionState != BluetoothProfile.STATE_DISCONNECTED) {
            connectionState = BluetoothProfile.STATE_DISCONNECTING;
            gatt.disconnect();
        }
    }

    void discoverServices() {
        // Requires callbackHandler, which exists only after a connection; the result comes back in
        // onServicesDiscovered.
        callbackHandler.obtainMessage(10, gatt).sendToTarget();
    }

    BluetoothGatt getGatt() {
        return this.gatt;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    void requestHighPriority() {
        gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
    }

    /**
     * The private constructor restricts subclasses to classes nested in GattManager.
     */
    abstract class GattAction {
        private GattAction() {}

        abstract void execute();
    }

    /**
     * currentAction is the operation awaiting its GATT callback, and null means idle. The methods
     * are synchronized on the queue so that adding and advancing do not race.
     */
    class ActionQueue extends LinkedBlockingQueue<GattAction> {
        private GattAction currentAction;

        private ActionQueue() {}

        private synchronized void processNext() {
            // When the link is down, onError is raised and pending actions stay queued.
            if (gatt == null || connectionState != BluetoothProfile.STATE_CONNECTED) {
                Logger.error("Device is disconnected, aborting");
                callbacks.onError();
                return;
            }
            if (currentAction != null) {
                Logger.warn("Already processing action, stack is busy");
                return;
            }
            if (isEmpty())
                return;
            currentAction = remove();
            currentAction.execute();
        }

        @Override
        public synchronized boolean add(GattAction e) {
            boolean result = super.add(e);
            // Starts processing only if the queue is idle and the new action is the only entry;
            // otherwise a completion callback advances the queue.
            if (currentAction == null && size() == 1) {
                processNext();
            }
            return result;
        }

        synchronized void completeCurrent() {
            currentAction = null;
        }
    }

    class CharacteristicWriteAction extends GattAction {
        private final BluetoothGattCharacteristic characteristic;
        private final byte[] value;

        CharacteristicWriteAction(BluetoothGattCharacteristic characteristic, byte[] value) {
            this.characteristic = characteristic;
            this.value = value;
        }

        @Override
        void execute() {
            // Posted with a 5 ms delay; the action stays current until onCharacteristicWrite
            // clears it.
            Message msg = callbackHandler.obtainMessage(30, new GattWorkerCallback.WriteRequest(characteristic, value));
            callbackHandler.sendMessageDelayed(msg, 5L);
        }
    }

    class CharacteristicRefreshAction extends GattAction {
        private final BluetoothGattCharacteristic characteristic;

        CharacteristicRefreshAction(BluetoothGattCharacteristic characteristic) {
            this.characteristic = characteristic;
        }

        @Override
        void execute() {
            // Marks itself complete at once, since no GATT callback clears it. In setNotification
            // the refresh runs and clears itself, so adding the descriptor write finds the queue
            // idle with one entry and starts it.
            actionQueue.completeCurrent();
            callbackHandler.obtainMessage(60, characteristic).sendToTarget();
        }
    }

    class DescriptorWriteAction extends GattAction {
        private final BluetoothGattDescriptor descriptor;

        private DescriptorWriteAction(BluetoothGattDescriptor descriptor) {
            this.descriptor = descriptor;
        }

        @Override
        void execute() {
            // Stays current until onDescriptorWrite clears it.
            callbackHandler.obtainMessage(50, descriptor).sendToTarget();
        }
    }

    /**
     * Every failure path, whatever its status code, reaches the listener only as onError.
     */
    public interface GattListener {
        void onError();

        void onDescriptorWrite(BluetoothGattDescriptor descriptor, byte[] value);

        void onServicesDiscovered();

        void onCharacteristicWrite(BluetoothGattCharacteristic characteristic, byte[] value);

        void onDescriptorRead(BluetoothGattDescriptor descriptor, byte[] value);

        void onCharacteristicChanged(BluetoothGattCharacteristic characteristic, byte[] value);

        void onCharacteristicRead(BluetoothGattCharacteristic characteristic, byte[] value);

        void onDisconnected();

        void onConnected();
    }
}
