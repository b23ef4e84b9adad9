/*
 * Event holding one success flag that is fixed at construction and read back through isSuccess; it
 * carries no failure detail.
 */
package com.fenvevo.merchant.reader.identitylib.event;

public class FetchShelvesResultEvent {
    private boolean mIsSuccess;

    public FetchShelvesResultEvent(boolean isSuccess) {
        this.mIsSuccess = isSuccess;
    }

    public boolean isSuccess() {
        return this.mIsSuccess;
    }
}
