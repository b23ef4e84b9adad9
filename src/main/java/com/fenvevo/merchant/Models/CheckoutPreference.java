/*
 * Describes a checkout option by id, title, keyword list and image map, and maps its keywords to
 * the card reader type it uses. getReaderType tests the keyword checks in a fixed order, so the
 * first match wins when several keywords are present.
 */
package com.fenvevo.merchant.Models;

import com.fenvevo.readerlib.model.ReaderType;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class CheckoutPreference {

    public static final String KEYWORD_PIN_PLUS = "pin+";
    private static final String KEYWORD_MIURA_ADYEN = "miura-adyen";
    private static final String KEYWORD_PAX_STONE = "pax-stone";
    private static final String KEYWORD_AIR = "air";

    private int mId;
    private String mTitle;
    private List<String> mKeywords;
    private Map<String, String> mImages;

    private CheckoutPreference() {
    }

    public CheckoutPreference(final int id, final String title, final String... keywords) {
        mId = id;
        mTitle = title;

        // Arrays.asList gives a fixed-size list backed by the varargs array, so add or remove on
        // it throws; passing no keywords gives an empty list, not null.
        mKeywords = Arrays.asList(keywords);
    }

    public int getId() {
        return mId;
    }

    public Map<String, String> getImages() {
        return mImages;
    }

    public List<String> getKeywords() {
        return mKeywords;
    }

    /**
     * The order settles overlaps: keywords "pin+" and "air" together give GARNETEC_GMX, and with
     * none of the four keywords, or a null list, the result is CHIPSIG.
     */
    public ReaderType getReaderType() {
        if (includesGarneTecGmx()) {
            return ReaderType.GARNETEC_GMX;
        }
        else if (includesGarneTecAir()) {
            return ReaderType.GARNETEC_AIR;
        }
        else if (includesMiuraAdyenReader()) {
            return ReaderType.MIURA_ADYEN_READER;
        }
        else if (includesPaxStoneReader()) {
            return ReaderType.PAX_STONE_READER;
        }
        else {
            return ReaderType.CHIPSIG;
        }
    }

    public String getTitle() {
        return mTitle;
    }

    public boolean includesMiuraAdyenReader() {
        return mKeywords != null && mKeywords.contains(KEYWORD_MIURA_ADYEN);
    }

    public boolean includesPaxStoneReader() {
        return mKeywords != null && mKeywords.contains(KEYWORD_PAX_STONE);
    }

    public boolean includesGarneTecAir() {
        return mKeywords != null && mKeywords.contains(KEYWORD_AIR);
    }

    public boolean includesGarneTecGmx() {
        return mKeywords != null && mKeywords.contains(KEYWORD_PIN_PLUS);
    }
}
