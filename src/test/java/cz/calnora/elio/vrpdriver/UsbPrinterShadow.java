package cz.calnora.elio.vrpdriver;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import java.io.ByteArrayOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

/**
 * The USB printer at the other end of a connection: keeps the bytes of each bulk transfer. (Robolectric's own
 * shadow hands them to a pipe that nobody outside the program can reach.)
 */
@Implements(UsbDeviceConnection.class)
public class UsbPrinterShadow extends ShadowUsbDeviceConnection {

    static final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        synchronized (printed) {
            printed.write(buffer, 0, length);
        }
        return length;
    }
}
