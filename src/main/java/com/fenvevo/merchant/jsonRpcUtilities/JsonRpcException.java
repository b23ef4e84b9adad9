/*
 * Checked exception for failed JSON-RPC calls, carrying an error code (0 unless set) and a flag
 * for I/O failures; JsonRpcClient.callObject copies both into the error object it returns.
 */
package com.fenvevo.merchant.jsonRpcUtilities;

public class JsonRpcException extends Exception {

    private static final long serialVersionUID = 4657697652848090922L;

    private boolean mIOException;

    private int mErrorCode = 0;

    /**
     * Stores msg.toString(), so a null msg throws NullPointerException.
     */
    public JsonRpcException(Object msg) {
        super(msg.toString());
    }

    public JsonRpcException(String msg, Throwable cause) {
        super(msg, cause);
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public boolean isIOException() {
        return mIOException;
    }

    public void setErrorCode(int errorCode) {
        mErrorCode = errorCode;
    }

    public void setIOException(boolean ioException) {
        mIOException = ioException;
    }

    public static long getSerialVersionUID() {
        return serialVersionUID;
    }
}
