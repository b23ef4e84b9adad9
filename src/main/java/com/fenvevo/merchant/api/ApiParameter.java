package com.fenvevo.merchant.api;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Locale;

/**
 * A parameter of a payment request through the API, with the type its value is stored as. Its
 * canonical name is its name in lower case with dashes ("foreign-transaction-id"); a request may
 * spell it with dashes or underscores, in any case.
 */
public enum ApiParameter {
    AMOUNT(BigDecimal.class),
    CURRENCY(String.class),
    TITLE(String.class),
    TIP_AMOUNT(BigDecimal.class),
    SKIP_SUCCESS_SCREEN(Boolean.class),
    RECEIPT_EMAIL(String.class),
    RECEIPT_PHONE(String.class),
    ADDITIONAL_INFO(Serializable.class),
    FOREIGN_TRANSACTION_ID(String.class),
    AFFILIATE_KEY(String.class),
    APP_ID(String.class),
    CALLBACK_URI(String.class),
    CALLBACK_URI_SUCCESS(String.class),
    CALLBACK_URI_FAILURE(String.class),
    CALLBACK_ACTIVITY(String.class);

    private final Class<?> mType;

    ApiParameter(Class<?> type) {
        mType = type;
    }

    Class<?> getType() {
        return mType;
    }

    public String canonicalName() {
        return name().toLowerCase(Locale.US).replace('_', '-');
    }

    boolean nameMatches(String rawKey) {
        return rawKey != null && canonicalName().equals(rawKey.toLowerCase(Locale.US).replace('_', '-'));
    }
}
