/*
 * Keeps running totals of per-command quality counters, adding each indicator's values on every
 * call to accumulate. All totals start at zero.
 */
package reader;

import com.fenvevo.readerlib.garnetec.ReaderQualityIndicator;

/**
 * QualityAccumulator Class is responsible for holding and summing the various indicator stats.
 */
public class QualityAccumulator {

    private int totalAckRecv;
    /**
     * Duration is summed as a long to match the indicator's long durations. The other totals are
     * int and wrap around on overflow.
     */
    private long totalDurationMs;
    private int totalNackSent;
    private int totalNackRecv;
    private int totalRspLength;
    private int totalResend;
    private int totalCmdLength;
    private int totalAckTimeouts;

    /**
     * Example: after indicators with ackRecv 2 and 3 are accumulated, totalAckRecv is 5.
     */
    public void accumulate(ReaderQualityIndicator readerQualityIndicator) {
        this.totalAckRecv += readerQualityIndicator.getAckRecv();
        this.totalCmdLength += readerQualityIndicator.getCmdLength();
        this.totalDurationMs += readerQualityIndicator.getDurationMs();
        this.totalResend += readerQualityIndicator.getResend();
        this.totalNackSent += readerQualityIndicator.getNackSent();
        this.totalNackRecv += readerQualityIndicator.getNackRecv();
        this.totalRspLength += readerQualityIndicator.getRspLength();
        this.totalAckTimeouts += readerQualityIndicator.getAckTimeouts();
    }

}
