package com.rt.printerlibrary.utils;

import android.content.Context;

import com.sinfone.Sdk;

public class PrinterPowerUtil {

    private Context context;
    private Sdk sdk;

    public PrinterPowerUtil(Context context){
        this.context = context;
        sdk = (Sdk)context.getSystemService("sinfone_sdk");

    }


    /**
     * Switches the printer power on or off.
     * @param flag true to power on, false to power off
     */
    public void setPrinterPower(boolean flag) {
        if (flag) {
            if (sdk!= null) {
                sdk.setIo(13, 1, 1);
            }
        } else {
            if (sdk!= null) {
                sdk.setIo(13, 1, 0);
            }
        }
    }
}
