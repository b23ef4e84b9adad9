package com.fenvevo.readerlib.model;

public enum ReaderType {
    CHIPSIG,
    GARNETEC_GMX,
    GARNETEC_AIR,
    MIURA_ADYEN_READER,
    PAX_STONE_READER
}
