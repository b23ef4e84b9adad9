package com.fenvevo.merchant.events;

import com.fenvevo.merchant.serverdriven.model.Directive;

/** Show the checkout screen a directive points at. */
public class ShowCheckoutScreenEvent {

  private final Directive mDirective;

  public ShowCheckoutScreenEvent(Directive directive) {
    this.mDirective = directive;
  }

  public Directive getDirective() {
    return mDirective;
  }
}
