/*
 * Immutable progress snapshot for a firmware file load, holding a percentage and an estimated
 * remaining time in milliseconds.
 */
package com.fenvevo.merchant.events;

public class FirmwareFileLoadUpdateEvent {

  private final int mProgressPercent;
  private final long mEstimatedRemainingTimeMs;

  /**
   * The remaining time comes first and the percent second, the reverse of the order that toString
   * prints.
   */
  public FirmwareFileLoadUpdateEvent(long estimatedRemainingTime, int progressPercent) {
    mEstimatedRemainingTimeMs = estimatedRemainingTime;
    mProgressPercent = progressPercent;
  }

  public long getEstimatedRemainingTimeMs() {
    return mEstimatedRemainingTimeMs;
  }

  public int getProgressPercent() {
    return mProgressPercent;
  }

  @Override
  public String toString() {
    return "FirmwareFileLoadUpdateEvent{" +
        "mProgressPercent=" + mProgressPercent +
        ", mEstimatedRemainingTimeMs=" + mEstimatedRemainingTimeMs +
        '}';
  }
}
