package com.fenvevo.readerlib.garnetec;

import java.io.ByteArrayOutputStream;

/**
 * Cache Manager that collects bytes from the merchant reader until an end of message is read
 */
public class GmxInputCacheManager implements CacheManager {

    // Two 0xENDOFMESSAGE sequences signal an end of message
    // however, if a byte not equal to 0xEOM is in the byte stream,
    // the second 0xEOM byte has to be ignored.

    private static final byte END_OF_MESSAGE_BYTE = 0x0E;
    private boolean mFirstHalfofEOMRead = false;

    private ByteArrayOutputStream mByteOut;
    private final CacheManager.MessageCompleteListener mOnCompleteListener;

    public GmxInputCacheManager(CacheManager.MessageCompleteListener messageCompleteListener) {
        mOnCompleteListener = messageCompleteListener;
        mByteOut = new ByteArrayOutputStream();
    }

    @Override
    public void addChunk(byte[] data) {
        for (int i = 0; i < data.length; i++) {
            mByteOut.write(data[i]);
            if (data[i] == END_OF_MESSAGE_BYTE) {
                if (mFirstHalfofEOMRead) {
                    // the second 0xEOM is read here
                    mFirstHalfofEOMRead = false;

                    byte[] message = mByteOut.toByteArray();
                    mByteOut.reset();
                    mOnCompleteListener.onMessageComplete(message);
                } else {
                    mFirstHalfofEOMRead = true;
                }
            } else {
                mFirstHalfofEOMRead = false;
            }
        }
    }

    @Override
    public void reset() {
        if (mByteOut != null) {
            mByteOut.reset();
        }
    }
}
