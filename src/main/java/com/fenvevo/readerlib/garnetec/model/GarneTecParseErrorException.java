/*
 * Unchecked exception raised when a reader message cannot be parsed; it can carry the raw bytes
 * that failed, and getData returns null when the one-argument constructor was used.
 */
package com.fenvevo.readerlib.garnetec.model;

public class GarneTecParseErrorException extends RuntimeException {
    private byte[] mData;

    public GarneTecParseErrorException(String message) {
        super(message);
    }

    public byte[] getData() {
        return mData;
    }

    public GarneTecParseErrorException(String message, byte[] data) {
        super(message);

        this.mData = data;
    }
}
