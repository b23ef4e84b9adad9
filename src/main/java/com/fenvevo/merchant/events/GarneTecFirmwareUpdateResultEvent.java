package com.fenvevo.merchant.events;

/** The outcome of a GarneTec card reader's firmware update. */
public class GarneTecFirmwareUpdateResultEvent extends GarneTecResultEvent {

  public GarneTecFirmwareUpdateResultEvent(Result result) {
    super(result);
  }
}
