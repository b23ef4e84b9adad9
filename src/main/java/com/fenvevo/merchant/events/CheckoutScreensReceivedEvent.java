package com.fenvevo.merchant.events;

/** The backend sent the next checkout screens (the JSON of its result). */
public class CheckoutScreensReceivedEvent {

  private final String mResult;

  public CheckoutScreensReceivedEvent(String result) {
    this.mResult = result;
  }

  public String getResult() {
    return mResult;
  }
}
