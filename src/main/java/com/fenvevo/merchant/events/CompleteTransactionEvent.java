/*
 * Immutable result of a finished transaction: its id, its status, optional result JSON and an
 * optional error message and code. The shorter constructors chain into the five-argument one,
 * which leaves the JSON and error message null and the error code 0.
 */
package com.fenvevo.merchant.events;

import com.fenvevo.merchant.Models.TransactionStatus;

import org.json.JSONException;
import org.json.JSONObject;

public class CompleteTransactionEvent {

  private final String mErrorMessage;
  private final int mErrorCode;

  private final TransactionStatus mStatus;
  private final String mTxId;
  private final String mJson;

  public CompleteTransactionEvent(String txId, TransactionStatus status) {
    this(txId, status, null);
  }

  public CompleteTransactionEvent(String mTxId, TransactionStatus mStatus, String mJson) {
    this(mTxId, mStatus, mJson, null, 0);
  }

  public CompleteTransactionEvent(String txId, TransactionStatus status, String json, String errorMsg, int errorCode) {
    this.mTxId = txId;
    this.mStatus = status;
    this.mJson = json;
    this.mErrorMessage = errorMsg;
    this.mErrorCode = errorCode;
  }

  public int getErrorCode() {
    return mErrorCode;
  }

  public String getErrorMessage() {
    return mErrorMessage;
  }

  public String getResultJson() {
    return mJson;
  }

  public TransactionStatus getStatus() {
    return mStatus;
  }

  public String getTransactionId() {
    return mTxId;
  }

  /**
   * Parses the stored JSON on every call. It is true only when the JSON is an object whose
   * "screens" key holds an array, and false for null or malformed JSON.
   */
  public boolean hasScreens() {
    boolean hasScreens = false;
    try {
      if (mJson != null) {
        JSONObject json = new JSONObject(mJson);
        hasScreens = json.optJSONArray("screens") != null;
      }
    } catch (JSONException e) { /* no screens */ }
    return hasScreens;
  }

  /**
   * Only SUCCESSFUL counts; any other status, or null, gives false.
   */
  public boolean isSuccessful() {
    return mStatus == TransactionStatus.SUCCESSFUL;
  }
}
