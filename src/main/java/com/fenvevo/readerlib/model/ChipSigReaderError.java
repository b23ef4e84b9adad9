package com.fenvevo.readerlib.model;

public class ChipSigReaderError implements ReaderError {

    private final int mErrorCode;

    public ChipSigReaderError(int errorCode) {
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    @Override
    public String toString() {
        return "ChipSigReaderError{" + mErrorCode + '}';
    }
}
