/*
 * Turns Android Bluetooth integer codes (GATT connection states, GATT operation statuses and
 * device bond states) into their constant names for logs. The two GATT helpers fall back to
 * "UNKNOWN_" plus the raw number, while the bond helper rejects any value it does not know with an
 * exception.
 */
package com.fenvevo.readerlib.garnetec.util;

import android.bluetooth.BluetoothGatt;

import static android.bluetooth.BluetoothDevice.BOND_BONDED;
import static android.bluetooth.BluetoothDevice.BOND_BONDING;
import static android.bluetooth.BluetoothDevice.BOND_NONE;

public class BluetoothUtils {


    /**
     * Each known connection state is tested in turn against the BluetoothGatt constant, and the
     * first match returns its name.
     */
    public static String getBluetoothGattStateString(int state) {
        if (state == BluetoothGatt.STATE_CONNECTED) return "STATE_CONNECTED";
        if (state == BluetoothGatt.STATE_DISCONNECTED) return "STATE_DISCONNECTED";
        if (state == BluetoothGatt.STATE_DISCONNECTING) return "STATE_DISCONNECTING";
        if (state == BluetoothGatt.STATE_CONNECTING) return "STATE_CONNECTING";
        // An unmatched state keeps its number, so a value such as 7 gives "UNKNOWN_7" and no
        // exception is thrown.
        return "UNKNOWN_" + state;
    }

    /**
     * Only the nine listed status codes get names; any other status, including vendor-specific
     * ones, returns "UNKNOWN_" plus its number.
     */
    public static String getGattOperationStateString(int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) return "GATT_SUCCESS";
        if (status == BluetoothGatt.GATT_READ_NOT_PERMITTED) return "GATT_READ_NOT_PERMITTED";
        if (status == BluetoothGatt.GATT_WRITE_NOT_PERMITTED) return "GATT_WRITE_NOT_PERMITTED";
        if (status == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION) return "GATT_INSUFFICIENT_AUTHENTICATION";
        if (status == BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED) return "GATT_REQUEST_NOT_SUPPORTED";
        if (status == BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION) return "GATT_INSUFFICIENT_ENCRYPTION";
        if (status == BluetoothGatt.GATT_INVALID_OFFSET) return "GATT_INVALID_OFFSET";
        if (status == BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH) return "GATT_INVALID_ATTRIBUTE_LENGTH";
        if (status == BluetoothGatt.GATT_FAILURE) return "GATT_FAILURE";
        return "UNKNOWN_" + status;
    }

    public static String getBondStateString(int state) {
        switch (state) {
            case BOND_BONDED:
                return "BOND_BONDED";
            case BOND_BONDING:
                return "BOND_BONDING";
            case BOND_NONE:
                return "BOND_NONE";
            default:
                // Unlike the GATT helpers, any value other than the three bond states throws
                // IllegalArgumentException, so callers must pass only real bond states.
                throw new IllegalArgumentException("Unkown state " + state);
        }
    }
}
