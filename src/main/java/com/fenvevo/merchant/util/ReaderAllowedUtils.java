package com.fenvevo.merchant.util;

import com.fenvevo.merchant.serverdriven.model.Reader;

import java.util.List;

/**
 * Finds, among the readers the backend accepts for a checkout, the one a detected card reader is:
 * same name (the reader's description), and a version the backend lists (any, when it lists none).
 */
public final class ReaderAllowedUtils {

    private ReaderAllowedUtils() {
    }

    public static Reader findAllowedReader(List<Reader> readers, String deviceName, String deviceVersion) {
        if (readers == null) {
            return null;
        }
        for (Reader reader : readers) {
            if (reader.getDescription() != null && reader.getDescription().equalsIgnoreCase(deviceName)
                    && (reader.getVersionAndroid() == null || reader.getVersionAndroid().isEmpty()
                    || reader.getVersionAndroid().contains(deviceVersion))) {
                return reader;
            }
        }
        return null;
    }
}
