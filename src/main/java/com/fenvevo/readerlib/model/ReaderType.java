package com.fenvevo.readerlib.model;

/** The card reader models the SDK can pay with. */
public enum ReaderType {
    GARNETEC_GMX,
    GARNETEC_AIR,
    CHIPSIG,
    MIURA_ADYEN_READER,
    PAX_STONE_READER;

    /** The name used in logs and tracking: the constant's name in lower case. */
    public String getName() {
        return name().toLowerCase(java.util.Locale.ENGLISH);
    }
}
