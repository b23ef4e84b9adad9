/*
 * Holds what a signature screen shows for one payment: card and cardholder details, amount,
 * recipient, button labels, legal texts and an open-ended images map. Values arrive through the
 * setters, and most getters return them as stored. Three reads derive a value: getLegalText falls
 * back from the legal text to the long one, getCardSchemeLogos pulls a nested map out of the
 * images, and getSubstringOfCardNumber cuts the tail of the card number. The type can be set
 * directly or from a case-insensitive name.
 */
package com.fenvevo.merchant.serverdriven.model;

import java.io.Serializable;
import java.util.Locale;
import java.util.Map;

public class SignatureData extends RefEntity implements Serializable {

    public static final String SIGNATURE_SCREEN_TYPE = "signature_screen_type";

    public enum Type {
        SIGNATURE_CREDIT,
        SIGNATURE_ELV,
        SIGNATURE_ELV_LONG
    }

    private String mAmount;
    private String mCancelButtonText;
    private String mCardNumber;
    private String mCardSchemeLogo;
    private String mCardholderName;
    /**
     * Values are untyped; the only entry read here is card_scheme_logo, taken as a map of strings.
     */
    private Map<String, Object> mImages;
    private String mLegalText;
    private String mLongLegalText;
    private String mPayButtonText;
    private String mShortLegalText;
    private String mToBusiness;
    private Type mType;

    public String getAmount() {
        return mAmount;
    }

    public String getCancelButtonText() {
        return mCancelButtonText;
    }

    public String getCardNumber() {
        return mCardNumber;
    }

    public String getCardSchemeLogo() {
        return mCardSchemeLogo;
    }

    public Map<String, String> getCardSchemeLogos() {

        // Returns null when no images were set, when the key is absent, or when the key maps to
        // null.
        if (mImages != null && mImages.containsKey("card_scheme_logo")) {

            @SuppressWarnings("unchecked")
            Map<String,String> cardSchemeLogos = (Map<String,String>)mImages.get("card_scheme_logo");

            return cardSchemeLogos;
        }

        return null;

    }

    public String getCardholderName() {
        return mCardholderName;
    }

    /**
     * Attempts to return {@link #mLegalText} if not null, otherwise returns {@link #mLongLegalText}.
     */
    public String getLegalText() {
        // An empty legal text is not null, so it still wins over the long one.
        if (mLegalText != null) {
            return mLegalText;
        } else {
            return mLongLegalText;
        }
    }

    public String getPayButtonText() {
        return mPayButtonText;
    }

    public String getShortLegalText() {
        return mShortLegalText;
    }

    public String getSubstringOfCardNumber(int nrChars) {
        // Takes the last nrChars characters; for example, 1234567812345678 with nrChars 4 gives
        // substring(12, 16), which is 5678. A null card number throws NullPointerException, and an
        // nrChars above the length or below zero throws StringIndexOutOfBoundsException.
        return mCardNumber.substring(mCardNumber.length() - nrChars, mCardNumber.length());
    }

    public String getToBusiness() {
        return mToBusiness;
    }

    public Type getType() {
        return mType;
    }

    public void setAmount(String amount) {
        mAmount = amount;
    }

    public void setCancelButtonText(String cancelButtonText) {
        mCancelButtonText = cancelButtonText;
    }

    public void setCardNumber(String cardNumber) {
        mCardNumber = cardNumber;
    }

    public void setCardSchemeLogo(String cardSchemeLogo) {
        mCardSchemeLogo = cardSchemeLogo;
    }

    public void setCardholderName(String cardholderName) {
        mCardholderName = cardholderName;
    }

    public void setImages(Map<String,Object> images) {
        mImages = images;
    }

    public void setLegalText(String legalText) {
        mLegalText = legalText;
    }

    public void setLongLegalText(String longLegalText) {
        mLongLegalText = longLegalText;
    }

    public void setPayButtonText(String payButtonText) {
        mPayButtonText = payButtonText;
    }

    public void setShortLegalText(String shortLegalText) {
        mShortLegalText = shortLegalText;
    }

    public void setToBusiness(String toBusiness) {
        mToBusiness = toBusiness;
    }

    public void setType(Type type) {
        mType = type;
    }

    public void setType(String typeId) {
        // Upper-casing with Locale.US maps signature_elv to SIGNATURE_ELV whatever the default
        // locale is; a name that matches no constant throws IllegalArgumentException, and null
        // throws NullPointerException.
        mType = Type.valueOf(typeId.toUpperCase(Locale.US));
    }

    @Override
    public String toString() {
        return "SignatureData{" +
                "mType=" + mType +
                ", mToBusiness='" + mToBusiness + '\'' +
                ", mAmount='" + mAmount + '\'' +
                ", mCardholderName='" + mCardholderName + '\'' +
                ", mCardSchemeLogo='" + mCardSchemeLogo + '\'' +
                ", mCardNumber='" + mCardNumber + '\'' +
                ", mLegalText='" + mLegalText + '\'' +
                ", mShortLegalText='" + mShortLegalText + '\'' +
                ", mLongLegalText='" + mLongLegalText + '\'' +
                ", mPayButtonText='" + mPayButtonText + '\'' +
                ", mCancelButtonText='" + mCancelButtonText + '\'' +
                ", mImages=" + mImages +
                '}';
    }
}
