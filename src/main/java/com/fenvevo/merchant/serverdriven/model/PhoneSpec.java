/*
 * Holds per-country phone rules as a list of Country plus a designated local country.
 * getValidationRuleForCountry finds a country by code and memoises the result in mMap, which is
 * built on first use. The list starts empty, so lookups made before setCountries return null
 * instead of throwing.
 */
package com.fenvevo.merchant.serverdriven.model;

import android.text.TextUtils;

import com.fenvevo.android.logging.Log;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Model for the per-country phone number specs.
 */
public class PhoneSpec implements Serializable {

    private List<Country>           mCountries;
    private Country                 mLocalCountry;
    private Map<String, Country>    mMap;

    public PhoneSpec() {
        mCountries = Collections.emptyList();
    }

    private Country findRuleFor(String countryCode) {
        for (Country country : mCountries) {
            // Case-insensitive: "se" and "SE" find the same Country.
            if (country.getCountryCode().equalsIgnoreCase(countryCode)) {
                return country;
            }
        }
        return null;
    }

    public List<Country> getCountries() {
        return mCountries;
    }

    public Country getLocalCountry() {
        // Only logs; the possibly null or invalid country is still returned, so callers must check
        // it.
        if (mLocalCountry == null || TextUtils.isEmpty(mLocalCountry.getCountryCode())) {
            Log.e("Local country spec is null or otherwise invalid!");
        }
        return mLocalCountry;
    }

    public Country getValidationRuleForCountry(String countryCode) {
        if (mMap == null) {
            mMap = new HashMap<String, Country>();
        }

        // Testing containsKey rather than null caches misses too: asking for "XX" twice scans once
        // and returns null both times. Keys are case-sensitive, so "se" and "SE" get separate
        // entries that point at the same Country. The cache is never cleared when setCountries
        // replaces the list.
        if (!mMap.containsKey(countryCode)) {
            mMap.put(countryCode, findRuleFor(countryCode));
        }

        return mMap.get(countryCode);
    }

    protected void setCountries(List<Country> mCountries) {
        this.mCountries = mCountries;
    }

    protected void setLocalCountry(Country mLocalCountry) {
        this.mLocalCountry = mLocalCountry;
    }
}
