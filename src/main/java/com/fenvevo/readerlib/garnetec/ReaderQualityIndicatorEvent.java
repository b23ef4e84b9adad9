package com.fenvevo.readerlib.garnetec;

import com.fenvevo.readerlib.utils.HexUtils;

/**
 * How the exchange of one command with the reader went.
 */
public class ReaderQualityIndicatorEvent {

    private final ReaderQualityIndicator mReaderQualityIndicator;
    private final byte[] mResponse;

    public ReaderQualityIndicatorEvent(ReaderQualityIndicator readerQualityIndicator, byte[] response) {
        mReaderQualityIndicator = readerQualityIndicator;
        mResponse = response;
    }

    public ReaderQualityIndicator getReaderQualityIndicator() {
        return mReaderQualityIndicator;
    }

    @Override
    public String toString() {
        return "ReaderQualityIndicatorEvent{" +
                "mReaderQualityIndicator=" + mReaderQualityIndicator +
                ", mResponse=" + (mResponse == null ? null : HexUtils.bsToString(mResponse)) +
                '}';
    }
}
