/*
 * Phone-number rules for one country, given to validators through CountryValidationRule: a country
 * code and prefix, an international dial prefix, a national trunk, a regex for mobile prefixes and
 * the minimum and maximum length of the subscriber number. The values are set through protected
 * setters, and isEmpty reports whether the core prefixes are present.
 */
package com.fenvevo.merchant.serverdriven.model;

import android.support.annotation.Nullable;

import com.fenvevo.merchant.validators.CountryValidationRule;

import java.io.Serializable;

public class Country implements CountryValidationRule, Serializable {

    @Nullable
    private String mCountryCode;

    public String getCountryCode() {
        return mCountryCode;
    }

    @Override
    public String getCountryPrefix() {
        return mCountryPrefix;
    }

    @Override
    public String getInternationalPrefix() {
        return mInternationalDialPrefix;
    }

    @Override
    public String getMobilePrefixRegex() {
        return mMobilePrefixRegex;
    }

    @Override
    public String getNationalTrunk() {
        return mNationalTrunk;
    }

    @Override
    public int getSubscriberNumberLengthMax() {
        return mSubscriberNumberLengthMax;
    }

    @Override
    public int getSubscriberNumberLengthMin() {
        return mSubscriberNumberLengthMin;
    }

    /**
     * True when any of the international dial prefix, national trunk or country prefix is null;
     * the mobile regex and the lengths are not checked.
     */
    @Override
    public boolean isEmpty() {
        return mInternationalDialPrefix == null
                || mNationalTrunk == null
                || mCountryPrefix == null;
    }

    protected void setCountryPrefix(final String countryPrefix) {
        mCountryPrefix = countryPrefix;
    }

    protected void setInternationalDialPrefix(final String internationalDialPrefix) {
        mInternationalDialPrefix = internationalDialPrefix;
    }

    protected void setMobilePrefixRegex(final String mobilePrefixRegex) {
        mMobilePrefixRegex = mobilePrefixRegex;
    }

    protected void setNationalTrunk(final String nationalTrunk) {
        mNationalTrunk = nationalTrunk;
    }

    protected void setSubscriberNumberLengthMax(final int subscriberNumberLengthMax) {
        mSubscriberNumberLengthMax = subscriberNumberLengthMax;
    }

    protected void setSubscriberNumberLengthMin(final int subscriberNumberLengthMin) {
        mSubscriberNumberLengthMin = subscriberNumberLengthMin;
    }

    /**
     * Fields are declared after the methods; placement has no effect on behavior.
     */
    @Nullable
    private String mCountryPrefix;

    private String mMobilePrefixRegex;

    private String mNationalTrunk;

    @Nullable
    private String mInternationalDialPrefix;

    /**
     * Int lengths default to 0 when never set, so an unset rule reports 0 for both bounds.
     */
    private int mSubscriberNumberLengthMin;

    private int mSubscriberNumberLengthMax;
}
