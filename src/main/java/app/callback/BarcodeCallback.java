package app.callback;

import android.os.RemoteException;

/** Told the scanned code, then that the scan is over. */
public interface BarcodeCallback {
    void onResult(String code) throws RemoteException;

    void onFinish() throws RemoteException;
}
