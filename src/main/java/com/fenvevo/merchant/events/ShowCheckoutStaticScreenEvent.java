/*
 * Event asking to show a static checkout screen, stored by name with optional extras.
 */
package com.fenvevo.merchant.events;

import android.os.Bundle;

import com.fenvevo.merchant.serverdriven.FlowState;

public class ShowCheckoutStaticScreenEvent {

  private final Bundle mExtras;
  private final String mScreenName;

  public ShowCheckoutStaticScreenEvent(FlowState.StaticScreen screen) {
    this(screen, null);
  }

  public ShowCheckoutStaticScreenEvent(FlowState.StaticScreen screen, Bundle extras) {
    // Keeps only the screen's toString as its name; a null screen throws NullPointerException
    // here.
    mScreenName = screen.toString();
    mExtras = extras;
  }

  public Bundle getExtras() {
    return mExtras;
  }

  public String getScreenName() {
    return mScreenName;
  }
}
