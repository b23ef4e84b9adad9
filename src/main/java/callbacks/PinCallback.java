package callbacks;

import android.os.RemoteException;

/**
 * Pin response callback
 */
public abstract interface PinCallback {
    /**
     * Pin entry has started
     */
    public abstract void onStarted() throws RemoteException;

    public abstract void onProgress(int progress,int len) throws RemoteException;

    /**
     * Pin response status
     *
     * @param status status code
     */
    public abstract void onStatus(int status) throws RemoteException;

    /**
     * Whole pin block as array of bytes
     *
     * @param data pin block
     */
    public abstract void onBytes(byte[] data) throws RemoteException;

    /**
     * Pin block chunk
     *
     * @param data chunk data
     * @param last whether this is the last chunk
     */
    public abstract void onChunk(byte[] data, boolean last) throws RemoteException;


}
