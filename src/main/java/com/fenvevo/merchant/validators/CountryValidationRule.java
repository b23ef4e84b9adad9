package com.fenvevo.merchant.validators;

/** How phone numbers of a country are written, for checking a customer's mobile number. */
public interface CountryValidationRule {

    String getCountryPrefix();

    String getInternationalPrefix();

    String getMobilePrefixRegex();

    String getNationalTrunk();

    int getSubscriberNumberLengthMax();

    int getSubscriberNumberLengthMin();

    boolean isEmpty();
}
