/*
 * Stand-in for the printer service built into the device (device types 3-5), which the app binds over the AIDL
 * interface aidl.IWoyouService (descriptor woyou.aidlservice.jiuiv5.IWoyouService). It answers the one transaction
 * the app sends, sendWithCallback (code 11), and keeps the bytes it is sent, in order, in place of a paper roll.
 * Under Robolectric the test or run binds it with ShadowApplication.setComponentNameAndServiceForBindService.
 */
package woyou;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

import java.io.ByteArrayOutputStream;

public class WoyouPrinterService extends Binder {

    private static final String DESCRIPTOR = "woyou.aidlservice.jiuiv5.IWoyouService";
    private static final int SEND_WITH_CALLBACK = 11;

    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != SEND_WITH_CALLBACK) {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface(DESCRIPTOR);
        byte[] bytes = data.createByteArray();
        data.readStrongBinder();
        synchronized (printed) {
            printed.write(bytes, 0, bytes.length);
        }
        reply.writeNoException();
        return true;
    }

    /** The bytes sent so far. */
    public byte[] printed() {
        synchronized (printed) {
            return printed.toByteArray();
        }
    }
}
