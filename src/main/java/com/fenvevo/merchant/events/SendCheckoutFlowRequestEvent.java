/*
 * Event carrying the activity and the progress handler for a checkout flow request.
 */
package com.fenvevo.merchant.events;

import android.app.Activity;

import com.fenvevo.merchant.helpers.RpcEventProgressHelper;

public class SendCheckoutFlowRequestEvent {

  private final Activity mActivity;
  private final RpcEventProgressHelper.ResponseProgressHandler mHandler;

  public SendCheckoutFlowRequestEvent(RpcEventProgressHelper.ResponseProgressHandler handler, Activity activity) {
    this.mHandler = handler;
    this.mActivity = activity;
  }

  /**
   * Dismisses the handler's progress indicator. It throws NullPointerException if the handler is
   * null or getProgressIndicator returns null.
   */
  public void cancelProgressDialog() {
    mHandler.getProgressIndicator().dismiss();
  }

  public Activity getActivity() {
    return mActivity;
  }

  public RpcEventProgressHelper.ResponseProgressHandler getHandler() {
    return mHandler;
  }
}
