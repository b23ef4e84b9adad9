package com.fenvevo.merchant.helpers;

/** Why a card payment was cancelled; sent to the transaction gateway with the cancel. */
public enum EmvCancelReason {
    CANCELLATION_BY_USER,
    CANCELLATION_BACK_BUTTON_PRESSED,
    CANCELLATION_APP_IN_BACKGROUND,
    READER_NOT_RESPOND,
    READER_UNPLUGGED,
    UNKNOWN
}
