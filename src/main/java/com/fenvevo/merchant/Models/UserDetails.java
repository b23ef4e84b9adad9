/*
 * Holds a user-details payload as a tree of plain holder classes shaped for Gson, with
 * @SerializedName giving the JSON key where it differs from the field. The root UserDetails holds
 * business, data, settings, user and description sections, and Business nests a Country that in
 * turn holds a Currency. Most getters return the raw field, but several replace a missing value
 * with a default: lists fall back to an empty list and feature settings to
 * FeatureSetting.UNAVAILABLE. Most of these getters write the default back into the field, so
 * later calls return the same object. Data.setVatRates is the only setter, and it sorts the list
 * before storing it.
 */
package com.fenvevo.merchant.Models;

import com.google.gson.annotations.SerializedName;
import com.fenvevo.adyen.AdyenCredentials;
import com.fenvevo.merchant.serverdriven.model.Field;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UserDetails {

    Business mBusiness;
    List<CheckoutPreference> mCheckoutPreferences;
    Data mData;
    List<Field> mDescription;
    Settings mSettings;
    User mUser;

    public Business getBusiness() {
        return mBusiness;
    }

    /**
     * When the list was absent, this stores the immutable Collections.emptyList() in the field.
     * Callers can then iterate without a null check, but any add or remove on that result throws
     * UnsupportedOperationException.
     */
    public List<CheckoutPreference> getCheckoutPreferences() {
        if (mCheckoutPreferences == null) {
            mCheckoutPreferences = Collections.emptyList();
        }
        return mCheckoutPreferences;
    }

    public Data getData() {
        return mData;
    }

    /**
     * Unlike the other list getters, this returns the empty list without storing it, so
     * mDescription itself stays null.
     */
    public List<Field> getDescription() {
        return this.mDescription == null ? Collections.emptyList() : this.mDescription;
    }

    public Settings getSettings() {
        return mSettings;
    }

    public User getUser() {
        return mUser;
    }

    /**
     * Every getter returns its raw field, so any of them may be null when the payload omits that
     * value.
     */
    public static class Business {
        @SerializedName("address_line_1")
        String mAddressLine1;
        @SerializedName("address_line_2")
        String mAddressLine2;
        String mBusinessName;
        String mCity;
        Country mCountry;
        String mMerchantCode;
        String mPostCode;

        public String getAddressLine1() {
            return mAddressLine1;
        }

        public String getAddressLine2() {
            return mAddressLine2;
        }

        public String getBusinessName() {
            return mBusinessName;
        }

        public String getCity() {
            return mCity;
        }

        public Country getCountry() {
            return mCountry;
        }

        public String getMerchantCode() {
            return mMerchantCode;
        }

        public String getPostCode() {
            return mPostCode;
        }
    }

    public static class Country {
        public static final String ISOCODE_BRAZIL = "BR";
        Currency mCurrency;
        String mEnName;
        String mIsoCode;

        public Currency getCurrency() {
            return mCurrency;
        }

        public String getEnName() {
            return mEnName;
        }

        public String getIsoCode() {
            return mIsoCode;
        }
    }

    public static class Currency {
        String mCode;
        String mDescription;

        public String getCode() {
            return mCode;
        }

        public String getDescription() {
            return mDescription;
        }
    }

    public static class Data {
        List<BrandingLogo> mBrandingLogos;
        @SerializedName("referral")
        Campaign mCampaign;
        Signup mSignup;
        SupportPhone mSupportPhone;
        @SerializedName("merchant_vat_rates")
        ArrayList<VatRate> mVatRates;

        /**
         * Uses the same rule as getCheckoutPreferences: an absent list becomes a cached immutable
         * empty list.
         */
        public List<BrandingLogo> getBrandingLogos() {
            if (mBrandingLogos == null) {
                mBrandingLogos = Collections.emptyList();
            }
            return mBrandingLogos;
        }

        public Campaign getCampaign() {
            return mCampaign;
        }

        public Signup getSignup() {
            return mSignup;
        }

        public SupportPhone getSupportPhone() {
            return mSupportPhone;
        }

        /**
         * Unlike the other list defaults, a missing value becomes a new mutable ArrayList that is
         * stored in the field. Items a caller adds to the returned list therefore stay in this
         * Data object. Rates reach sorted order only through setVatRates, because Gson writes
         * fields directly and a deserialized list keeps its JSON order.
         */
        public ArrayList<VatRate> getVatRates() {
            if (this.mVatRates == null) {
                this.mVatRates = new ArrayList<>();
            }
            new StringBuilder("getVatRates() returned: ").append(this.mVatRates);
            return this.mVatRates;
        }

        /**
         * Sorts the caller's list in place by VatRate's natural ordering, which needs VatRate to
         * be Comparable, then stores that same list object. The caller and this Data share the
         * list afterwards. A null argument makes Collections.sort throw NullPointerException
         * before the field changes.
         */
        public void setVatRates(ArrayList<VatRate> vatRates) {
            new StringBuilder("setVatRates() called with: vatRates = [").append(vatRates).append("]");
            Collections.sort(vatRates);
            this.mVatRates = vatRates;
        }
    }

    /**
     * All eight FeatureSetting getters follow one rule: a setting absent from the payload reads as
     * FeatureSetting.UNAVAILABLE and is cached in its field. The three primitive boolean flags
     * read false when absent.
     */
    public static class Settings {
        FeatureSetting mAdvancedMode;
        FeatureSetting mBarcodeScanner;
        FeatureSetting mCashPayment;
        /**
         * Boxed, so an absent id reads as null rather than 0, and getCheckoutPreferenceId passes
         * that null straight through.
         */
        Integer mCheckoutPreferenceId;
        boolean mEmployeesEnabled;
        boolean mIncludeVat;
        FeatureSetting mManualEntry;
        FeatureSetting mMobilePayment;
        boolean mPrintersUnavailable;
        FeatureSetting mReaderPayment;
        FeatureSetting mReferral;
        List<BigDecimal> mTipRates;
        FeatureSetting mTipping;
        FeatureSetting mVirtualTerminalPayment;

        /**
         * Example of the shared pattern: with no advanced mode in the payload, the first call
         * stores and returns UNAVAILABLE, and later calls skip the null branch and return the
         * stored value.
         */
        public FeatureSetting getAdvancedMode() {
            if (mAdvancedMode == null) {
                mAdvancedMode = FeatureSetting.UNAVAILABLE;
            }
            return mAdvancedMode;
        }

        public FeatureSetting getBarcodeScanner() {
            if (mBarcodeScanner == null) {
                mBarcodeScanner = FeatureSetting.UNAVAILABLE;
            }
            return mBarcodeScanner;
        }

        public FeatureSetting getCashPayment() {
            if (mCashPayment == null) {
                mCashPayment = FeatureSetting.UNAVAILABLE;
            }
            return mCashPayment;
        }

        public Integer getCheckoutPreferenceId() {
            return mCheckoutPreferenceId;
        }

        public FeatureSetting getManualEntry() {
            if (mManualEntry == null) {
                mManualEntry = FeatureSetting.UNAVAILABLE;
            }
            return mManualEntry;
        }

        public FeatureSetting getMobilePayment() {
            if (mMobilePayment == null) {
                mMobilePayment = FeatureSetting.UNAVAILABLE;
            }
            return mMobilePayment;
        }

        public FeatureSetting getReaderPayment() {
            if (mReaderPayment == null) {
                mReaderPayment = FeatureSetting.UNAVAILABLE;
            }
            return mReaderPayment;
        }

        public FeatureSetting getReferral() {
            if (mReferral == null) {
                mReferral = FeatureSetting.UNAVAILABLE;
            }
            return mReferral;
        }

        /**
         * An absent list is stored as the immutable empty list, so adding to the returned list
         * throws.
         */
        public List<BigDecimal> getTipRates() {
            if (mTipRates == null) {
                mTipRates = Collections.emptyList();
            }
            return mTipRates;
        }

        public FeatureSetting getTipping() {
            if (mTipping == null) {
                mTipping = FeatureSetting.UNAVAILABLE;
            }
            return mTipping;
        }

        public FeatureSetting getVirtualTerminalPayment() {
            if (mVirtualTerminalPayment == null) {
                mVirtualTerminalPayment = FeatureSetting.UNAVAILABLE;
            }
            return mVirtualTerminalPayment;
        }

        public boolean isEmployeesEnabled() {
            return mEmployeesEnabled;
        }

        public boolean isIncludeVat() {
            return mIncludeVat;
        }

        public boolean isPrintersUnavailable() {
            return mPrintersUnavailable;
        }
    }

    /**
     * mEnforced is a primitive, so isEnforced returns false when the payload omits it, while the
     * label and URL getters may return null.
     */
    public static class Signup {
        boolean mEnforced;
        String mLabel;
        String mUrl;

        public String getLabel() {
            return mLabel;
        }

        public String getUrl() {
            return mUrl;
        }

        public boolean isEnforced() {
            return mEnforced;
        }
    }

    /**
     * Neither getter substitutes a default, so both may return null.
     */
    public static class SupportPhone {
        String mFormatted;
        String mUnformatted;

        public String getFormatted() {
            return mFormatted;
        }

        public String getUnformatted() {
            return mUnformatted;
        }
    }

    /**
     * The credential getters return the stored values unchanged and may return null, while both
     * boolean flags read false when absent.
     */
    public static class User {
        AdyenCredentials mCredentialsAdyen;
        String mCredentialsStone;
        boolean mIsMigratedPaylevenBr;
        boolean mSubAccount;

        public AdyenCredentials getAdyenCredentials() {
            return mCredentialsAdyen;
        }

        public String getStoneCredentials() {
            return mCredentialsStone;
        }

        public boolean isMigratedPaylevenBr() {
            return mIsMigratedPaylevenBr;
        }

        public boolean isSubAccount() {
            return mSubAccount;
        }
    }
}
