package com.fenvevo.reader.core;

import com.fenvevo.readerlib.garnetec.transport.BtSmartGmxTransport;

import java.util.UUID;

public class CardReaderHelper {

    public static boolean isGarneTecCSR(UUID serviceUUID) {
        return BtSmartGmxTransport.GMX_PINCSR_SERVICE_UUID.equals(serviceUUID)
                || BtSmartGmxTransport.GMX_PINCSR_WAKE_FIX_SERVICE_UUID.equals(serviceUUID)
                || BtSmartGmxTransport.GMX_PIN_LITE_SERVICE_UUID.equals(serviceUUID);
    }

    public static boolean isGarneTecWuble(UUID serviceUUID) {
        return BtSmartGmxTransport.GMX_WUBLE_SERVICE_UUID.equals(serviceUUID);
    }
}
