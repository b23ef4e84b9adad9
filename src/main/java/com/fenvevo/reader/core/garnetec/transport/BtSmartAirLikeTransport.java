/*
 * Base Bluetooth LE transport for readers whose card reader service carries four GATT
 * characteristics: write, read, power state and connect/wake. When the service is found, it looks
 * up each characteristic by a UUID that the subclass supplies. If all four resolve, it turns on
 * notifications for power state; if any is missing, it either throws or reports a communication
 * failure. The wake-up message is the reader's configured Bluetooth name, and prepare installs an
 * air input cache manager bound to this transport.
 */
package com.fenvevo.reader.core.garnetec.transport;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Build;

import com.fenvevo.android.logging.Log;
import com.fenvevo.reader.core.CardReaderManager;
import com.fenvevo.reader.core.model.ReaderParameters;
import com.fenvevo.reader.core.garnetec.AirInputCacheManager;

import java.util.UUID;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
abstract class BtSmartAirLikeTransport extends BtSmartTransport {

    public BtSmartAirLikeTransport(final Context context,
                                   final TransportListener transportListener,
                                   final ReaderParameters readerParameters) {
        super(context, transportListener, readerParameters);
    }

    @Override
    protected byte[] getWakeUpMessage() {
        // String.getBytes() with no argument uses the platform default charset, so a non-ASCII
        // name can produce different bytes on different devices.
        return mReaderParameters.getBluetoothName().getBytes();
    }

    protected abstract UUID getWriteToPeripheralCharacteristicUUID();

    protected abstract UUID getReadFromPeripheralCharacteristicUUID();

    protected abstract UUID getPowerStateCharacteristicUUID();

    protected abstract UUID getConnectCharacteristicUUID();

    /**
     * True when any of the four lookups failed, since BluetoothGattService.getCharacteristic
     * returns null for a UUID it does not contain.
     */
    private boolean isMissingCharacteristics() {
        return mWriteCharacteristic == null
            || mReadCharacteristic == null
            || mPowerStateCharacteristic == null
            || mWakeCharacteristic == null;
    }

    /**
     * Always throws. The message prints all four fields, so the missing ones appear as "null" next
     * to their role.
     */
    private void throwMissingCharacteristicsException() {
        final String errorMessage = new StringBuilder()
            .append("Characteristics cannot be null:\n")
            .append("write characteristic = ")
            .append(mWriteCharacteristic)
            .append("\n")
            .append("read characteristic = ")
            .append(mReadCharacteristic)
            .append("\n")
            .append("power characteristic = ")
            .append(mPowerStateCharacteristic)
            .append("\n")
            .append("wake characteristic = ")
            .append(mWakeCharacteristic)
            .append("\n")
            .toString();
        throw new IllegalStateException(errorMessage);
    }

    @Override
    protected void onCardReaderServiceFound(BluetoothGattService bluetoothGattService) {
        mWriteCharacteristic =
            bluetoothGattService.getCharacteristic(getWriteToPeripheralCharacteristicUUID());
        mReadCharacteristic =
            bluetoothGattService.getCharacteristic(getReadFromPeripheralCharacteristicUUID());
        mPowerStateCharacteristic =
            bluetoothGattService.getCharacteristic(getPowerStateCharacteristicUUID());
        mWakeCharacteristic =
            bluetoothGattService.getCharacteristic(getConnectCharacteristicUUID());

        // Internal builds fail loudly with an exception. Other builds log a warning and take the
        // onCommunicationFailed path instead of crashing.
        if (isMissingCharacteristics()) {
            Log.w("One or more characteristics are missing");
            if (CardReaderManager.getInstance().isInternalBuild()) {
                throwMissingCharacteristicsException();
            } else {
                onCommunicationFailed();
            }
        } else {
            // Notifications are enabled only when all four characteristics resolved, and only for
            // the power state characteristic.
            setCharacteristicNotification(mPowerStateCharacteristic, true);
        }
    }

    @Override
    public void prepare() {
        // Each call replaces any earlier cache manager with a new one bound to this transport.
        mCacheManager = new AirInputCacheManager(this);
    }
}
