/*
 * Manages one Bluetooth LE session with a card reader. The constructor builds a GattManager and
 * starts connecting, and GATT events come back through an anonymous GattListener. After connection
 * it requests service discovery, takes the first service from getServiceUuids that the device
 * offers, and lets subclasses bind the command, response, status and wake-up characteristics.
 * Status notifications then drive a wake-up handshake, with timeouts and an optional bonding step,
 * until response notifications are enabled; that sets readerReady and calls onTransportReady. send
 * splits data into 20-byte writes and counts acknowledgements, while response fragments go to
 * apduBuffer and return through onDataReceived. Any failure or disconnect closes the session once
 * through the closed flag.
 */
package cardreader.bluetooth;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import e3.Logger;
import k3.Analytics;
import k3.ReaderModels;
import m3.DeviceInfo;
import m3.TrackingEvent;
import n3.PacketAssembler;
import o3.ApduParseException;
import o3.ResponseApdu;
import r3.BtStateNames;
import r3.ByteArrays;
import s3.HexFormatter;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
abstract class CardReaderTransport implements PacketAssembler.Listener, Transport {
    /**
     * Set just before connecting; notifyTransportReady measures the elapsed setup time from it.
     */
    private final long startTimeMillis;

    /**
     * Built with the no-argument Handler constructor, so both handlers run on the Looper of the
     * thread that creates the transport, and that thread must have one. timeoutHandler carries
     * either the wake-up timeout or the delayed bond check, and each path clears it with
     * removeCallbacksAndMessages(null) before posting.
     */
    private final Handler timeoutHandler;
    private Handler wakeupHandler;
    /**
     * The four characteristics stay null until a subclass sets them in setupCharacteristics;
     * incoming GATT events are routed by comparing against them.
     */
    BluetoothGattCharacteristic commandCharacteristic;
    BluetoothGattCharacteristic responseCharacteristic;
    BluetoothGattCharacteristic statusCharacteristic;
    BluetoothGattCharacteristic wakeupCharacteristic;

    /**
     * Cleared at each send, so shouldForward passes only the first status response that arrives
     * for a command.
     */
    private boolean statusReceived;

    private UUID serviceUuid;
    private BroadcastReceiver bondStateReceiver;
    /**
     * Null until the first status notification and again after resetConnection; scheduleBondCheck
     * unboxes it, so it may only run after onStatusReceived has set it.
     */
    private Byte statusByte;
    /**
     * Becomes true only when the notification descriptor of the response characteristic has been
     * written; isConnected and notifyTransportReady both depend on it.
     */
    private boolean readerReady;
    /**
     * Set when a status of 49 or 52 starts the bond check, so later such statuses are ignored;
     * cleared once notifications are enabled or the connection resets.
     */
    private boolean wakeupPending;
    final DeviceInfo deviceInfo;
    /**
     * Set by scheduleWakeup and read only there, so repeated calls post wakeupTask once.
     */
    private boolean wakeupScheduled;

    private final TransportListener listener;
    private GattManager gattManager;
    private final Context context;

    PacketAssembler apduBuffer;
    /**
     * compareAndSet in close makes the teardown run exactly once, even when failure, disconnect
     * and an explicit close all reach it.
     */
    private AtomicBoolean closed = new AtomicBoolean();
    /**
     * Number of command chunks from the current send still awaiting a write acknowledgement.
     */
    private int pendingWriteCount = 0;

    protected abstract void setupCharacteristics(BluetoothGattService service);
    protected abstract List<UUID> getServiceUuids();

    /**
     * Identity by default; a subclass can encode the whole payload here before send splits it into
     * 20-byte chunks.
     */
    protected byte[] transformOutgoing(byte[] data) {
        return data;
    }

    /**
     * Identity by default; applied to each assembled message before shouldForward inspects it.
     */
    protected byte[] transformIncoming(byte[] data) {
        return data;
    }

    /**
     * Called from this constructor before any subclass field initializers have run, so
     * implementations must not depend on subclass instance fields.
     */
    abstract void initCharacteristics();

    /**
     * Creates a new protocol specific transport object that will connect
     * to the given device.
     *
     * @param contextWrapper The context used to access device resources such as a BlueTooth adapter
     * @param listener To receive callbacks from this transport
     * @param deviceInfo The device that this transport is tied to
     */
    public CardReaderTransport(Context contextWrapper, TransportListener listener, DeviceInfo deviceInfo) {
        this.context = contextWrapper;
        this.listener = listener;
        this.deviceInfo = deviceInfo;
        this.timeoutHandler = new Handler();
        this.wakeupHandler = new Handler();
        // Each non-empty callback below returns early once closed, so GATT events arriving after
        // teardown have no effect.
        this.gattManager = new GattManager(contextWrapper, new GattManager.GattListener() {
            @Override
            public void onServicesDiscovered() {
                if (isClosed()) return;
                findCardReaderService();
            }

            @Override
            public void onDescriptorWrite(BluetoothGattDescriptor descriptor, byte[] value) {
                if (isClosed()) return;
                // Only a write to the standard Client Characteristic Configuration descriptor
                // (0x2902) of the response characteristic counts; it ends the wake-up and marks
                // the reader ready.
                if (descriptor.getCharacteristic().equals(responseCharacteristic)
                        && descriptor.getUuid().equals(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"))) {
                    wakeupPending = false;
                    readerReady = true;
                    onNotificationEnabled();
                }
            }

            @Override
            public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic, byte[] value) {
                if (isClosed()) return;
                // Status notifications drive the wake-up handshake; response notifications are
                // fragments appended to apduBuffer for reassembly.
                if (characteristic.equals(statusCharacteristic)) {
                    onStatusReceived(value);
                } else if (characteristic.equals(responseCharacteristic)) {
                    apduBuffer.append(value);
                }
            }

            @Override
            public void onDisconnected() {
                if (isClosed()) return;
                // close runs first so the closed flag is set, which makes any later
                // failCommunication a no-op and leaves onConnectionLost as the only report.
                close();
                listener.onConnectionLost();
            }

            @Override
            public void onError() {
                if (isClosed()) return;
                failCommunication();
            }

            @Override
            public void onConnected() {
                if (isClosed()) return;
                onGattConnected();
            }

            @Override
            public void onCharacteristicWrite(BluetoothGattCharacteristic characteristic, byte[] value) {
                if (isClosed()) return;
                if (characteristic.equals(commandCharacteristic)) {
                    // Each acknowledged command chunk lowers the count, and onWriteComplete fires
                    // on the last one. A 45-byte payload becomes chunks of 20, 20 and 5, so the
                    // third acknowledgement triggers it.
                    pendingWriteCount--;
                    if (pendingWriteCount == 0) {
                        listener.onWriteComplete();
                    } else {
                        int remainingWrites = pendingWriteCount;
                    }
                } else if (characteristic.equals(wakeupCharacteristic) && requiresLegacyWakeup()) {
                    // On legacy devices an acknowledged wake-up write leads here, and
                    // scheduleWakeup posts wakeupTask to write the wake-up characteristic again
                    // after 500 ms.
                    scheduleWakeup();
                }
            }

            @Override
            public void onCharacteristicRead(BluetoothGattCharacteristic characteristic, byte[] value) {
            }

            @Override
            public void onDescriptorRead(BluetoothGattDescriptor descriptor, byte[] value) {
            }
        });

        initCharacteristics();
        Map<String, String> map = new HashMap<>();
        startTimeMillis = System.currentTimeMillis();
        // When connect returns false, failCommunication closes the transport and calls
        // listener.onFailed before this constructor returns; either outcome is logged as a BtCycle
        // analytics event.
        if (!gattManager.connect(deviceInfo.getAddress())) {
            failCommunication();
            map.put("bt_cycle", "call_to_gatt");
            map.put("success", "false");
            Analytics.getInstance().logEvent(new TrackingEvent("BtCycle",map));
        } else {
            map.put("bt_cycle", "call_to_gatt");
            map.put("success", "true");
            Analytics.getInstance().logEvent(new TrackingEvent("BtCycle",map));
        }
    }

    /**
     * Checks service UUIDs in the subclass's list order and binds the first one present; if none
     * is found the session fails.
     */
    private void findCardReaderService() {
        BluetoothGatt gatt = gattManager.getGatt();
        for (UUID uuid : getServiceUuids()) {
            if (gattManager.getGatt().getService(uuid) != null) {
                Objects.toString(uuid);
                onServiceFound(gatt.getService(uuid));
                return;
            }
        }
        Logger.error("'Discovery failed: No card reader service found");
        failCommunication();
    }

    /**
     * Registered only on the bonding path and unregistered again in resetConnection.
     */
    private void registerBondReceiver() {
        bondStateReceiver = new BroadcastReceiver() {

            /**
             * This method is called when the BroadcastReceiver is receiving an Intent
             * broadcast.
             *
             * @param context The Context in which the receiver is running.
             * @param intent  The Intent being received.
             */
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                Bundle extras = intent.getExtras();
                switch (action) {

                    case BluetoothDevice.ACTION_BOND_STATE_CHANGED:
                        BluetoothDevice device = extras.getParcelable(BluetoothDevice.EXTRA_DEVICE);
                        // filtering to check only the current bonding process
                        if (!deviceInfo.getAddress().equals(device.getAddress())) {
                            device.getName();
                            return;
                        }
                        int previousBondState = extras.getInt(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE);
                        int newBondState = extras.getInt(BluetoothDevice.EXTRA_BOND_STATE);
                        device.getName();
                        BtStateNames.bondStateName(previousBondState);
                        BtStateNames.bondStateName(newBondState);
                        // NONE after BONDING is a bonding failure. NONE after BONDED means the
                        // bond was removed, so a new one is requested. BONDING is reported as
                        // started, and BONDED continues setup in onBonded.
                        switch (newBondState) {
                            case BluetoothDevice.BOND_NONE:
                                if (previousBondState == BluetoothDevice.BOND_BONDING) {
                                    Logger.warn("Bonding failed with " + device.getName());
                                    onBondingFailed();
                                    return;
                                }
                                if (previousBondState == BluetoothDevice.BOND_BONDED) {
                                    createBond(device);
                                }
                                break;
                            case BluetoothDevice.BOND_BONDING:
                                device.getName();
                                listener.onBondingStarted();
                                break;
                            case BluetoothDevice.BOND_BONDED:
                                onBonded();
                                return;
                            default:
                                break;
                        }
                        break;
                    default:
                        Logger.warn("Unhandled action " + action);
                        break;
                }
            }
        };
        IntentFilter filter1 = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        context.registerReceiver(bondStateReceiver, filter1);
    }

    private boolean isClosed() {
        if (closed.get()) return true;
        return false;
    }

    /**
     * True only for devices needing bonding or pairing on API levels below 21 (Lollipop); these
     * get the repeated wake-up write.
     */
    private boolean requiresLegacyWakeup() {
        if (deviceInfo.isBondingRequired() || deviceInfo.isPairingRequired()) {
            return (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP);
        }
        return false;
    }

    private void onBondingFailed() {
        Logger.warn("onBondingFailed()");
        failCommunication();
    }

    /**
     * Reports onBondingStarted rather than a separate bonded event. If discovery has not yet bound
     * responseCharacteristic, discovery is started again instead of enabling notifications.
     */
    private void onBonded() {
        listener.onBondingStarted();
        if (responseCharacteristic != null) {
            enableResponseNotifications();
        } else {
            Logger.warn("Bonding triggered before service discovery, triggering services discovery again");
            onGattConnected();
        }
    }

    /**
     * High connection priority is requested only on API 21 and later, where the call exists.
     * Discovery runs on the GattManager worker thread and completes through onServicesDiscovered.
     */
    private void onGattConnected() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            gattManager.requestHighPriority();
        }
        gattManager.getGatt().getDevice().getName();
        gattManager.getGatt().getDevice().getAddress();
        gattManager.discoverServices();
    }

    /**
     * Requires statusByte to be set. With status 49 on a bonding model, or a device requiring
     * bonding or pairing, it cancels the wake-up timeout and waits 2000 ms before checking the
     * bond. Otherwise, for example with status 52, it cancels the timeout and enables response
     * notifications at once.
     */
    private void scheduleBondCheck() {
        if (requiresLegacyWakeup()) {
            scheduleWakeup();
        }
        if (statusByte.byteValue() == 49
                && (ReaderModels.isBondingModel(deviceInfo.getModel()) || deviceInfo.isBondingRequired() || deviceInfo.isPairingRequired())) {
            timeoutHandler.removeCallbacksAndMessages(null);
            timeoutHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    timeoutHandler.removeCallbacksAndMessages(null);
                    // In debug mode the connection check is skipped and bonding proceeds.
                    if (!Analytics.getInstance().isDebug() && !gattManager.isGattConnected()) {
                        Logger.warn("Transport no longer connected");
                        failCommunication();
                        return;
                    }
                    BluetoothDevice device = gattManager.getGatt().getDevice();
                    int bondState = device.getBondState();
                    BtStateNames.bondStateName(bondState);

                    // An unbonded device gets a bond receiver and a bond request; an already
                    // bonded one goes straight to onBonded.
                    if (bondState != BluetoothDevice.BOND_BONDED) {
                        registerBondReceiver();
                        createBond(device);
                    } else {
                        onBonded();
                    }
                }
            }, 2000);
            return;
        }
        timeoutHandler.removeCallbacksAndMessages(null);
        enableResponseNotifications();
    }

    /**
     * Handles a status notification from the card reader.
     * @param data response bytes from the status characteristic with the status byte
     */
    private void onStatusReceived(byte[] data) {
        // Expects at least one byte; only the first is used as the status.
        statusByte = data[0];
        HexFormatter.format(data);
        // Status 48 or 51 disconnects if the reader is already ready or waking. Otherwise it
        // writes the subclass wake-up payload and arms a failure timeout: 5000 ms for status 51 on
        // a bonding model, 6000 ms when the bound service is one of the AltCardReaderProfile
        // services, else 3000 ms. A later status 49 or 52 cancels it through scheduleBondCheck.
        if (statusByte.byteValue() == 48 || statusByte.byteValue() == 51) {
            if (readerReady || wakeupPending) {
                gattManager.disconnect();
            } else {
                gattManager.queueCharacteristicWrite(wakeupCharacteristic, getWakeupPayload());
                int timeout;
                if (statusByte.byteValue() == 51 && ReaderModels.isBondingModel(deviceInfo.getModel())) {
                    timeout = 5000;
                } else if ( AltCardReaderProfile.SERVICE_UUID_PRIMARY.equals(serviceUuid)
                        || AltCardReaderProfile.SERVICE_UUID_SECONDARY.equals(serviceUuid)) {
                    timeout = 6000;
                } else {
                    timeout = 3000;
                }
                timeoutHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Logger.warn("Wakeup timeout reached");
                        failCommunication();
                    }
                }, timeout);
            }
        } else if (statusByte.byteValue() == 49 || statusByte.byteValue() == 52) {
            // Status 49 or 52 starts the bond check once; repeats are ignored while the reader is
            // ready or a wake-up is pending. Any other status value changes only statusByte.
            if (readerReady) {
                // ignore
            } else if (wakeupPending) {
                // ignore
            } else {
                wakeupPending = true;
                scheduleBondCheck();
            }
        }
    }

    private void enableResponseNotifications() {
        setNotification(responseCharacteristic, true);
    }

    /**
     * The recorded UUID later selects the 6000 ms wake-up timeout in onStatusReceived.
     */
    private void onServiceFound(BluetoothGattService service) {
        serviceUuid = service.getUuid();
        setupCharacteristics(service);
    }

    /**
     * Synchronized together with the flag so concurrent callers cannot both post wakeupTask.
     */
    private synchronized void scheduleWakeup() {
        if (!wakeupScheduled) {
            wakeupHandler.postDelayed(wakeupTask, 500);
            wakeupScheduled = true;
        }
    }

    private Runnable wakeupTask = new Runnable() {
        @Override
        public void run() {
            // Writes a single zero byte, not the subclass wake-up payload.
            gattManager.queueCharacteristicWrite(wakeupCharacteristic, new byte[] { 0 });
        }
    };

    protected abstract byte[] getWakeupPayload();

    /**
     * Returns false only for a parsed status response after one has already been forwarded since
     * the last send; null, empty and unparsable data are all forwarded.
     */
    private boolean shouldForward(byte[] data) {
        if (data == null || data.length == 0) {
            return true;
        }
        ResponseApdu inputApdu;
        try {
            inputApdu = new ResponseApdu(data, true);
        } catch (ApduParseException e) {
            return true;
        }
        if (inputApdu.isStatusResponse()) {
            if (statusReceived) {
                return false;
            } else {
                statusReceived = true;
            }
            HexFormatter.format(data);
        }
        return true;
    }

    /**
     * Used only in debug mode and always throws, listing both objects in the message.
     */
    private void throwMissingDescriptor(BluetoothGattCharacteristic characteristic, BluetoothGattDescriptor descriptor) {
        String errorMessage = "";
        String line1 = "characteristic = " + characteristic + "\n";
        errorMessage += line1;

        String line2 = "descriptor = " + descriptor + "\n";
        errorMessage += line2;

        throw new IllegalStateException("Descriptor of characteristic cannot be null:\n" + errorMessage);
    }

    /**
     * Attempts to create a device bond
     *
     * @param device to be bounded
     */
    private void createBond(BluetoothDevice device) {
        // Uses the public createBond on API 19 (KitKat) and later, and reflection before that.
        // Reflection errors are only logged, so the session is not failed here.
        Objects.toString(device);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            device.createBond();
        } else {
            // create bonding with reflection
            try {
                Method createBondMethod = BluetoothDevice.class.getMethod("createBond");
                createBondMethod.invoke(device);
                return;
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
            Logger.error("Error while bonding!");
        }
    }

    /**
     * Forwards the data to the wrapped protocol
     */
    @Override
    public void onDataReceived(byte[] data) {
        HexFormatter.toHex(data, false);
        // Entry point for a reassembled message from PacketAssembler: the incoming transform runs
        // first, then shouldForward decides whether the listener sees it.
        byte[] transformed = transformIncoming(data);
        if (shouldForward(transformed)) {
            HexFormatter.format(transformed);
            listener.onDataReceived(transformed);
        } else {
            HexFormatter.format(transformed);
        }
    }

    /**
     * Flags and pending handler tasks are cleared first so no timeout or wake-up fires during
     * teardown, then the worker queue is stopped. disconnect must run before closeGatt, because
     * closeGatt nulls the gatt that disconnect needs. The 100 ms sleep blocks the calling thread.
     */
    private void resetConnection() {
        if (bondStateReceiver != null) {
            context.unregisterReceiver(bondStateReceiver);
            bondStateReceiver = null;
        }
        readerReady = false;
        wakeupPending = false;
        statusByte = null;
        timeoutHandler.removeCallbacksAndMessages(null);
        wakeupHandler.removeCallbacksAndMessages(null);
        gattManager.close();
        gattManager.disconnect();
        SystemClock.sleep(100);
        gattManager.closeGatt();
    }

    /**
     * Logs every call but acts only on the first one, which runs close and then listener.onFailed.
     */
    protected void failCommunication() {
        Logger.error("onCommunicationFailed()");
        if (isClosed()) return;
        close();
        listener.onFailed();
    }

    protected void onNotificationEnabled() {
        notifyTransportReady();
    }

    /**
     * This method is called when the transport layer is ready
     */
    void notifyTransportReady() {
        // Reports readiness only while readerReady is true; otherwise the session fails.
        if (!readerReady) {
            Logger.error("Transport has been disconnected while waiting for reader to wake up");
            failCommunication();
            return;
        }
        String.format("sendTransportReady() called after %s ms", System.currentTimeMillis() - startTimeMillis);
        listener.onTransportReady();
    }

    /**
     * A missing characteristic or GATT, or a missing 0x2902 descriptor, throws in debug mode and
     * fails the session otherwise. The refresh is queued ahead of the descriptor write, so the
     * ActionQueue runs it first.
     */
    void setNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
        if (characteristic == null || gattManager.getGatt() == null) {
            Logger.warn("Characteristic can not be null");
            if (Analytics.getInstance().isDebug()) {
                throw new IllegalStateException("Characteristic or Gatt can not be null. characteristic = " + characteristic+". mBtSmartStackProtector.getGatt()= "+gattManager.getGatt());
            }
            failCommunication();
            return;
        }

        // starting the queue by refreshing the mCharacteristic
        gattManager.queueCharacteristicRefresh(characteristic);

        // asking for the mDescriptor for notifications
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
        if (descriptor == null) {
            if (Analytics.getInstance().isDebug()) {
                throwMissingDescriptor(characteristic, descriptor);
            } else {
                failCommunication();
            }
            return;
        }

        // enabling or disabling notifications for the characteristic
        if (enable) {
            Objects.toString(characteristic.getUuid());
            // The queued descriptor write completes in onDescriptorWrite, which sets readerReady
            // when the response characteristic is enabled.
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        } else {
            Objects.toString(characteristic.getUuid());
            descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        }

        // request the change
        gattManager.queueDescriptorWrite(descriptor);
    }

    @Override
    public synchronized void send(byte[] data) {
        // Synchronized so sends do not interleave. An unfinished previous send is dropped by
        // clearing the GATT queue and the count before the new one starts; if not connected, the
        // session fails instead.
        if (pendingWriteCount != 0) {
            Logger.warn("Queue not empty, clearing queue");
            gattManager.clearQueue();
            pendingWriteCount = 0;
        }
        statusReceived = false;
        if (!isConnected()) {
            Logger.warn("Device not connected");
            failCommunication();
            return;
        }

        // Discards any partial response left from the previous command before the new one goes
        // out.
        apduBuffer.reset();
        // Splits the transformed payload into chunks of at most 20 bytes, one GATT write each. The
        // count is set before queueing because queueing the first chunk starts its write at once.
        List<byte[]> packets = ByteArrays.chunk(transformOutgoing(data), 20);
        pendingWriteCount = packets.size();
        for (byte[] packet : packets) {
            gattManager.queueCharacteristicWrite(commandCharacteristic, packet);
        }
    }

    @Override
    public void close() {
        if (closed.compareAndSet(false, true)) {
            resetConnection();
        }
    }

    @Override
    public void disconnect() {
        // Only drops the GATT link; the resulting disconnect event then closes the transport and
        // reports onConnectionLost.
        gattManager.disconnect();

    }

    @Override
    public boolean isConnected() {
        // Requires both an active GATT link and a completed wake-up handshake.
        return gattManager.isGattConnected() && readerReady;
    }
}
