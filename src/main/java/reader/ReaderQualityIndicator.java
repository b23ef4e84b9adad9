/*
 * Immutable snapshot of communication quality for one reader command, built through a mutable
 * Builder. The Builder records its start time on creation, or whatever setTimeStamp supplies. The
 * inc methods bump counters while the command runs, markDuration stamps the elapsed time, and
 * build copies every field into a new indicator. Only some fields have getters; the rest are
 * visible only through toString.
 */
package reader;

import java.util.Date;

import util.StringUtil;

/**
 * This class records indicators about the quality of comms between the pinpad and the reader. This class is immutable
 * and is created using a builder class.
 */
public class ReaderQualityIndicator {
    /**
     * Stored as a String produced from the builder's Date by StringUtil.copy, unlike the Date the
     * builder holds.
     */
    private final String timeStamp;
    /**
     * Milliseconds from the builder's timestamp to the markDuration call. It stays 0 if neither
     * markDuration nor setDurationMs is called.
     */
    private final long durationMs;
    private final int rspLength;
    private final int cmdLength;
    private final int ackRecv;
    /**
     * errorRecv, recvTimeouts, errorCode and the id strings have no getters and appear only in
     * toString.
     */
    private final int errorRecv;
    private final int nackRecv;
    private final int resend;
    private final int nackSent;
    private final int ackTimeouts;
    private final int recvTimeouts;
    private final int errorCode;
    private final String moduleId;
    private final String commandId;
    private final String seqNo;
    private final String rndSrv;
    private final String rndPed;

    public int getAckRecv() {
        return ackRecv;
    }

    public int getAckTimeouts() {
        return ackTimeouts;
    }

    public int getCmdLength() {
        return cmdLength;
    }

    public long getDurationMs() {
        return durationMs;
    }

    public int getNackRecv() {
        return nackRecv;
    }

    public int getNackSent() {
        return nackSent;
    }

    public int getResend() {
        return resend;
    }

    public int getRspLength() {
        return rspLength;
    }

    @Override
    public String toString() {
        // Formats all seventeen fields, with string fields in single quotes. A null string prints
        // as null.
        return "ReaderQualityIndicator{" +
                "timeStamp='" + timeStamp + '\'' +
                ", durationMs=" + durationMs +
                ", rspLength=" + rspLength +
                ", cmdLength=" + cmdLength +
                ", ackRecv=" + ackRecv +
                ", errorRecv=" + errorRecv +
                ", nackRecv=" + nackRecv +
                ", resend=" + resend +
                ", nackSent=" + nackSent +
                ", ackTimeouts=" + ackTimeouts +
                ", recvTimeouts=" + recvTimeouts +
                ", errorCode=" + errorCode +
                ", moduleId='" + moduleId + '\'' +
                ", commandId='" + commandId + '\'' +
                ", seqNo='" + seqNo + '\'' +
                ", rndSrv='" + rndSrv + '\'' +
                ", rndPed='" + rndPed + '\'' +
                '}';
    }

    /**
     * Private, so build is the only way to create an instance. Fields are copied once here, so
     * later builder changes do not reach an indicator already built.
     */
    private ReaderQualityIndicator(Builder builder) {
        this.timeStamp = StringUtil.copy(builder.timeStamp);
        this.durationMs = builder.durationMs;
        this.rspLength = builder.rspLength;
        this.cmdLength = builder.cmdLength;
        this.ackRecv = builder.ackRecv;
        this.errorRecv = builder.errorRecv;
        this.nackRecv = builder.nackRecv;
        this.resend = builder.resend;
        this.nackSent = builder.nackSent;
        this.ackTimeouts = builder.ackTimeouts;
        this.recvTimeouts = builder.recvTimeouts;
        this.errorCode = builder.errorCode;
        this.moduleId = builder.moduleId;
        this.commandId = builder.commandId;
        this.seqNo = builder.seqNo;
        this.rndSrv = builder.rndSrv;
        this.rndPed = builder.rndPed;
    }

    /**
     * Builder class is a simple mutable object used to record the indicator stats during the execution
     * of a reader command.
     */
    public static class Builder {
        /**
         * Defaults to the builder's creation time, so markDuration measures from construction
         * unless setTimeStamp replaces this value.
         */
        private Date timeStamp = new Date();
        private long durationMs;
        private int rspLength;
        private int cmdLength;
        private int ackRecv;
        private int errorRecv;
        private int nackRecv;
        private int resend;
        private int nackSent;
        private int ackTimeouts;
        private int recvTimeouts;
        private int errorCode;
        private String moduleId;
        private String commandId;
        private String seqNo;
        private String rndSrv;
        private String rndPed;


        public Builder setCommandId(String commandId) {
            this.commandId = commandId;
            return this;
        }

        /**
         * Call this before build; otherwise durationMs keeps whatever was last set, or 0.
         */
        public Builder markDuration() {
            // Example: with a timeStamp of 10000 ms and the call made at 10250 ms, durationMs
            // becomes 250.
            setDurationMs(new Date().getTime() - this.timeStamp.getTime());
            return this;
        }

        public Builder setDurationMs(long durationMs) {
            this.durationMs = durationMs;
            return this;
        }

        public Builder setErrorCode(int errorCode) {
            this.errorCode = errorCode;
            return this;
        }

        public Builder setModuleId(String moduleId) {
            this.moduleId = moduleId;
            return this;
        }

        public Builder setRndPed(String rndPed) {
            this.rndPed = rndPed;
            return this;
        }

        public Builder setRndSrv(String rndSrv) {
            this.rndSrv = rndSrv;
            return this;
        }

        public Builder setRspLength(int rspLength) {
            this.rspLength = rspLength;
            return this;
        }

        public Builder setSeqNo(String seqNo) {
            this.seqNo = seqNo;
            return this;
        }

        /**
         * Moves the start of the duration window. Calling it after markDuration leaves the
         * recorded duration unchanged until markDuration runs again.
         */
        public Builder setTimeStamp(Date timeStamp) {
            this.timeStamp = timeStamp;
            return this;
        }

        /**
         * Can be called more than once. Each call snapshots the current values while the builder
         * keeps counting.
         */
        public ReaderQualityIndicator build() {
            return new ReaderQualityIndicator(this);
        }

        /* Utility methods that simply increment a counter */

        public Builder incAckTimeouts() {
            // Each inc method adds one to its own counter and returns the builder so calls can be
            // chained.
            ackTimeouts++;
            return this;
        }

        public Builder incAckRecv() {
            ackRecv++;
            return this;
        }

        public Builder incErrorRecv() {
            errorRecv++;
            return this;
        }

        public Builder incNackSent() {
            nackSent++;
            return this;
        }

        public Builder incNackRecv() {
            nackRecv++;
            return this;
        }

        public Builder incResend() {
            resend++;
            return this;
        }

        public Builder incRecvTimeouts() {
            recvTimeouts++;
            return this;
        }

        public Builder setCmdLength(int cmdLength) {
            this.cmdLength = cmdLength;
            return this;
        }
    }
}
