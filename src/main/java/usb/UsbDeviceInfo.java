package usb;

import android.hardware.usb.UsbDevice;

public final class UsbDeviceInfo {

    // The name the device reports (API 21): its product name, else its maker's, else null.
    public static String getName(UsbDevice device) {
        String name = device.getProductName();
        return (name != null) ? name : device.getManufacturerName();
    }
}
