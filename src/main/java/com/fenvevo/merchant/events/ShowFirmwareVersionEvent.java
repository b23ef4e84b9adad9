package com.fenvevo.merchant.events;

/** The card reader's firmware version to show. */
public class ShowFirmwareVersionEvent {

  private final String mFirmwareVersion;

  public ShowFirmwareVersionEvent(String firmwareVersion) {
    this.mFirmwareVersion = firmwareVersion;
  }

  @Override
  public String toString() {
    return "ShowFirmwareVersionEvent{" + mFirmwareVersion + '}';
  }
}
