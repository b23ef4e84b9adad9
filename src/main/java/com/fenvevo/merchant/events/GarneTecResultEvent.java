package com.fenvevo.merchant.events;

/** The outcome of a step with a GarneTec card reader (connection, firmware update). */
public abstract class GarneTecResultEvent {

  public enum Result {
    SUCCESS,
    FAILURE,
    CANCELLED,
    FW_DOWNLOAD_FAILED,
    LOCATION_DISABLED,
    NO_AUDIO_DEVICE_CONNECTED;

    public boolean isSuccess() {
      return this == SUCCESS;
    }
  }

  private final Result mResult;

  public GarneTecResultEvent(Result result) {
    this.mResult = result;
  }

  public Result getResult() {
    return mResult;
  }
}
