/*
 * Collects a payment request's details through a fluent Builder, then copies them into a
 * SumUpPayment object that exposes them only through getters. A setter that rejects its input logs
 * an error and returns the builder without throwing. A rejected call therefore leaves any earlier
 * value in place. The builder never sets the affiliate key; it is read from the UserModel in
 * CoreState whenever a payment is created.
 */
package com.fenvevo.merchant.api;

import android.support.annotation.NonNull;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.UserModel;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;

public final class SumUpPayment {

  public enum Currency {
    BGN("BGN"),
    BRL("BRL"),
    CHF("CHF"),
    CLP("CLP"),
    CZK("CZK"),
    DKK("DKK"),
    EUR("EUR"),
    GBP("GBP"),
    HUF("HUF"),
    NOK("NOK"),
    PLN("PLN"),
    RON("RON"),
    SEK("SEK"),
    USD("USD");

    private final String mIsoCode;

    Currency(String isoCode) {
      this.mIsoCode = isoCode;
    }

    public final String getIsoCode() {
      return mIsoCode;
    }
  }

  public static final class Builder {
    /**
     * Creates the map on the first entry, so getAdditionalInfo() returns null if this is never
     * called; a repeated key replaces the earlier value.
     */
    public final Builder addAdditionalInfo(String key, String value) {
      if (mAdditionalInfo == null) {
        mAdditionalInfo = new HashMap<>();
      }
      mAdditionalInfo.put(key, value);
      return this;
    }

    /**
     * Performs no checks of its own: a total or currency that was never set reaches the payment as
     * null.
     */
    public final SumUpPayment build() {
      return new SumUpPayment(this);
    }

    public final Builder currency(@NonNull Currency currency) {
      if (currency == null) {
        Log.e("currency cannot be null");
        return this;
      }
      this.mCurrency = currency;
      return this;
    }

    public final Builder foreignTransactionId(String foreignTransactionId) {
      // A null id is accepted and clears any earlier one; an id of 129 or more chars is ignored
      // and the previous id is kept.
      if (foreignTransactionId != null && foreignTransactionId.length() > 128) {
        Log.e("Foreign transaction id can not exceed 128 chars");
        return this;
      }
      this.mForeignTransactionId = foreignTransactionId;
      return this;
    }

    public final Builder receiptEmail(String receiptEmail) {
      this.mReceiptEmailAddress = receiptEmail;
      return this;
    }

    public final Builder receiptSMS(String receiptSMS) {
      this.mReceiptPhoneNumber = receiptSMS;
      return this;
    }

    /**
     * Only way to set the flag; without this call isSkipSuccess() on the payment returns null, not
     * false.
     */
    public final Builder skipSuccessScreen() {
      this.mSkipSuccessScreen = true;
      return this;
    }

    public final Builder tip(@NonNull BigDecimal tip) {
      if (tip == null) {
        Log.e("tip cannot be null. Skipping");
        return this;
      }
      // Rounds to cents half-up, e.g. 2.345 becomes 2.35 and 2 becomes 2.00; total() rounds the
      // same way.
      this.mTip = tip.setScale(2, RoundingMode.HALF_UP);
      return this;
    }

    public final Builder title(String title) {
      this.mTitle = title;
      return this;
    }

    public final Builder total(@NonNull BigDecimal total) {
      if (total == null) {
        Log.e("total cannot be null");
        return this;
      }
      this.mTotal = total.setScale(2, RoundingMode.HALF_UP);
      return this;
    }

    private Builder() {}


    private Currency mCurrency;
    private BigDecimal mTotal;
    private BigDecimal mTip;
    private String mForeignTransactionId;
    private String mTitle;
    private String mReceiptPhoneNumber;
    private String mReceiptEmailAddress;
    private HashMap<String, String> mAdditionalInfo;
    private Boolean mSkipSuccessScreen;

    /**
     * Goes through total() for its null check and rounding; the currency is stored as given,
     * without the null check that currency() applies.
     */
    private Builder(BigDecimal totalBigDecimal, Currency currency) {
      total(totalBigDecimal);
      this.mCurrency = currency;
    }
  }

  public static Builder builder() {
    return new Builder();
  }

  public final HashMap<String, String> getAdditionalInfo() {
    return mAdditionalInfo;
  }

  public final String getAffiliateKey() {
    return mAffiliateKey;
  }

  public final Currency getCurrency() {
    return mCurrency;
  }

  public final String getForeignTransactionId() {
    return mForeignTransactionId;
  }

  public final String getReceiptEmailAddress() {
    return mReceiptEmailAddress;
  }

  public final String getReceiptPhoneNumber() {
    return mReceiptPhoneNumber;
  }

  public final BigDecimal getTip() {
    return mTip;
  }

  public final String getTitle() {
    return mTitle;
  }

  public final BigDecimal getTotal() {
    return mTotal;
  }

  public final Boolean isSkipSuccess() {
    return mIsSkipSuccess;
  }

   /**
    * The additional-info map is the builder's own instance, so entries added to the same builder
    * after build() also show up in this payment.
    */
   private SumUpPayment(Builder builder) {
    this.mCurrency = builder.mCurrency;
    this.mTotal = builder.mTotal;
    this.mTip = builder.mTip;
    this.mForeignTransactionId = builder.mForeignTransactionId;
    this.mTitle = builder.mTitle;
    this.mReceiptPhoneNumber = builder.mReceiptPhoneNumber;
    this.mReceiptEmailAddress = builder.mReceiptEmailAddress;
    this.mAdditionalInfo = builder.mAdditionalInfo;
    this.mIsSkipSuccess = builder.mSkipSuccessScreen;
  }

  /**
   * Field initialisers run before the constructor body, so each new payment reads the key current
   * in CoreState at creation.
   */
  private String mAffiliateKey = CoreState.Instance().get(UserModel.class).getAffiliateKey();
  private Boolean mIsSkipSuccess;

  private Currency mCurrency;
  private BigDecimal mTotal;
  private BigDecimal mTip;
  private String mForeignTransactionId;
  private String mTitle;
  private String mReceiptPhoneNumber;
  private String mReceiptEmailAddress;
  private HashMap<String, String> mAdditionalInfo;

  public static Builder builder(BigDecimal totalBigDecimal, Currency currency) {
    return new Builder(totalBigDecimal, currency);
  }

}
