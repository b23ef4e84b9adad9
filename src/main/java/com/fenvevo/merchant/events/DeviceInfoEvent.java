/*
 * Payment event pairing checkout response data with a card reader response, along with the handler
 * passed to the PaymentEvent parent.
 */
package com.fenvevo.merchant.events;

import com.fenvevo.merchant.Models.CheckoutResponseData;
import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.readerlib.model.ReaderResponse;

public class DeviceInfoEvent extends PaymentEvent {

  private CheckoutResponseData mCheckoutData;
  private final ReaderResponse mReaderResponse;

  public DeviceInfoEvent(CheckoutResponseData checkoutData, ReaderResponse response, RpcEventProgressHelper.RpcEventHandler handler) {
    super(handler);
    mCheckoutData = checkoutData;
    mReaderResponse = response;
  }

  public CheckoutResponseData getCheckoutData() {
    return mCheckoutData;
  }

  public ReaderResponse getReaderResponse() {
    return mReaderResponse;
  }

  /**
   * Prints the reader response before the checkout data; each is concatenated through its own
   * toString, so a null field prints as "null".
   */
  @Override
  public String toString() {
    return "DeviceInfoEvent{" +
        "mReaderResponse='" + mReaderResponse + '\'' +
        ", mCheckoutData=" + mCheckoutData +
        '}';
  }
}
