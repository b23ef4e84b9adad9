/*
 * Wraps the default BluetoothAdapter and BluetoothDevice for capability checks, turning the radio
 * on and off, discovery and bonding. The enable, disable, state and discovery methods log and
 * return false when no default adapter exists. Address lookup walks the bonded set. Bond creation
 * and pairing confirmation use the public API from KitKat on and reflection below it, while bond
 * removal always goes through reflection.
 */
package com.fenvevo.merchant.helpers;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.fenvevo.android.logging.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Set;

import javax.inject.Inject;

public class BluetoothHelper {

    private final Context mContext;

    /**
     * INVOCATION_TARGET_ERROR only comes from the reflective createBond path, when the invoked
     * method itself throws.
     */
    public enum CreateBondResult {
        SUCCESSFUL, ERROR, INVOCATION_TARGET_ERROR
    }

    @Inject
    public BluetoothHelper(
            Context context
    ){
        mContext = context;
    }

    /**
     * Returns false without a Bluetooth feature or adapter. Otherwise it returns enable()'s
     * result, which only starts the switch; the on state arrives later as an ACTION_STATE_CHANGED
     * broadcast.
     */
    public boolean enableBluetooth() {
        if (!isBTCapable()) {
            return false;
        }

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            Log.w("Device supports Bluetooth, but no adapter is available. Enabling Bluetooth impossible.");
            return false;
        }

        return bluetoothAdapter.enable();
    }

    /**
     * Same guards as enableBluetooth. disable() also completes asynchronously.
     */
    public boolean disableBluetooth() {
        if (!isBTCapable()) {
            return false;
        }

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            Log.w("Device supports Bluetooth, but no adapter is available. Disabling Bluetooth impossible.");
            return false;
        }

        return bluetoothAdapter.disable();
    }

    @NonNull
    public Set<BluetoothDevice> getBondedDevices() {
        return BluetoothAdapter.getDefaultAdapter().getBondedDevices();
    }

    /** Check Bluetooth capability. */
    public boolean isBTCapable() {
        // A package-manager feature check, used as the first gate by enableBluetooth,
        // disableBluetooth and isBluetoothEnabled.
        return mContext.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_BLUETOOTH);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public boolean isBTLECapable() {
        // FEATURE_BLUETOOTH_LE exists from API 18, hence the target annotation.
        return mContext.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /** Check if Bluetooth has been enabled */
    public boolean isBluetoothEnabled() {
        if (!isBTCapable()) {
            return false;
        }

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            Log.w("Device supports Bluetooth, but no adapter is available. Handling like Bluetooth is not available.");
            return false;
        }

        return bluetoothAdapter.isEnabled();
    }

    // Bluetooth-OS-Interaction

    public boolean startDiscovery() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            Log.w("Device supports Bluetooth, but no adapter is available. Starting discovery failed.");
            return false;
        }

        return bluetoothAdapter.startDiscovery();
    }

    public boolean cancelDiscovery() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            Log.w("Device supports Bluetooth, but no adapter is available. Stopping discovery failed.");
            return false;
        }

        return bluetoothAdapter.cancelDiscovery();
    }

    public boolean isDiscovering() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            Log.w("Device supports Bluetooth, but no adapter is available. Assuming discovery is not running.");
            return false;
        }

        return bluetoothAdapter.isDiscovering();
    }


    /**
     * True only when the address exactly matches a bonded device's address, since String.equals is
     * case-sensitive. A null address gives false.
     */
    public boolean isBondedDevice(@Nullable String readerAddress) {
        BluetoothDevice reader = getBluetoothDeviceByAddress(readerAddress);
        return reader != null;
    }

    @Nullable
    public BluetoothDevice getBluetoothDeviceByAddress(@Nullable String address) {
        if (address == null) {
            return null;
        }

        for (BluetoothDevice dev : getBondedDevices()) {
            if (dev.getAddress().equals(address)) {
                return dev;
            }
        }

        return null;
    }

    @NonNull
    public CreateBondResult createBond(@Nullable BluetoothDevice device) {
        if (device == null) {
            return CreateBondResult.ERROR;
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return device.createBond() ? CreateBondResult.SUCCESSFUL: CreateBondResult.ERROR;
        }

        try {
            Method m = BluetoothDevice.class.getMethod("createBond");
            return ((Boolean) m.invoke(device)) ? CreateBondResult.SUCCESSFUL : CreateBondResult.ERROR;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            return CreateBondResult.INVOCATION_TARGET_ERROR;
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }

        return CreateBondResult.ERROR;
    }

    /**
     * Throws IllegalStateException without an adapter. getRemoteDevice returns a device for any
     * valid address, bonded or not.
     */
    public CreateBondResult createBond(@NonNull String readerAddress) {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            throw new IllegalStateException("createBond was called but no BluetoothAdapter was found");
        }

        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(readerAddress);

        return createBond(device);
    }

    /**
     * Always confirms with true and does nothing for null. A SecurityException from the public
     * call is printed and swallowed.
     */
    public void setPairingConfirmation(@Nullable BluetoothDevice device) {
        if (device == null) return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                device.setPairingConfirmation(true);
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
        else {
            try {
                Method m = BluetoothDevice.class.getMethod("setPairingConfirmation",
                        new Class[] { boolean.class });

                m.invoke(device, true);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reports no outcome, and any exception from lookup or invocation is only logged.
     */
    public void removeBond(@Nullable BluetoothDevice device) {
        if (device == null) return;

        try {
            // removeBond is not public API, so it is called via reflection
            Method removeBond = BluetoothDevice.class.getMethod("removeBond");
            removeBond.invoke(device);
        } catch (Exception e) {
            Log.e(e.toString());
        }
    }

    /**
     * Only bonded devices are found, so an unknown or null address reaches removeBond(null) and
     * does nothing.
     */
    public void removeBond(@Nullable String readerAddress) {
        BluetoothDevice device = getBluetoothDeviceByAddress(readerAddress);

        removeBond(device);
    }
}
