package com.fenvevo.merchant.util;

import com.fenvevo.merchant.serverdriven.model.Reader;

import java.util.List;

/** Checks a detected card reader against the readers the backend accepts for the checkout. */
public class ReaderAllowedUtils {

    /**
     * The accepted reader that is this device: the one named as the device is, whose Android
     * versions hold the device's version (a device that tells no version, as the PIN+, by its name
     * alone); null when the backend accepts no such reader.
     */
    public static Reader findAllowedReader(List<Reader> readers, String deviceName, String deviceVersion) {
        if (readers != null) {
            for (Reader reader : readers) {
                if (reader.getDescription() != null && reader.getDescription().equalsIgnoreCase(deviceName)
                        && (deviceVersion == null || reader.getVersionAndroid() != null && reader.getVersionAndroid().contains(deviceVersion))) {
                    return reader;
                }
            }
        }
        return null;
    }
}
