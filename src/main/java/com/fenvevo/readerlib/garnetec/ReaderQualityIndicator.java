/*
 * Immutable snapshot of one reader command exchange: its lengths, elapsed time, acknowledgement,
 * error, resend and timeout counters, identifiers and random values. The nested Builder collects
 * these while the exchange runs, through increment and set calls, and create() copies them into a
 * new instance, turning the Date timestamp into a GMT string via TimeUtils. Because the Builder's
 * timestamp starts at the moment the Builder is made, setDuration() with no arguments measures
 * from then, or from a timestamp set later, up to the moment it is called.
 */
package com.fenvevo.readerlib.garnetec;

import com.fenvevo.readerlib.utils.TimeUtils;

import java.util.Date;

public class ReaderQualityIndicator {

  private final String mTimeStamp;
  private final long mDurationMs;
  private final int mRspLength;
  private final int mCmdLength;
  private final int mAckRecv;
  private final int mErrorRecv;
  private final int mNackRecv;
  private final int mResend;
  private final int mNackSent;
  private final int mAckTimeouts;
  private final int mRecvTimeouts;
  private final int mErrorCode;
  private final String mModuleId;
  private final String mCommandId;
  private final String mSeqNo;
  private final String mRndSrv;
  private final String mRndPed;

  /**
   * Only reachable through Builder.create(), so every instance is a frozen copy of the builder's
   * values at that moment; later builder changes do not affect it.
   */
  private ReaderQualityIndicator(Builder builder) {
    // The timestamp is stored already formatted as a string, so getTimeStamp() returns text rather
    // than a Date.
    mTimeStamp = TimeUtils.getGMTFormatFullDate(builder.mTimeStamp);
    mDurationMs = builder.mDurationMs;
    mRspLength = builder.mRspLength;
    mCmdLength = builder.mCmdLength;
    mAckRecv = builder.mAckRecv;
    mErrorRecv = builder.mErrorRecv;
    mNackRecv = builder.mNackRecv;
    mResend = builder.mResend;
    mNackSent = builder.mNackSent;
    mAckTimeouts = builder.mAckTimeouts;
    // The builder's response-timeout counter is stored here under the receive-timeout name and
    // comes back out through getResponseTimeouts().
    mRecvTimeouts = builder.mResponseTimeouts ;
    mErrorCode = builder.mErrorCode;
    mModuleId = builder.mModuleId;
    mCommandId = builder.mCommandId;
    mSeqNo = builder.mSeqNo;
    mRndSrv = builder.mRandomServerValue;
    mRndPed = builder.mRandomPEDValue;
  }

  public int getAckRecv() {
    return mAckRecv;
  }

  public int getAckTimeouts() {
    return mAckTimeouts;
  }

  public int getCmdLength() {
    return mCmdLength;
  }

  public String getCommandId() {
    return mCommandId;
  }

  public long getDurationMs() {
    return mDurationMs;
  }

  public int getErrorRecv() {
    return mErrorRecv;
  }

  public String getModuleId() {
    return mModuleId;
  }

  public int getNackRecv() {
    return mNackRecv;
  }

  public int getNackSent() {
    return mNackSent;
  }

  public int getResend() {
    return mResend;
  }

  public int getResponseTimeouts() {
    return mRecvTimeouts;
  }

  public String getRndPed() {
    return mRndPed;
  }

  public String getRndSrv() {
    return mRndSrv;
  }

  public int getRspLength() {
    return mRspLength;
  }

  public String getSeqNo() {
    return mSeqNo;
  }

  public String getTimeStamp() {
    return mTimeStamp;
  }

  /**
   * Mutable accumulator, one per exchange; numeric fields start at zero and string fields at null
   * unless set.
   */
  public static class Builder {

    /**
     * Defaults to the Builder's creation time, which is the start point used by the no-argument
     * setDuration().
     */
    private Date mTimeStamp = new Date();
    private long mDurationMs;
    private int mRspLength;
    private int mCmdLength;
    private int mAckRecv;
    private int mErrorRecv;
    private int mNackRecv;
    private int mResend;
    private int mNackSent;
    private int mAckTimeouts;
    private int mResponseTimeouts;
    private int mErrorCode;
    private String mModuleId;
    private String mCommandId;
    private String mSeqNo;
    private String mRandomServerValue;
    private String mRandomPEDValue;

    /**
     * Each increase method adds one to its counter and returns this, so calls can be chained while
     * the exchange progresses.
     */
    public Builder increaseAckTimeouts() {
      mAckTimeouts++;
      return this;
    }

    public Builder increaseAcksReceived() {
      mAckRecv++;
      return this;
    }

    public Builder increaseErrorsReceived() {
      mErrorRecv++;
      return this;
    }

    public Builder increaseNackSent() {
      mNackSent++;
      return this;
    }

    public Builder increaseNacksReceived() {
      mNackRecv++;
      return this;
    }

    public Builder increaseResends() {
      mResend++;
      return this;
    }

    public Builder increaseResponseTimeouts() {
      mResponseTimeouts++;
      return this;
    }

    public Builder setCmdLength(int cmdLength) {
      mCmdLength = cmdLength;
      return this;
    }

    public Builder setCommandId(String commandId) {
      mCommandId = commandId;
      return this;
    }

    /**
     * Widens the int argument to the same millisecond field that setDurationMs(long) writes, so
     * whichever is called last wins.
     */
    public Builder setDuration(int duration) {
      mDurationMs = duration;
      return this;
    }

    public Builder setDurationMs(long durationMs) {
      mDurationMs = durationMs;
      return this;
    }

    public Builder setErrorCode(int errorCode) {
      mErrorCode = errorCode;
      return this;
    }

    public Builder setModuleId(String moduleId) {
      mModuleId = moduleId;
      return this;
    }

    public Builder setRandomPEDValue(String randomPEDValue) {
      mRandomPEDValue = randomPEDValue;
      return this;
    }

    public Builder setRandomServerValue(String randomServerValue) {
      mRandomServerValue = randomServerValue;
      return this;
    }

    public Builder setRspLength(int rspLength) {
      mRspLength = rspLength;
      return this;
    }

    public Builder setSeqNo(String seqNo) {
      mSeqNo = seqNo;
      return this;
    }

    public Builder setTimeStamp(Date timeStamp) {
      mTimeStamp = timeStamp;
      return this;
    }

    /**
     * Can be called more than once; each call makes a separate snapshot of the current values.
     */
    public ReaderQualityIndicator create() {
      return new ReaderQualityIndicator(this);
    }

    /**
     * Elapsed time is the current wall-clock time minus mTimeStamp, both in milliseconds; for
     * example a start at 1000 and a call at 1250 give 250. Calling setTimeStamp afterwards does
     * not recompute it.
     */
    public Builder setDuration() {
      setDurationMs(new Date().getTime() - mTimeStamp.getTime());
      return this;
    }
  }

  /**
   * Includes the error code, which has no getter, alongside every other field.
   */
  @Override
  public String toString() {
    return "ReaderQualityIndicator{"
        + "timeStamp='" + mTimeStamp + '\''
        + ", durationMs=" + mDurationMs
        + ", rspLength=" + mRspLength
        + ", cmdLength=" + mCmdLength
        + ", ackRecv=" + mAckRecv
        + ", errorRecv=" + mErrorRecv
        + ", nackRecv=" + mNackRecv
        + ", resend=" + mResend
        + ", nackSent=" + mNackSent
        + ", ackTimeouts=" + mAckTimeouts
        + ", recvTimeouts=" + mRecvTimeouts
        + ", errorCode=" + mErrorCode
        + ", moduleId='" + mModuleId + '\''
        + ", commandId='" + mCommandId + '\''
        + ", seqNo='" + mSeqNo + '\''
        + ", rndSrv='" + mRndSrv + '\''
        + ", rndPed='" + mRndPed + '\''
        + '}';
  }
}
