/*
 * Holds one Bluetooth scan result for a card reader: name, address, signal strength and an
 * optional advertised service UUID. Equality and hashing use only the address, so repeated
 * sightings of one device collapse in sets and maps whatever their RSSI, while the natural order
 * is by RSSI. The is* methods classify the reader by comparing the service UUID with the transport
 * constants.
 */
package com.fenvevo.merchant.helpers;

import android.support.annotation.NonNull;

import com.fenvevo.merchant.util.Utils;
import com.fenvevo.readerlib.garnetec.transport.BtSmartAirTransport;
import com.fenvevo.readerlib.garnetec.transport.BtSmartGmxTransport;

import java.io.Serializable;
import java.util.UUID;

public class ScannedGarneTecBluetoothDevice implements Serializable, Comparable<ScannedGarneTecBluetoothDevice> {

    private final String mAddress;

    private final int mRssi;

    private final String mName;

    /**
     * Null when built with the three-argument constructor; every is* check then returns false,
     * since UUID.equals(null) is false.
     */
    private final UUID mServiceUUID;


    public ScannedGarneTecBluetoothDevice(String name, String address, int rssi) {
        this(name, address, null, rssi);
    }

    public ScannedGarneTecBluetoothDevice(String name, String address, UUID serviceUUID, int rssi) {
        mName = name;
        mAddress = address;
        mServiceUUID = serviceUUID;
        mRssi = rssi;
    }

    @Override
    public boolean equals(Object o) {
        return mAddress.equals(((ScannedGarneTecBluetoothDevice) o).getAddress());
    }

    public String getAddress() {
        return mAddress;
    }

    public String getName() {
        return mName;
    }

    public int getRssi() {
        return mRssi;
    }

    public UUID getServiceUUID() {
        return mServiceUUID;
    }

    @Override
    public int hashCode() {
        return mAddress.hashCode();
    }

    public boolean isAirPin() {
        return BtSmartAirTransport.AIR_PIN_SERVICE_UUID.equals(getServiceUUID());
    }

    /**
     * Also true for lite devices, because the lite UUID is one of the three accepted here, so a
     * lite reader makes both this and isGarneTecLite return true.
     */
    public boolean isGarneTecCSR() {
        return BtSmartGmxTransport.GMX_PINCSR_SERVICE_UUID.equals(getServiceUUID())
                || BtSmartGmxTransport.GMX_PINCSR_WAKE_FIX_SERVICE_UUID.equals(getServiceUUID())
                || BtSmartGmxTransport.GMX_PIN_LITE_SERVICE_UUID.equals(getServiceUUID());
    }

    public boolean isGarneTecLite() {
        return BtSmartGmxTransport.GMX_PIN_LITE_SERVICE_UUID.equals(getServiceUUID());
    }

    public boolean isGarneTecWuble() {
        return BtSmartGmxTransport.GMX_WUBLE_SERVICE_UUID.equals(getServiceUUID());
    }

    @Override
    public String toString() {
        return "ScannedGarneTecBTDevice{"
                + "mAddress='" + mAddress + '\'' + ", mRssi=" + mRssi + ", mServiceUUID="
                + mServiceUUID + '}';
    }

    @Override
    public int compareTo(@NonNull ScannedGarneTecBluetoothDevice scannedGarneTecBluetoothDevice) {
        // stronger signal first
        return Utils.compare(scannedGarneTecBluetoothDevice.mRssi, mRssi);
    }
}
