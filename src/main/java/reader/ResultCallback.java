package reader;

import device.DeviceError;

public abstract class ResultCallback {

    /**
     * This method is called when a result is returned from the reader.
     *
     * @param responseBytes
     */
    public abstract void onResult(byte[] responseBytes);

    /**
     * This method is called when a result cannot be returned from the reader.
     *
     * @param error
     */
    public abstract void onError(DeviceError error);
}
