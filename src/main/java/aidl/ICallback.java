/*
 * Declares a Binder callback with four notifications and a stub that turns incoming transactions
 * into calls on them. CallbackStub registers itself under a fixed descriptor. For codes 1 to 4,
 * onTransact checks the interface token, reads the arguments in the order they were written and
 * dispatches: 1 to onStateChanged, 2 to onMessage, 3 to onComplete and 4 to onProgress. That means
 * codes 3 and 4 run in the opposite order from the declarations above.
 */
package aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ICallback extends IInterface {
    void onStateChanged(boolean isOnline);

    void onMessage(String error);

    void onProgress(int current, String slave);

    void onComplete(int error, String slave);

    abstract class CallbackStub extends Binder implements ICallback {
        public CallbackStub() {
            // attachInterface makes queryLocalInterface on this binder return this object, so a
            // caller in the same process gets the object directly instead of going through
            // parcels.
            this.attachInterface(this, "woyou.aidlservice.jiuiv5.ICallback");
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != 1) {
                if (code != 2) {
                    if (code != 3) {
                        if (code != 4) {
                            // For this code the stub writes only its descriptor into the reply,
                            // without checking any token. Any other unmatched code falls through
                            // to Binder's default handling.
                            if (code != 1598968902) {
                                return super.onTransact(code, data, reply, flags);
                            } else {
                                reply.writeString("woyou.aidlservice.jiuiv5.ICallback");
                                return true;
                            }
                        } else {
                            data.enforceInterface("woyou.aidlservice.jiuiv5.ICallback");
                            int _arg0 = data.readInt();
                            String _arg1 = data.readString();
                            this.onProgress(_arg0, _arg1);
                            return true;
                        }
                    } else {
                        data.enforceInterface("woyou.aidlservice.jiuiv5.ICallback");
                        int _arg0 = data.readInt();
                        String _arg1 = data.readString();
                        this.onComplete(_arg0, _arg1);
                        return true;
                    }
                } else {
                    data.enforceInterface("woyou.aidlservice.jiuiv5.ICallback");
                    String _arg0 = data.readString();
                    this.onMessage(_arg0);
                    return true;
                }
            } else {
                data.enforceInterface("woyou.aidlservice.jiuiv5.ICallback");
                // The boolean arrives as an int, and any nonzero value reads as true.
                boolean _arg0 = 0 != data.readInt();
                this.onStateChanged(_arg0);
                return true;
            }
        }

        public IBinder asBinder() {
            return this;
        }
    }
}
