/*
 * Immutable record of one speed negotiation result: a pre-carrier value, receive and transmit
 * dividers with their frequencies as floats, and the ReaderParameters and GarneTecDeviceInfo it
 * applies to. Every value is fixed at construction and only read back through getters, and
 * toString nests the toString output of both referenced objects.
 */
package com.fenvevo.readerlib.garnetec.manchester.negotiation.model;

import com.fenvevo.readerlib.model.ReaderParameters;
import com.fenvevo.readerlib.garnetec.model.GarneTecDeviceInfo;

public class SpeedNegotiationInfo {
    private final int mPreCarrier, mRxDivider, mTxDivider;
    private final float mRxFrequency, mTxFrequency;
    private final GarneTecDeviceInfo mGarneTecDeviceInfo;
    private final ReaderParameters mParameters;

    /**
     * No argument is checked, so parameters and garneTecDeviceInfo may be null and their getters
     * then return null; both object references are stored as given.
     */
    public SpeedNegotiationInfo(
            int preCarrier, int rxDivider, int txDivider, float rxFrequency, float txFrequency,
            ReaderParameters parameters, GarneTecDeviceInfo garneTecDeviceInfo) {

        this.mPreCarrier = preCarrier;
        this.mRxDivider = rxDivider;
        this.mTxDivider = txDivider;
        this.mRxFrequency = rxFrequency;
        this.mTxFrequency = txFrequency;
        this.mParameters = parameters;
        this.mGarneTecDeviceInfo = garneTecDeviceInfo;
    }

    public ReaderParameters getParameters() {
        return mParameters;
    }

    public GarneTecDeviceInfo getGarneTecDeviceInfo() {
        return mGarneTecDeviceInfo;
    }

    public int getPreCarrier() {
        return mPreCarrier;
    }

    public int getRxDivider() {
        return mRxDivider;
    }

    public float getRxFrequency() {
        return mRxFrequency;
    }

    public int getTxDivider() {
        return mTxDivider;
    }

    public float getTxFrequency() {
        return mTxFrequency;
    }

    @Override
    public String toString() {
        // Nested objects are appended through string concatenation, which prints null for an
        // absent object instead of throwing.
        return "SpeedNegotiationInfo{" +
                "mPreCarrier=" + mPreCarrier +
                ", mRxDivider=" + mRxDivider +
                ", mTxDivider=" + mTxDivider +
                ", mRxFrequency=" + mRxFrequency +
                ", mTxFrequency=" + mTxFrequency +
                ", mParameters=" + mParameters +
                ", mGarneTecDeviceInfo=" + mGarneTecDeviceInfo +
                '}';
    }
}
