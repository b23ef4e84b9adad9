/*
 * Holds a firmware check result read through Gson: an up-to-date flag and a list of firmware
 * files, from which it derives the earliest mandatory date.
 */
package com.fenvevo.merchant.Models;

import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.List;

public class FirmwareInfo {

    @SerializedName("up_to_date")
    boolean mIsUpToDate;

    @SerializedName("firmware")
    List<FirmwareFile> mFirmwareFiles;

    public List<FirmwareFile> getFirmwareFiles() {
        return mFirmwareFiles;
    }

    public Date getMandatoryBy() {
        if (mFirmwareFiles == null)
        {
            return null;
        } else {
            Date minDate = null;
            for (FirmwareFile file: mFirmwareFiles)
            {
                // Files without a date are skipped; dates on day 10 and day 3 give day 3, and null
                // comes back when no file has a date.
                if (file.getMandatoryBy() != null && ( minDate == null || file.getMandatoryBy().before(minDate)))
                {
                    minDate = file.getMandatoryBy();
                }
            }
            return minDate;
        }
    }

    public boolean isUpToDate() {
        return mIsUpToDate;
    }
}
