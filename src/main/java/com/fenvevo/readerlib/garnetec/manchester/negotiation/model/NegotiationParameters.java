/*
 * Immutable holder for four integer divider values, a start and a stop value each for the phone
 * side and the reader side; they are set once in the constructor and read back through getters,
 * and toString lists all four for logging.
 */
package com.fenvevo.readerlib.garnetec.manchester.negotiation.model;

public class NegotiationParameters {
    // Phone / Reader dividers
    private final int mPhoneDividerStart, mReaderDividerStart, mPhoneDividerStop, mReaderDividerStop;

    /**
     * Arguments come in the order phone start, reader start, phone stop, reader stop, which
     * differs from the getter order, so callers should match them by name.
     */
    public NegotiationParameters(
            int phoneDividerStart, int readerDividerStart, int phoneDividerStop, int readerDividerStop) {

        this.mPhoneDividerStart = phoneDividerStart;
        this.mReaderDividerStart = readerDividerStart;
        this.mPhoneDividerStop = phoneDividerStop;
        this.mReaderDividerStop = readerDividerStop;
    }

    public int getPhoneDividerStart() {
        return mPhoneDividerStart;
    }

    public int getPhoneDividerStop() {
        return mPhoneDividerStop;
    }

    public int getReaderDividerStart() {
        return mReaderDividerStart;
    }

    public int getReaderDividerStop() {
        return mReaderDividerStop;
    }

    @Override
    public String toString() {
        return "NegotationParameters{" +
                "mPhoneDividerStart=" + mPhoneDividerStart +
                ", mReaderDividerStart=" + mReaderDividerStart +
                ", mPhoneDividerStop=" + mPhoneDividerStop +
                ", mReaderDividerStop=" + mReaderDividerStop +
                '}';
    }
}
