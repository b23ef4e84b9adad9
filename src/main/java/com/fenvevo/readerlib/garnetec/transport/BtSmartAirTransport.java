/*
 * BLE transport variant that matches one of three service UUIDs and binds four characteristics
 * from the service that was found. It uses the raw Bluetooth name bytes as the wake-up message and
 * creates an AirInputCacheManager in prepare, handing itself to it. The characteristic fields and
 * the connection flow come from BtSmartTransport; this class supplies only the UUIDs, the wake-up
 * bytes and the binding step. A service missing any characteristic fails hard on internal builds
 * and is reported as a communication failure otherwise.
 */
package com.fenvevo.readerlib.garnetec.transport;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Build;

import com.fenvevo.android.logging.Log;
import com.fenvevo.readerlib.CardReaderManager;
import com.fenvevo.readerlib.model.ReaderParameters;
import com.fenvevo.readerlib.garnetec.AirInputCacheManager;
import com.fenvevo.readerlib.garnetec.CacheManager;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BtSmartAirTransport extends BtSmartTransport implements AirInputCacheManager.MessageListener, CacheManager.MessageCompleteListener {

    private static final UUID WRITE_TO_PERIPHERAL_CHARACTERISTIC = UUID.fromString("B378DB85-4EC3-4DAA-828E-1B99607BD6A0");
    private static final UUID READ_FROM_PERIPHERAL_CHARACTERISTIC = UUID.fromString("1F6B14C9-97FA-4F1E-AAA6-7E152FDD04F4");
    private static final UUID POWER_STATE_CHARACTERISTIC = UUID.fromString("22FFC547-1BEF-48E2-AA87-B87E23AC0BBD");
    private static final UUID CONNECT_CHARATERISTIC = UUID.fromString("F953144B-E33A-4079-B202-E3D7C1F3DBB0");

    public static final UUID BP_55_PIN_SERVICE_UUID = UUID.fromString("D839FC3C-84DD-4C36-9126-187B07255125");
    public static final UUID AIR_LITE_SERVICE_UUID = UUID.fromString("D839FC3C-84DD-4C36-9126-187B07255126");
    public static final UUID AIR_PIN_SERVICE_UUID = UUID.fromString("D839FC3C-84DD-4C36-9126-187B07255127");

    /**
     * Order is lite, PIN, then BP 55 PIN, returned as-is by getGarneTecServiceUUUIDs.
     * Arrays.asList gives a fixed-size list, so adding or removing entries throws.
     */
    public static final List<UUID> GARNETEC_AIR_SERVICE_UUIDS = Arrays.asList(AIR_LITE_SERVICE_UUID, AIR_PIN_SERVICE_UUID, BP_55_PIN_SERVICE_UUID);

    public BtSmartAirTransport(Context context, TransportListener listener, ReaderParameters readerParameters) {
        super(context, listener, readerParameters);
    }

    /**
     * True if any of the four bound characteristics is null.
     * BluetoothGattService.getCharacteristic returns null when the service lacks that UUID.
     */
    private boolean isMissingCharacteristics() {
        return mWriteCharacteristic == null
                || mReadCharacteristic == null
                || mPowerStateCharacteristic == null
                || mWakeCharacteristic == null;
    }

    /**
     * Lists all four characteristics, nulls included, in the exception message so the missing ones
     * can be seen. This method always throws IllegalStateException.
     */
    private void throwMissingCharacteristicsException() {
        final StringBuilder builder = new StringBuilder();
        builder.append("write characteristic = ").append(mWriteCharacteristic).append("\n");
        builder.append("read characteristic = ").append(mReadCharacteristic).append("\n");
        builder.append("power characteristic = ").append(mPowerStateCharacteristic).append("\n");
        builder.append("wake characteristic = ").append(mWakeCharacteristic).append("\n");
        throw new IllegalStateException("Characteristics cannot be null:\n" + builder.toString());
    }

    @Override
    protected List<UUID> getGarneTecServiceUUUIDs() {
        return GARNETEC_AIR_SERVICE_UUIDS;
    }

    @Override
    protected byte[] getWakeUpMessage() {
        // getBytes uses the platform default charset, which is UTF-8 on Android, so a name "AB"
        // gives the two bytes 0x41 0x42.
        return this.mReaderParameters.getBluetoothName().getBytes();
    }

    @Override
    protected void onGarneTecServiceFound(final BluetoothGattService service) {
        mWriteCharacteristic = service.getCharacteristic(WRITE_TO_PERIPHERAL_CHARACTERISTIC);
        mReadCharacteristic = service.getCharacteristic(READ_FROM_PERIPHERAL_CHARACTERISTIC);
        mPowerStateCharacteristic = service.getCharacteristic(POWER_STATE_CHARACTERISTIC);
        mWakeCharacteristic = service.getCharacteristic(CONNECT_CHARATERISTIC);

        if (isMissingCharacteristics()) {
            Log.w("One or more characteristics are missing");
            // Internal builds stop with an exception listing the characteristics; other builds
            // fall back to onCommunicationFailed instead of crashing.
            if (CardReaderManager.getInstance().isInternalBuild())
                throwMissingCharacteristicsException();
            else
                onCommunicationFailed();
        } else {
            // Only power-state notifications are switched on here; the read characteristic is not
            // subscribed in this method.
            setCharacteristicNotification(mPowerStateCharacteristic, true);
        }
    }

    @Override
    public void prepare() {
        // A fresh AirInputCacheManager is created on each prepare call, replacing any earlier one.
        mCacheManager = new AirInputCacheManager(this);
    }
}
