/*
 * Connects to a Bluetooth LE card reader through a BtSmartStackProtector, which queues GATT
 * actions and reports stack events through one callback; every callback does nothing once cleanup
 * has started. The constructor calls prepare and then connect. Each later stage starts the next:
 * connection starts service discovery, and the subclass is handed the first matching service.
 * Power-state values then either trigger a wake-up write with a timeout or, once the reader is on,
 * optional bonding. Notifications are then enabled on the read characteristic, and the completed
 * descriptor write marks the transport ready. Outgoing data is encoded and written in 20-byte
 * chunks, while incoming chunks are reassembled by the CacheManager, decoded and filtered for
 * repeated NACKs. Failures funnel into onCommunicationFailed, which tears down once and reports a
 * fatal error.
 */
package com.fenvevo.readerlib.garnetec.transport;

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

import com.fenvevo.android.logging.Log;
import com.fenvevo.readerlib.CardReaderManager;
import com.fenvevo.readerlib.model.ReaderParameters;
import com.fenvevo.readerlib.model.ReaderType;
import com.fenvevo.readerlib.garnetec.CacheManager;
import com.fenvevo.readerlib.garnetec.model.BaseMessage;
import com.fenvevo.readerlib.garnetec.model.GarneTecParseErrorException;
import com.fenvevo.readerlib.garnetec.util.BluetoothUtils;
import com.fenvevo.readerlib.garnetec.util.ChunkUtil;
import com.fenvevo.readerlib.utils.HexUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
abstract class BtSmartTransport implements CacheManager.MessageCompleteListener, GarneTecTransport {
    /**
     * UUID of the standard Client Characteristic Configuration descriptor; writing the
     * notification-enable value to it is what switches on notifications on the reader side.
     */
    private static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
    /**
     * Maximum bytes per write; sendData sets mChunksToSend to the number of pieces ChunkUtil makes
     * at this size, and 20 equals the payload of a single write at the default 23-byte ATT MTU.
     */
    private static final int CHUNK_SIZE = 20;

    /**
     * Compared against the first byte of each power-state value: the two OFF codes lead to a
     * wake-up write, the two ON codes start booting, and any other byte is ignored.
     */
    private static final int DEVICE_POWER_STATE_OFF = 0x30;
    private static final int DEVICE_POWER_STATE_OFF_UNSECURED = 0x33;
    private static final int DEVICE_POWER_STATE_ON = 0x31;
    private static final int DEVICE_POWER_STATE_ON_UNSECURED = 0x34;

    /**
     * Wake-up deadline in ms; the 5000 ms value is used only for an AIR reader reporting the
     * unsecured OFF code, every other OFF case gets 3000 ms.
     */
    private static final int WAKEUP_TIMEOUT_MS = 3000;
    private static final int WAKEUP_TIMEOUT_AIR_UNSECURED_MS = 5000;

    final ReaderParameters mReaderParameters;
    private final TransportListener mTransportListener;
    private final Context mContext;
    private final Handler mTimeoutHandler;
    BluetoothGattCharacteristic mPowerStateCharacteristic;
    BluetoothGattCharacteristic mReadCharacteristic;
    BluetoothGattCharacteristic mWriteCharacteristic;
    BluetoothGattCharacteristic mWakeCharacteristic;
    /**
     * Null until the first power-state value arrives and again after cleanBt; onPowerStateRead
     * sets it before onDevicePoweredOn unboxes it for comparison.
     */
    private Byte mPowerState;
    private BtSmartStackProtector mBtSmartStackProtector;
    private BroadcastReceiver mBluetoothBondingStateReceiver;

    /**
     * Receives each read-characteristic chunk and calls onMessageComplete once a message is whole;
     * sendData resets it so a partial reply to an earlier message is dropped.
     */
    CacheManager mCacheManager;

    /**
     * Booting is set on the first ON power state and ready when the notification descriptor write
     * completes; both are cleared in cleanBt, and together they make repeated ON values ignored
     * and a later OFF value cause a disconnect.
     */
    private boolean mIsTransportBooting;
    private boolean mIsTransportReady;
    /**
     * Flipped to true once by cleanup and never cleared, so cleanBt runs at most once and all
     * stack callbacks after teardown return early.
     */
    private AtomicBoolean mIsCleanupInProgress = new AtomicBoolean();

    /**
     * Cleared by every sendData, so the NACK filter is per outgoing message.
     */
    private boolean mNackReceived;
    private final long mStartTime;
    /**
     * Write confirmations still outstanding for the current message; reaching zero in
     * onCharacteristicWritten reports onMessageSent.
     */
    private int mChunksToSend = 0;
    private Handler mHeartBeatHandler;
    private boolean mIsSendingHeartBeat;

    /**
     * Writes a single zero byte to the wake characteristic; its write confirmation reschedules
     * sendHeartBeat while a heartbeat is required, giving a repeating write roughly every 500 ms.
     */
    private Runnable mHeartBeatRunnable = new Runnable() {
        public void run() {
            mBtSmartStackProtector.addWriteCharacteristicAction(mWakeCharacteristic, new byte[]{0});
        }
    };

    public BtSmartTransport(Context context,
                            TransportListener transportListener,
                            ReaderParameters readerParameters) {
        mContext = context;
        mTransportListener = transportListener;
        mReaderParameters = readerParameters;
        mTimeoutHandler = new Handler();
        mHeartBeatHandler = new Handler();

        mBtSmartStackProtector = new BtSmartStackProtector(context, new BtSmartStackProtector.Callback() {
            @Override
            public void onFatalError() {
                if (isCleanupInProgress()) {
                    return;
                }
                onCommunicationFailed();
            }

            @Override
            public void onConnected() {
                if (isCleanupInProgress()) {
                    return;
                }
                onDeviceConnected();
            }

            @Override
            public void onServicesDiscovered() {
                if (isCleanupInProgress()) {
                    return;
                }
                handleServicesDiscovered();
            }

            @Override
            public void onDisconnected() {
                if (isCleanupInProgress()) {
                    return;
                }
                // Cleanup runs before the listener is told, so the in-progress flag is already set
                // and any further stack events for this connection are ignored.
                cleanup();
                mTransportListener.onTransportDisconnected();
            }

            @Override
            public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic,
                                                byte[] value) {
                if (isCleanupInProgress()) {
                    return;
                }
                // Power-state values and response chunks both arrive as notifications; changes on
                // any other characteristic are dropped.
                if (characteristic.equals(mPowerStateCharacteristic)) {
                    onPowerStateRead(value);
                } else if (characteristic.equals(mReadCharacteristic)) {
                    // Invoke callback methods if all data is received
                    mCacheManager.addChunk(value);
                }
            }

            @Override
            public void onCharacteristicRead(BluetoothGattCharacteristic characteristic,
                                             byte[] value) {
                // Not used
            }

            @Override
            public void onCharacteristicWritten(BluetoothGattCharacteristic characteristic,
                                                byte[] value) {
                if (isCleanupInProgress()) {
                    return;
                }
                // Counts down per confirmed chunk: a 3-chunk message goes 3, 2, 1, 0, and only the
                // third confirmation reports onMessageSent.
                if (characteristic.equals(mWriteCharacteristic)) {
                    mChunksToSend--;
                    if (mChunksToSend == 0) {
                        mTransportListener.onMessageSent();
                    } else {
                        Log.v(mChunksToSend + " Chunks to go");
                    }
                } else if (characteristic.equals(mWakeCharacteristic)) {
                    // Both the wake-up message and the heartbeat byte go to this characteristic,
                    // so either confirmation can start or continue the heartbeat loop.
                    if (isHeartbeatRequired()) {
                        sendHeartBeat();
                    }
                }
            }

            @Override
            public void onDescriptorRead(BluetoothGattDescriptor descriptor,
                                         byte[] value) {
                // Not used
            }

            @Override
            public void onDescriptorWritten(BluetoothGattDescriptor descriptor,
                                            byte[] value) {
                if (isCleanupInProgress()) {
                    return;
                }
                // Only the configuration descriptor of the read characteristic counts, because
                // writing it is the last step onReadyToCommunicate starts; its completion is what
                // marks the transport ready.
                if (descriptor.getCharacteristic().equals(mReadCharacteristic)) {
                    if (descriptor.getUuid().equals(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG))) {
                        mIsTransportBooting = false;
                        mIsTransportReady = true;
                        onTransportReady();
                    }
                }
            }
        });

        // prepare runs before connect, so whatever the subclass sets up there exists before any
        // connection is requested.
        prepare();

        // Start time for the elapsed-time figure computed in sendTransportReady.
        mStartTime = System.currentTimeMillis();
        // A refused connect fails straight away, so the listener can receive onFatalTransportError
        // before this constructor returns.
        if (!mBtSmartStackProtector.connect(mReaderParameters.getAddress())) {
            onCommunicationFailed();
        }
    }

    abstract void prepare();

    protected abstract void onGarneTecServiceFound(BluetoothGattService gattService);

    /**
     * Tried in list order; the first UUID the GATT server offers is the one handed to
     * onGarneTecServiceFound.
     */
    protected abstract List<UUID> getGarneTecServiceUUUIDs();

    /**
     * Bytes written to the wake characteristic when the reader reports an OFF power state before
     * setup has begun.
     */
    protected abstract byte[] getWakeUpMessage();

    /**
     * From API 19 createBond is a public method; below that it is invoked by reflection, and a
     * successful call returns before the error log, while any reflection failure is logged and no
     * bond is started.
     */
    private void bondDevice(BluetoothDevice bluetoothDevice) {
        if (Build.VERSION.SDK_INT >= 19) {
            bluetoothDevice.createBond();
        } else {
            try {
                BluetoothDevice.class.getMethod("createBond").invoke(bluetoothDevice);
                return;
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }

            Log.e("Error while bonding!");
        }
    }

    /**
     * Order: unregister the bonding receiver, clear state, cancel pending wake-up, bonding and
     * heartbeat runnables so none fire after teardown, then clean, disconnect and close the stack,
     * blocking the calling thread 100 ms between disconnect and close.
     */
    private void cleanBt() {
        if (mBluetoothBondingStateReceiver != null) {
            mContext.unregisterReceiver(mBluetoothBondingStateReceiver);
            mBluetoothBondingStateReceiver = null;
        }

        mIsTransportReady = false;
        mIsTransportBooting = false;
        mPowerState = null;
        mTimeoutHandler.removeCallbacksAndMessages(null);
        mHeartBeatHandler.removeCallbacksAndMessages(null);

        mBtSmartStackProtector.cleanup();

        mBtSmartStackProtector.disconnect();
        SystemClock.sleep(100);
        mBtSmartStackProtector.close();
    }

    /**
     * Returns after the first matching service; if none of the subclass UUIDs is present,
     * discovery counts as a communication failure.
     */
    private void handleServicesDiscovered() {
        BluetoothGatt gatt = mBtSmartStackProtector.getGatt();
        for (UUID uuid : getGarneTecServiceUUUIDs()) {
            if (mBtSmartStackProtector.getGatt().getService(uuid) != null) {
                Log.i("There is a service for UUID: " + uuid);
                onGarneTecServiceFound(gatt.getService(uuid));
                return;
            }
        }

        Log.e("'Discovery failed: No PIN+ Service found");
        onCommunicationFailed();
    }

    /**
     * Registered only when bonding is started from onDevicePoweredOn, and unregistered in cleanBt.
     */
    private void initBondingStateReceiver() {
        mBluetoothBondingStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                Bundle extras = intent.getExtras();

                switch (action) {
                    case BluetoothDevice.ACTION_BOND_STATE_CHANGED:
                        BluetoothDevice changedDevice =
                                extras.getParcelable(BluetoothDevice.EXTRA_DEVICE);

                        // ignore bonding events from other devices
                        if (!mReaderParameters.getAddress().equals(changedDevice.getAddress())) {
                            Log.i("Ignoring bonding change event from " + changedDevice.getName());
                            return;
                        }

                        int previousState =
                                extras.getInt(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE);
                        int newState =
                                extras.getInt(BluetoothDevice.EXTRA_BOND_STATE);

                        Log.i(changedDevice.getName() + ": Bond state changed from "
                                + BluetoothUtils.getBondStateString(previousState) +
                                " to " + BluetoothUtils.getBondStateString(newState));

                        // BONDING cancels the listener's init timeout and BONDED reinstalls it via
                        // onDeviceBonded; NONE right after BONDING is a failure, NONE right after
                        // BONDED starts a new bond, and other transitions are only logged.
                        switch (newState) {
                            case BluetoothDevice.BOND_BONDING:
                                Log.i("Bonding to " + changedDevice.getName());
                                mTransportListener.cancelInitTimeout();
                                break;

                            case BluetoothDevice.BOND_BONDED:
                                onDeviceBonded();
                                break;

                            case BluetoothDevice.BOND_NONE:
                                if (previousState == BluetoothDevice.BOND_BONDING) {
                                    Log.w("Bonding failed with " + changedDevice.getName());
                                    onBondingFailed();
                                } else if (previousState == BluetoothDevice.BOND_BONDED) {
                                    bondDevice(changedDevice);
                                }
                                break;

                            default:
                                break;
                        }
                        break;
                    default:
                        Log.w("Unhandled action " + action);
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        mContext.registerReceiver(mBluetoothBondingStateReceiver, intentFilter);
    }

    private boolean isCleanupInProgress() {
        return mIsCleanupInProgress.get();
    }

    /**
     * True only for PinLite readers on API levels below 21.
     */
    private boolean isHeartbeatRequired() {
        if (!mReaderParameters.isPinLite()) {
            return false;
        }
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
    }

    private void onBondingFailed() {
        Log.w("onBondingFailed()");
        onCommunicationFailed();
    }

    /**
     * If the read characteristic is already known, notification setup continues; otherwise the
     * bond finished before discovery, so discovery is run again and setup resumes from there.
     */
    private void onDeviceBonded() {
        mTransportListener.installInitTimeout();
        if (mReadCharacteristic != null) {
            onReadyToCommunicate();
        } else {
            // bonding got triggered before service discovery => start discovery again
            Log.w("Bonding triggered before service discovery, triggering services discovery again");
            onDeviceConnected();
        }
    }

    /**
     * Also called again from onDeviceBonded when bonding finished before discovery; on API 21 and
     * up it first asks for a higher connection priority.
     */
    private void onDeviceConnected() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mBtSmartStackProtector.increaseConnectionPriority();
        }
        Log.i("Connected to GATT server on name: " + mBtSmartStackProtector.getGatt().getDevice().getName()
                + " / address: " + mBtSmartStackProtector.getGatt().getDevice().getAddress());

        mBtSmartStackProtector.discoverServices();
    }

    /**
     * Both branches first cancel the pending wake-up timeout. Only the secured ON code (0x31) on
     * an AIR or PinLite reader waits 2000 ms and then checks or starts bonding; for example 0x34
     * on the same reader goes straight to enabling notifications. Internal builds skip the
     * is-connected check before bonding.
     */
    private void onDevicePoweredOn() {
        if (isHeartbeatRequired()) {
            sendHeartBeat();
        }

        if (mPowerState == DEVICE_POWER_STATE_ON
                && (mReaderParameters.getReaderType() == ReaderType.GARNETEC_AIR
                || mReaderParameters.isPinLite())) {
            mTimeoutHandler.removeCallbacksAndMessages(null);
            mTimeoutHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mTimeoutHandler.removeCallbacksAndMessages(null);

                    if (CardReaderManager.getInstance().isInternalBuild()
                            || mBtSmartStackProtector.isConnected()) {
                        BluetoothDevice bluetoothDevice = mBtSmartStackProtector.getGatt().getDevice();
                        int currentBondState = bluetoothDevice.getBondState();
                        Log.i("Bond state " + BluetoothUtils.getBondStateString(currentBondState));
                        if (currentBondState == BluetoothDevice.BOND_BONDED) {
                            onDeviceBonded();
                        } else {
                            initBondingStateReceiver();
                            bondDevice(bluetoothDevice);
                        }
                    } else {
                        Log.w("Transport no longer connected");
                        onCommunicationFailed();
                    }
                }
            }, 2000);
        } else {
            mTimeoutHandler.removeCallbacksAndMessages(null);
            onReadyToCommunicate();
        }
    }

    /**
     * Only the first byte is used. OFF while booting or ready means the reader turned off
     * mid-session, so the link is dropped and onDisconnected tears down. OFF before that writes
     * the wake-up message and arms a timeout, which the next ON value cancels in
     * onDevicePoweredOn.
     */
    private void onPowerStateRead(byte[] value) {
        mPowerState = value[0];
        Log.i("Power State:" + HexUtils.bsToString(value));

        if (mPowerState == DEVICE_POWER_STATE_OFF || mPowerState == DEVICE_POWER_STATE_OFF_UNSECURED) {
            if (mIsTransportReady || mIsTransportBooting) {
                mBtSmartStackProtector.disconnect();
            } else {
                mBtSmartStackProtector.addWriteCharacteristicAction(mWakeCharacteristic, getWakeUpMessage());
                // For example, an AIR reader at 0x33 gets 5000 ms, while an AIR reader at 0x30 or
                // another reader type at 0x33 gets 3000 ms.
                int timeoutValue = WAKEUP_TIMEOUT_MS;
                if (mPowerState == DEVICE_POWER_STATE_OFF_UNSECURED
                        && mReaderParameters.getReaderType() == ReaderType.GARNETEC_AIR) {
                    timeoutValue = WAKEUP_TIMEOUT_AIR_UNSECURED_MS;
                }
                // Fail if the reader does not wake up in time
                mTimeoutHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Log.w("Wakeup timeout reached");
                        onCommunicationFailed();
                    }
                }, timeoutValue);
            }
        } else if (mPowerState == DEVICE_POWER_STATE_ON || mPowerState == DEVICE_POWER_STATE_ON_UNSECURED) {
            // Repeated ON values after setup started are ignored, so the bonding delay and
            // notification setup run once per connection.
            if (mIsTransportReady || mIsTransportBooting) {
                return;
            }
            mIsTransportBooting = true;
            onDevicePoweredOn();
        }
    }

    /**
     * Completion of the descriptor write this queues arrives in onDescriptorWritten and marks the
     * transport ready.
     */
    private void onReadyToCommunicate() {
        setCharacteristicNotification(mReadCharacteristic, true);
    }

    /**
     * Synchronized because it is called both from onDevicePoweredOn and from write confirmations;
     * each call posts the heartbeat write 500 ms later.
     */
    private synchronized void sendHeartBeat() {
        if (mIsSendingHeartBeat) {
            return;
        }
        mHeartBeatHandler.postDelayed(mHeartBeatRunnable, 500);
        mIsSendingHeartBeat = false;
    }

    /**
     * Only the first failure, or a failure before any disconnect teardown, reaches the listener;
     * once cleanup has begun, later calls just log.
     */
    protected void onCommunicationFailed() {
        Log.e("onCommunicationFailed()");
        if (isCleanupInProgress()) {
            return;
        }
        cleanup();
        mTransportListener.onFatalTransportError();
    }

    /**
     * Decides whether a decoded reader message is forwarded to the listener.
     * Only the first NACK after sending data is forwarded, further NACKs are dropped.
     * Empty and unparseable messages are always forwarded.
     */
    private boolean shouldForwardMessage(byte[] readerBytes) {
        // The NACK state is reset by every sendData: if a send is answered by NACK, NACK, the
        // first is forwarded and the second dropped.
        if (readerBytes == null || readerBytes.length == 0) {
            return true;
        }
        try {
            // Parsed only to test for a NACK; the message passed on to the listener is the decoded
            // byte array, not this object.
            BaseMessage baseMessage = new BaseMessage(readerBytes, true);
            if (baseMessage.isNack()) {
                if (mNackReceived) {
                    return false;
                }
                mNackReceived = true;
                Log.i("First Nack: " + HexUtils.bsToString(readerBytes));
            }
        } catch (GarneTecParseErrorException e) {
            return true;
        }

        return true;
    }

    /**
     * compareAndSet makes teardown run once even if several threads call it; since the flag is
     * never cleared, the instance cannot reconnect afterwards.
     */
    public void cleanup() {
        if (mIsCleanupInProgress.compareAndSet(false, true)) {
            cleanBt();
        }
    }

    /**
     * Only asks the stack to disconnect; teardown and the listener notice happen when the
     * onDisconnected callback arrives.
     */
    public void disconnect() {
        mBtSmartStackProtector.disconnect();
    }

    @Override
    public boolean isConnected() {
        // Requires both a live link and completed notification setup, so it stays false while the
        // reader is waking or bonding.
        return mBtSmartStackProtector.isConnected() && mIsTransportReady;
    }

    /**
     * Identity hook that a subclass may override; it is applied to the whole message before
     * chunking.
     */
    protected byte[] encodeData(byte[] cardReaderMessage) {
        return cardReaderMessage;
    }

    /**
     * Identity hook that a subclass may override; it is applied to each reassembled message before
     * the NACK filter.
     */
    protected byte[] decode(byte[] readerMessage) {
        return readerMessage;
    }

    /**
     * Called by the CacheManager once all chunks of a reply have arrived.
     */
    @Override
    public void onMessageComplete(byte[] message) {
        Log.i("Message received: " + HexUtils.bsToString(message, false));
        byte[] decode = decode(message);
        if (shouldForwardMessage(decode)) {
            Log.i("Forwarding message: " + HexUtils.bsToString(decode));
            mTransportListener.onReceive(decode);
        } else {
            Log.i("Ignoring message (Nack): " + HexUtils.bsToString(decode));
        }
    }

    /**
     * Subclasses can override this to insert steps before readiness is reported.
     */
    protected void onTransportReady() {
        sendTransportReady();
    }

    /**
     * If the previous message still has unconfirmed chunks, its queued writes are dropped and its
     * onMessageSent never fires. A send while not connected is treated as a fatal failure rather
     * than an ignored call.
     */
    @Override
    public synchronized void sendData(byte[] data) {
        if (mChunksToSend != 0) {
            Log.w("Queue not empty, clearing queue");
            mBtSmartStackProtector.clearQueue();
            mChunksToSend = 0;
        }
        mNackReceived = false;
        if (!isConnected()) {
            Log.w("Device not connected");
            onCommunicationFailed();
            return;
        }
        mCacheManager.reset();
        byte[] encodedMessage = encodeData(data);
        List<byte[]> chunks = ChunkUtil.chunk(encodedMessage, CHUNK_SIZE);
        mChunksToSend = chunks.size();
        Log.i("Sending " + mChunksToSend + " chunks");
        for (byte[] chunk : chunks) {
            mBtSmartStackProtector.addWriteCharacteristicAction(mWriteCharacteristic, chunk);
        }
    }

    /**
     * Readiness is reported only while the ready flag still holds; if it was cleared in the
     * meantime, this turns into a fatal failure.
     */
    void sendTransportReady() {
        if (!mIsTransportReady) {
            Log.e("Transport has been disconnected while waiting for reader to wake up");
            onCommunicationFailed();
            return;
        }
        String.format("sendTransportReady() called after %s ms", System.currentTimeMillis() - mStartTime);
        mTransportListener.onTransportReady();
    }

    /**
     * Turns on local notification delivery first, then queues the descriptor write that tells the
     * reader. A null characteristic or GATT, or a missing descriptor, throws in internal builds
     * and is a fatal communication failure otherwise.
     */
    void setCharacteristicNotification(BluetoothGattCharacteristic characteristic,
                                       boolean enable) {
        if (characteristic == null || mBtSmartStackProtector.getGatt() == null) {
            Log.w("Characteristic can not be null");
            if (CardReaderManager.getInstance().isInternalBuild()) {
                throw new IllegalStateException(
                        "Characteristic or Gatt can not be null. "
                                + "characteristic = " + characteristic
                                + ". mBtSmartStackProtector.getGatt()= "
                                + mBtSmartStackProtector.getGatt());
            }
            onCommunicationFailed();
            return;
        }

        mBtSmartStackProtector.addCharacteristicNotificationAction(characteristic);

        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(
                UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG));
        if (descriptor == null) {
            if (CardReaderManager.getInstance().isInternalBuild()) {
                throwMissingDescriptorException(characteristic, descriptor);
            } else {
                onCommunicationFailed();
                return;
            }
        }

        if (enable) {
            Log.v("Enabling notification for characteristic "
                    + characteristic.getUuid());
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        } else {
            Log.v("Disabling notification for characteristic "
                    + characteristic.getUuid());
            descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        }

        mBtSmartStackProtector.addWriteDescriptorAction(descriptor);
    }

    /**
     * Always throws; the message lists the characteristic and the descriptor value.
     */
    private void throwMissingDescriptorException(BluetoothGattCharacteristic characteristic, BluetoothGattDescriptor descriptor) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("characteristic = ").append(characteristic).append("\n");
        stringBuilder.append("descriptor = ").append(descriptor).append("\n");
        throw new IllegalStateException("Descriptor of characteristic cannot be null:\n"
                + stringBuilder);
    }
}
