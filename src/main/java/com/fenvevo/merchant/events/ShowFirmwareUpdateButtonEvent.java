package com.fenvevo.merchant.events;

/** Whether a card reader firmware update can be offered. */
public class ShowFirmwareUpdateButtonEvent {

  private final boolean mUpdateAvailable;

  public ShowFirmwareUpdateButtonEvent(boolean updateAvailable) {
    this.mUpdateAvailable = updateAvailable;
  }

  @Override
  public String toString() {
    return "ShowFirmwareUpdateButtonEvent{" + mUpdateAvailable + '}';
  }
}
