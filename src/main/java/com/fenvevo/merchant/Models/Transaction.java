/*
 * Holds the result of a payment transaction: its code, a nullable success flag, detailed
 * TransactionInfo, and external reference, MCC and soft descriptor strings. It can be passed
 * between Android components as a Parcelable. There are no setters, so values come from a Parcel
 * or from code in this package that sets the fields directly. The parcel constructor must read
 * fields in exactly the order writeToParcel writes them.
 */
package com.fenvevo.merchant.Models;

import android.os.Parcel;
import android.os.Parcelable;

public class Transaction implements Parcelable {
    public String getExternalReference() {
        return mExternalReference;
    }

    public String getMcc() {
        return mMcc;
    }

    public String getSoftDescriptor() {
        return mSoftDescriptor;
    }

    public String getTxCode() {
        return mTxCode;
    }

    public TransactionInfo getTxInfo() {
        return mInfo;
    }

    public Boolean getTxResult() {
        return mTxResult;
    }

    @Override
    public String toString() {
        // The reference, MCC and soft descriptor fields are left out of this text.
        return "Transaction{" +
                "txCode='" + mTxCode + '\'' +
                ", txResult=" + mTxResult +
                ", info=" + mInfo +
                '}';
    }

    String mExternalReference;
    String mMcc;
    String mSoftDescriptor;

    String mTxCode;
    Boolean mTxResult;
    TransactionInfo mInfo;

    protected Transaction(Parcel in) {
        mTxCode = in.readString();
        // The result is stored as one byte with three states: 2 means null, 1 means true and 0
        // means false. For example, a stored byte of 0 reads back as Boolean false, not as null.
        byte tmpMTxResult = in.readByte();
        mTxResult = tmpMTxResult == 2 ? null : tmpMTxResult != 0;
        // TransactionInfo travels through writeValue and readValue, which also handle a null info;
        // its class loader is passed so the value can be rebuilt.
        mInfo = (TransactionInfo) in.readValue(TransactionInfo.class.getClassLoader());
        mExternalReference = in.readString();
        mMcc = in.readString();
        mSoftDescriptor = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mTxCode);
        if (mTxResult == null) {
            dest.writeByte((byte) 2);
        } else {
            dest.writeByte((byte) (mTxResult ? 1 : 0));
        }
        dest.writeValue(mInfo);
        dest.writeString(mExternalReference);
        dest.writeString(mMcc);
        dest.writeString(mSoftDescriptor);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Transaction> CREATOR = new Parcelable.Creator<Transaction>() {
        @Override
        public Transaction createFromParcel(Parcel in) {
            return new Transaction(in);
        }

        @Override
        public Transaction[] newArray(int size) {
            return new Transaction[size];
        }
    };
}
