/*
 * Immutable event carrying which kind of product to add; the no-argument constructor defaults the
 * kind to CUSTOM.
 */
package com.fenvevo.merchant.events;

import android.support.annotation.NonNull;

public class AddProductEvent {

  public enum Type {
    CUSTOM, DELIVERY, PICKUP
  }

  private final Type mType;

  public AddProductEvent() {
    this(Type.CUSTOM);
  }

  public AddProductEvent(@NonNull Type type) {
    mType = type;
  }

  public Type getType() {
    return mType;
  }
}
