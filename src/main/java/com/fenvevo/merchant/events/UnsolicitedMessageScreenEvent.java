package com.fenvevo.merchant.events;

import com.fenvevo.merchant.serverdriven.model.Screen;

/** Show the screen mapped to a message the card reader sent on its own. */
public class UnsolicitedMessageScreenEvent {

  private final Screen mScreen;

  public UnsolicitedMessageScreenEvent(Screen screen) {
    this.mScreen = screen;
  }

  public Screen getScreen() {
    return mScreen;
  }
}
