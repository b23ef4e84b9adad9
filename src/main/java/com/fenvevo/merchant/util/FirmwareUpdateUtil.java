package com.fenvevo.merchant.util;

import android.content.Context;

import com.fenvevo.merchant.Models.FirmwareInfo;
import com.fenvevo.merchant.R;

import java.text.DateFormat;

/**
 * The question asked before a card reader update, with the date by which it must be installed
 * when there is one.
 */
public final class FirmwareUpdateUtil {

    private FirmwareUpdateUtil() {
    }

    public static String getFirmwareUpdateMessage(FirmwareInfo firmwareInfo, Context context) {
        if (firmwareInfo.getMandatoryBy() != null) {
            return context.getString(R.string.sumup_firmware_update_mandatory_by,
                    DateFormat.getDateInstance().format(firmwareInfo.getMandatoryBy()));
        }
        return context.getString(R.string.sumup_firmware_update_available);
    }
}
