/*
 * Records a scanned Bluetooth device known only by address and signal strength. Two instances are
 * equal, and hash alike, when their addresses match, regardless of RSSI, so a device seen again in
 * a later scan counts as the same entry; sorting uses RSSI instead.
 */
package com.fenvevo.merchant.helpers;

import android.support.annotation.NonNull;

import com.fenvevo.merchant.util.Utils;

import java.io.Serializable;

public class ScannedUnkownBTDevice implements Serializable, Comparable<ScannedUnkownBTDevice> {

    private final String mAddress;

    private final int mRssi;

    public ScannedUnkownBTDevice(String address, int rssi) {
        mAddress = address;
        mRssi = rssi;
    }

    @Override
    public boolean equals(Object o) {
        return mAddress.equals(((ScannedUnkownBTDevice) o).getAddress());
    }

    public String getAddress() {
        return mAddress;
    }

    public int getRssi() {
        return mRssi;
    }

    @Override
    public int hashCode() {
        return mAddress.hashCode();
    }

    @Override
    public String toString() {
        return "ScannedUnkownBTDevice{"
                + "mAddress='" + mAddress + '\'' + ", mRssi=" + mRssi + '}';
    }

    @Override
    public int compareTo(@NonNull ScannedUnkownBTDevice device) {
        // stronger signal first
        return Utils.compare(device.mRssi, mRssi);
    }
}
