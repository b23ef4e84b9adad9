package com.fenvevo.readerlib.model;

public enum GarneTecReaderError implements ReaderError {
    GENERAL_ERROR(1),
    TRANSPORT_ERROR(2),
    TRANSPORT_DISCONNECTED(3),
    TRANSMISSION_ERROR(4),
    NOT_ALLOWED(5),
    INVALID_SEQUENCE_NUMBER_IN_PROTECTED_MODE(6);

    private final int mErrorCode;

    GarneTecReaderError(int errorCode) {
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
