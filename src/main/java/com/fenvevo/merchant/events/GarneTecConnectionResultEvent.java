package com.fenvevo.merchant.events;

import android.support.annotation.Nullable;

import com.fenvevo.readerlib.model.CardReaderDeviceInfo;

/** The outcome of connecting a GarneTec card reader, with the reader's details when it connected. */
public class GarneTecConnectionResultEvent extends GarneTecResultEvent {

  private final CardReaderDeviceInfo mDeviceInfo;

  public GarneTecConnectionResultEvent(Result result, @Nullable CardReaderDeviceInfo deviceInfo) {
    super(result);
    this.mDeviceInfo = deviceInfo;
  }

  @Nullable
  public CardReaderDeviceInfo getDeviceInfo() {
    return mDeviceInfo;
  }

  public boolean isSuccess() {
    return getResult() == Result.SUCCESS;
  }

  @Override
  public String toString() {
    return "GarneTecConnectionResultEvent{" + getResult() + ", " + mDeviceInfo + '}';
  }
}
