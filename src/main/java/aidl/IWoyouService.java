/*
 * Client side of a Binder service with two calls. Stub.asInterface turns an IBinder into an
 * IWoyouService: it returns the local object when the binder lives in this process and otherwise
 * wraps the binder in Proxy. Proxy writes the interface token and arguments into a Parcel, sends
 * transaction 4 or 11 and rethrows any exception the service reported. When the remote side does
 * not handle the code and a default implementation is set, the call is handed to that
 * implementation instead.
 */
package aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IWoyouService extends IInterface {
    public void registerCallback(ICallback callback) throws RemoteException;
    public void sendWithCallback(byte[] data, ICallback callback) throws RemoteException;

    abstract class Stub extends Binder implements IWoyouService {
        public static IWoyouService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                // queryLocalInterface returns non-null only when this binder has attached this
                // descriptor in the same process. The instanceof check keeps a different type
                // registered under the same name from being cast.
                IInterface iin = obj.queryLocalInterface("woyou.aidlservice.jiuiv5.IWoyouService");
                return (iin != null && iin instanceof IWoyouService) ? (IWoyouService)iin : new Proxy(obj);
            }
        }

        public static IWoyouService getDefaultImpl() {
            return Stub.Proxy.sDefaultImpl;
        }

        private static class Proxy implements IWoyouService {
            private IBinder remote;
            /**
             * Fallback target used only when transact returns false. While it is null,
             * getDefaultImpl returns null and the fallback is skipped.
             */
            public static IWoyouService sDefaultImpl;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            public void registerCallback(ICallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("woyou.aidlservice.jiuiv5.IWoyouService");
                    // A null callback is sent as a null binder rather than causing an error.
                    IBinder iBinder = null;
                    if (callback != null) {
                        iBinder = callback.asBinder();
                    }

                    _data.writeStrongBinder(iBinder);
                    // transact returns false when the remote side does not handle the code, and
                    // only in that case is the fallback tried.
                    boolean _status = this.remote.transact(4, _data, _reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().registerCallback(callback);
                        return;
                    }

                    // readException rethrows locally any exception the service wrote into the
                    // reply, so it must run before the parcels are recycled.
                    _reply.readException();
                } finally {
                    // Both parcels are recycled in finally, so they go back to the pool on the
                    // fallback return and when transact or readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void sendWithCallback(byte[] data, ICallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("woyou.aidlservice.jiuiv5.IWoyouService");
                    // Arguments go in the order the service reads them: the token, then the byte
                    // array, then the callback binder.
                    _data.writeByteArray(data);
                    IBinder iBinder = null;
                    if (callback != null) {
                        iBinder = callback.asBinder();
                    }

                    _data.writeStrongBinder(iBinder);
                    boolean _status = this.remote.transact(11, _data, _reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().sendWithCallback(data, callback);
                        return;
                    }

                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }
        }
    }
}
