/*
 * Describes one firmware file by download URL, signature URL, integer version and an optional
 * mandatory-by date, and can travel through an Android Parcel. writeToParcel and the Parcel
 * constructor must keep the same field order, since a Parcel reads values back by position.
 */
package com.fenvevo.merchant.Models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class FirmwareFile implements Parcelable {
    String mFirmwareUrl;
    String mSignatureUrl;
    int mFirmwareVsnInt;
    Date mMandatoryBy;

    public String getFirmwareUrl() {
        return mFirmwareUrl;
    }

    public int getFirmwareVsnInt() {
        return mFirmwareVsnInt;
    }

    public Date getMandatoryBy() {
        return mMandatoryBy;
    }

    public String getSignatureUrl() {
        return mSignatureUrl;
    }

    public static final Creator<FirmwareFile> CREATOR = new Creator<FirmwareFile>() {
        @Override
        public FirmwareFile createFromParcel(Parcel in) {
            return new FirmwareFile(in);
        }

        @Override
        public FirmwareFile[] newArray(int size) {
            return new FirmwareFile[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mFirmwareUrl);
        dest.writeString(mSignatureUrl);
        dest.writeInt(mFirmwareVsnInt);
        // The date goes in as epoch milliseconds, with -1 marking a missing date because writeLong
        // cannot carry null.
        dest.writeLong(mMandatoryBy != null ? mMandatoryBy.getTime() : -1L);
    }


    protected FirmwareFile(Parcel in) {
        mFirmwareUrl = in.readString();
        mSignatureUrl = in.readString();
        mFirmwareVsnInt = in.readInt();
        long dateInLong = in.readLong();
        // -1 is read back as null, so a date exactly one millisecond before the epoch would also
        // come back as null.
        mMandatoryBy = dateInLong == -1 ? null : new Date(dateInLong);
    }

    public FirmwareFile() {
    }
}
