package com.fenvevo.readerlib.model;

/**
 * Progress of a firmware update of an audio-jack reader.
 */
public class UpdateDatecsFirmwareInfo {
    private final int mBytesSent;
    private final int mTotalBytes;

    public UpdateDatecsFirmwareInfo(int bytesSent, int totalBytes) {
        mBytesSent = bytesSent;
        mTotalBytes = totalBytes;
    }

    public int getBytesSent() {
        return mBytesSent;
    }

    public int getTotalBytes() {
        return mTotalBytes;
    }
}
