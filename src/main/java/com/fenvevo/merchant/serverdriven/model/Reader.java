/*
 * Describes a card reader: the Directive.Api it uses, its button text and description, the Android
 * versions it supports, the card schemes it accepts and a Notification for cards it does not
 * match. getCardScheme picks the scheme for a card number by trying each scheme's regex in list
 * order. getGarneTecReader builds a fixed reader that ignores card schemes and has none set.
 */
package com.fenvevo.merchant.serverdriven.model;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Reader implements Serializable {
    /**
     * Built once when the class loads; getGarneTecReader still returns a new instance on every
     * call.
     */
    public static final Reader PIN_PLUS_READER = getGarneTecReader();

    public static Reader getGarneTecReader() {
        Reader reader = new Reader();
        reader.mVersionAndroid = Collections.singletonList("1.0");
        reader.mApi = Directive.Api.TXGW_GARNETEC_READER;
        reader.mIgnoreCardSchemes = true;
        reader.mDescription = "PIN+";
        return reader;
    }

    private Directive.Api   mApi;
    private String          mButtonText;
    private List<CardScheme> mCardSchemes;
    private String          mDescription;
    private boolean         mIgnoreCardSchemes;
    private Notification    mNotificationUnmatchedCard;
    private List<String>    mVersionAndroid;

    public Directive.Api getApi() {
        return mApi;
    }

    public String getButtonText() {
        return mButtonText;
    }

    /**
     * Returns null for a null or empty number, or when no schemes are set, as is the case for the
     * PIN+ reader.
     */
    public CardScheme getCardScheme(final String cardNumber) {
        if (TextUtils.isEmpty(cardNumber)) {
            return null;
        }

        List<CardScheme> schemes = getCardSchemes();
        if (schemes == null) {
            return null;
        }

        for (CardScheme cardScheme : schemes) {
            // A scheme without a regex is skipped, not treated as matching every number.
            if (cardScheme.getRegex() != null) {
                final Pattern pattern = Pattern.compile(cardScheme.getRegex());
                final Matcher matcher = pattern.matcher(cardNumber);
                // find() accepts a match anywhere in the number, so an unanchored pattern "4"
                // matches "5400..."; the first matching scheme in list order wins.
                if (matcher.find()) {
                    return cardScheme;
                }
            }
        }

        return null;
    }

    public List<CardScheme> getCardSchemes() {
        return mCardSchemes;
    }

    public String getDescription() {
        return mDescription;
    }

    public Notification getNotificationUnmatchedCard() {
        return mNotificationUnmatchedCard;
    }

    public List<String> getVersionAndroid() {
        return mVersionAndroid;
    }

    public boolean isIgnoreCardSchemes() {
        return mIgnoreCardSchemes;
    }

    /**
     * Sets the card schemes of this reader.
     */
    void setCardSchemes(final CardScheme... cardSchemes) {
        // Arrays.asList returns a fixed-size list backed by the varargs array; calling with no
        // arguments gives an empty list, not null.
        mCardSchemes = Arrays.asList(cardSchemes);
    }

    @Override
    public String toString() {
        return "Reader{" +
                "description=" + mDescription +
                "', notification=" + mNotificationUnmatchedCard +
                ", version=" + mVersionAndroid +
                ", ignore card schemes=" + mIgnoreCardSchemes +
                ", api=" + mApi +
                "}";
    }
}
