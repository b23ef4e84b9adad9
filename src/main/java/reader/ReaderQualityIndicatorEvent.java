package reader;

import util.ByteUtil;

/**
 * An event of how the connection between the pin pad and the reader performed for a particular transaction
 */
public class ReaderQualityIndicatorEvent {
    /**
     * Generated comms indicator object
     */
    private final ReaderQualityIndicator indicator;

    /**
     * Raw response from the reader
     */
    private final byte[] response;

    public ReaderQualityIndicatorEvent(ReaderQualityIndicator indicator, byte[] response) {
        this.indicator = indicator;
        this.response = response;
    }


    public ReaderQualityIndicator getIndicator() {
        return indicator;
    }

    @Override
    public String toString() {
        return "ReaderQualityIndicatorEvent{" +
                "mReaderQualityIndicator=" + indicator +
                ", mReaderResponse=" + ByteUtil.bytesToHex(response) +
                '}';
    }
}
