/*
 * Event updating the read-card UI, optionally carrying screens JSON.
 */
package com.fenvevo.merchant.events;

import android.text.TextUtils;

public class UpdateReadCardUiEvent {

  private String mScreensJson;

  public UpdateReadCardUiEvent() {
    this.mScreensJson = null;
  }

  public UpdateReadCardUiEvent(String screensJson) {
    this.mScreensJson = screensJson;
  }

  public String getScreensJson() {
    return mScreensJson;
  }

  /**
   * False for both null and empty strings, so the no-argument constructor always yields false.
   */
  public boolean hasScreens() {
    return !TextUtils.isEmpty(mScreensJson);
  }
}
