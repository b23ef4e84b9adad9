/*
 * BLE transport variant for the GMX family that matches five service UUIDs and binds
 * characteristics in one of two layouts. PIN CSR, its wake-fix variant and PIN lite services have
 * separate data, power-state and wake characteristics, while the standard services use one data
 * characteristic for both reading and writing. Outgoing data is encoded by BtSmartGmxEncodeUtil in
 * a new-EOM mode chosen from the reader parameters in the constructor, and incoming data is
 * decoded by the same utility. The wake-up message is the inverted CRC16 of the Bluetooth name,
 * and Wuble readers report readiness after a two-second delay.
 */
package com.fenvevo.readerlib.garnetec.transport;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Build;

import com.fenvevo.readerlib.model.ReaderParameters;
import com.fenvevo.readerlib.garnetec.GmxInputCacheManager;
import com.fenvevo.readerlib.garnetec.util.BtSmartGmxEncodeUtil;
import com.fenvevo.readerlib.utils.CRC16;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BtSmartGmxTransport extends BtSmartTransport {

    private static final UUID DATA_CHARACTERISTIC = UUID.fromString("06D1E5E7-79AD-4A71-8FAA-373789F7D93C");
    public static final UUID GMX_SERVICE_UUID = UUID.fromString("BC2F4CC6-AAEF-4351-9034-D66268E328F0");
    public static final UUID GMX_WUBLE_SERVICE_UUID = UUID.fromString("BC2F4CC6-AAEF-4351-9034-D66268E328F1");

    public static final UUID GMX_PINCSR_SERVICE_UUID = UUID.fromString("E3BBC0AC-6AB5-4D40-A86C-F6AB146C9B4B");
    public static final UUID GMX_PINCSR_WAKE_FIX_SERVICE_UUID = UUID.fromString("E3BBC0AC-6AB5-4D40-A86C-F6AB146C9B4C");
    public static final UUID GMX_PIN_LITE_SERVICE_UUID = UUID.fromString("11A7A236-D841-42D1-A99C-061C6E909BF9");

    /**
     * Fixed-size list returned as-is by getGarneTecServiceUUUIDs; its last three entries are the
     * ones onGarneTecServiceFound binds with the PIN CSR layout.
     */
    public static final List<UUID> GARNETEC_GMX_SERVICE_UUIDS = Arrays.asList(GMX_SERVICE_UUID, GMX_WUBLE_SERVICE_UUID, GMX_PINCSR_SERVICE_UUID, GMX_PINCSR_WAKE_FIX_SERVICE_UUID, GMX_PIN_LITE_SERVICE_UUID);

    private static final UUID PINCSR_STATE_CHARACTERISTIC = UUID.fromString("D329A8CB-B872-4C13-971B-72BCA85EF0CD");
    private static final UUID PINCSR_WAKE_CHARACTERISTIC = UUID.fromString("4E6EFAB4-7028-49D4-8458-95E69A93607D");
    private static final UUID PINCSR_DATA_CHARACTERISTIC = UUID.fromString("D1F4C2D0-F8C2-4565-9349-E0312EFFD1EE");

    /**
     * Starts false and is only ever set to true, by setNewEOMSupported. It is read on each
     * encodeData call, so it affects only data encoded after it is set; decode ignores it.
     */
    private boolean mIsNewEOMSupported;

    public BtSmartGmxTransport(Context context, TransportListener listener, ReaderParameters readerParameters) {
        super(context, listener, readerParameters);

        // pin lite and pin CSR readers use the new EOM protocol
        if (mReaderParameters.isPinLite() || mReaderParameters.isPinCSR()) {
            // Chosen from the reader parameters before any service is found, so the encoding does
            // not depend on which service UUID matched.
            setNewEOMSupported();
        }
    }

    @Override
    protected byte[] decode(byte[] bytes) {
        return BtSmartGmxEncodeUtil.decode(bytes);
    }

    @Override
    protected byte[] encodeData(byte[] dataToWrite) {
        return BtSmartGmxEncodeUtil.encode(dataToWrite, mIsNewEOMSupported);
    }

    @Override
    protected List<UUID> getGarneTecServiceUUUIDs() {
        return GARNETEC_GMX_SERVICE_UUIDS;
    }

    @Override
    protected byte[] getWakeUpMessage() {
        //wake-up message is the inverted CRC16 of the bluetooth name
        byte[] data = mReaderParameters.getBluetoothName().getBytes();

        CRC16 crc = new CRC16();
        // One update covers the whole name, whose bytes use the platform default charset.
        crc.update(data, 0, data.length);

        return crc.toInvertedByteArray();
    }

    @Override
    protected void onGarneTecServiceFound(BluetoothGattService service) {
        // The layout is picked by service UUID; any other matched UUID falls to the standard
        // branch.
        if (service.getUuid().equals(GMX_PINCSR_SERVICE_UUID)
                || service.getUuid().equals(GMX_PINCSR_WAKE_FIX_SERVICE_UUID)
                || service.getUuid().equals(GMX_PIN_LITE_SERVICE_UUID)) {
            mWriteCharacteristic = service.getCharacteristic(PINCSR_DATA_CHARACTERISTIC);
            // One characteristic object serves both reads and writes in this layout.
            mReadCharacteristic = mWriteCharacteristic;
            mPowerStateCharacteristic = service.getCharacteristic(PINCSR_STATE_CHARACTERISTIC);
            mWakeCharacteristic = service.getCharacteristic(PINCSR_WAKE_CHARACTERISTIC);
            // Subscribes to power state only, not to the data characteristic.
            setCharacteristicNotification(mPowerStateCharacteristic, true);
        } else {
            //standard GMX service
            mWriteCharacteristic = service.getCharacteristic(DATA_CHARACTERISTIC);
            mReadCharacteristic = mWriteCharacteristic;
            // In the standard layout, notifications are enabled on the data characteristic, and no
            // power-state or wake characteristic is bound.
            setCharacteristicNotification(mReadCharacteristic, true);
        }
    }

    @Override
    protected void onTransportReady() {
        //wuble readers: wait 2s before reporting the transport as ready
        if (mReaderParameters.isWubleReader()) {
            // Sleeps on a new thread so the caller is not blocked; sendTransportReady then runs on
            // that background thread, not the caller's.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    sendTransportReady();
                }
            }).start();
        } else {
            sendTransportReady();
        }
    }

    @Override
    public void prepare() {
        // A new GmxInputCacheManager is created on each prepare call, replacing any earlier one.
        mCacheManager = new GmxInputCacheManager(this);
    }

    public void setNewEOMSupported() {
        mIsNewEOMSupported = true;
    }
}
