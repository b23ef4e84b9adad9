/*
 * Holds a scanned device's address and signal strength. Identity is by address alone: equals and
 * hashCode ignore RSSI, so two sightings of one device collapse in a set. compareTo orders by RSSI
 * instead.
 */
package com.fenvevo.merchant.reader.bluetooth;

import com.fenvevo.merchant.reader.util.Utils;

import java.io.Serializable;

public class ScannedUnknownBtDevice implements Serializable, Comparable<ScannedUnknownBtDevice> {

    private final String mAddress;
    private final int mRssi;

    public ScannedUnknownBtDevice(String address, int rssi) {
        mAddress = address;
        mRssi = rssi;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ScannedUnknownBtDevice)) {
            return false;
        }
        return mAddress.equals(((ScannedUnknownBtDevice) o).getAddress());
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
        return "ScannedUnknownBtDevice{" +
                "mAddress='" + mAddress + '\'' +
                ", mRssi=" + mRssi +
                '}';
    }

    @Override
    public int compareTo(ScannedUnknownBtDevice rhs) {
        // Passing rhs first flips the sign; with Integer-style comparison, RSSI -40 sorts before
        // -70.
        return Utils.compare(rhs.mRssi, this.mRssi);
    }
}
