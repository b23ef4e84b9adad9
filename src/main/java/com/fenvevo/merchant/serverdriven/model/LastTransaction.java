/*
 * Records the last transaction: its code, amount, timestamp, integer status and the last four card
 * digits. It has no setters, so after construction the values can only be read.
 */
package com.fenvevo.merchant.serverdriven.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

public class LastTransaction  implements Serializable {

    private BigDecimal mAmount;
    /**
     * Gson reads and writes this field under the JSON name last_4_digits instead of the field's
     * own name.
     */
    @SerializedName("last_4_digits")
    private String mLast4Digits;
    private int mStatus;
    private Date mTimeStamp;
    private String mTransactionCode;

    /**
     * Leaves every field at its default: null for the object fields and 0 for the status.
     */
    public LastTransaction() {
    }

    public LastTransaction(final String code, final BigDecimal amount, final Date timestamp,
            final int status, final String last4) {
        mTransactionCode = code;
        mAmount = amount;
        mTimeStamp = timestamp;
        mStatus = status;
        mLast4Digits = last4;
    }

    public BigDecimal getAmount() {
        return mAmount;
    }
    public String getLast4Digits() {
        return mLast4Digits;
    }
    public int getStatus() {
        return mStatus;
    }
    public Date getTimeStamp() {
        return mTimeStamp;
    }
    public String getTransactionCode() {
        return mTransactionCode;
    }
}
