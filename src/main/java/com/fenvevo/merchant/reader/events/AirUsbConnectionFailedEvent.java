/*
 * Immutable event that carries one of three Reason values, fixed when it is built; the constructor
 * does not reject null.
 */
package com.fenvevo.merchant.reader.events;

public class AirUsbConnectionFailedEvent {

    public enum Reason {
        PERMISSION_DENIED,
        NO_USB_DEVICE,
        NO_AIR_USB_DEVICE
    }

    private final Reason mReason;

    public AirUsbConnectionFailedEvent(Reason reason) {
        mReason = reason;
    }

    public Reason getReason() {
        return mReason;
    }
}
