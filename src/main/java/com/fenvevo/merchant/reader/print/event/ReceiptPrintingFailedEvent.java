/*
 * Event signalling a failed receipt print. It carries the FailureReason that names the cause and
 * supplies its message.
 */
package com.fenvevo.merchant.reader.print.event;

import com.fenvevo.merchant.reader.print.FailureReason;

public class ReceiptPrintingFailedEvent extends ReceiptPrintingEvent {

    private final FailureReason mReason;

    public ReceiptPrintingFailedEvent(final FailureReason reason) {
        mReason = reason;
    }

    public FailureReason getReason() {
        return mReason;
    }
}
