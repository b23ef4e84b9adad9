/*
 * Maps numeric transaction status codes to named statuses. Six constants carry an explicit code.
 * The rest are built through the no-argument constructor and all share Integer.MIN_VALUE, so their
 * codes do not tell them apart.
 */
package com.fenvevo.merchant.Models;

public enum TransactionStatus {

    PENDING(10),
    SUCCESSFUL(11),
    FAILED(20),
    CUSTOMER_ENTRY_PENDING(30),
    CUSTOMER_ENTRY_CANCELLED(33),
    UNKNOWN(-1),
    CANCELLED_IN_APP,
    CANCELLED_IN_APP_LOCAL,
    SERVER_CONNECTION_LOST,
    READER_ERROR,
    READER_NOT_DETECTED,
    UNEXPECTED_RESPONSE;

    TransactionStatus()
    {
        // Integer.MIN_VALUE marks a status that has no numeric code of its own.
        this(Integer.MIN_VALUE);
    }

    TransactionStatus(int code)
    {
        mCode = code;
    }

    public static TransactionStatus valueOf(int code)
    {
        // Constants are checked in declaration order, and the first one with a matching code wins.
        // For example, 11 gives SUCCESSFUL and 12 gives UNKNOWN. Integer.MIN_VALUE gives
        // CANCELLED_IN_APP, the first constant declared without a code.
        for (TransactionStatus s : TransactionStatus.values())
        {
            if (code == s.mCode)
                return s;
        }

        return TransactionStatus.UNKNOWN;
    }

    public final int getCode()
    {
        return mCode;
    }

    public final boolean isCancellation()
    {
        return this == TransactionStatus.CUSTOMER_ENTRY_CANCELLED || this == TransactionStatus.CANCELLED_IN_APP;
    }

    private final int mCode;

    public static boolean isTransactionPending(TransactionStatus status) {
        // This returns true only for CUSTOMER_ENTRY_PENDING; PENDING itself returns false.
        return status == CUSTOMER_ENTRY_PENDING;
    }
}
