package cz.calnora.elio.vrpdriver;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import java.io.ByteArrayOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

/**
 * The USB printer at the other end of a connection: keeps the bytes of each bulk transfer, up to the room it has
 * left; a transfer to a full printer times out. (Robolectric's own shadow hands them to a pipe that nobody outside
 * the program can reach.)
 */
@Implements(UsbDeviceConnection.class)
public class UsbPrinterShadow extends ShadowUsbDeviceConnection {

    static final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    static int room = Integer.MAX_VALUE;

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        synchronized (printed) {
            if (room == 0) {
                return -1;
            }
            int taken = Math.min(length, room);
            room -= taken;
            printed.write(buffer, 0, taken);
            return taken;
        }
    }
}
