package com.fenvevo.merchant.events;

import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;

/** The answer to loading the merchant's product shelves came. */
public class ShelvesLoadedEvent {

  private final rpcEvent mEvent;

  public ShelvesLoadedEvent(rpcEvent event) {
    this.mEvent = event;
  }

  @Override
  public String toString() {
    return "ShelvesLoadedEvent{" + (mEvent.isError() ? "error" : "ok") + '}';
  }
}
