package com.fenvevo.merchant.util;

import com.fenvevo.merchant.serverdriven.model.Reader;

import java.util.List;

/** Checks a detected card reader against the readers the backend accepts for the checkout. */
public class ReaderAllowedUtils {

    /**
     * The accepted reader that is this device: the one named as the device is, whose Android
     * versions hold the device's version; null when the backend accepts no such reader.
     */
    public static Reader findAllowedReader(List<Reader> readers, String deviceName, String deviceVersion) {
        if (readers != null) {
            for (Reader reader : readers) {
                if (reader.getDescription() != null && reader.getDescription().equalsIgnoreCase(deviceName)
                        && reader.getVersionAndroid() != null && reader.getVersionAndroid().contains(deviceVersion)) {
                    return reader;
                }
            }
        }
        return null;
    }
}
