package com.fenvevo.merchant.serverdriven.model;

import com.fenvevo.android.logging.Log;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class Params implements Serializable{
    private Map<String, Object> mParams;

    public enum Key {
        SWITCH_REF,
        SWITCH_VALUE,
        CUSTOMER_MOBILE_PHONE,
        CUSTOMER_EMAIL_ADDRESS,
        PAYMENT_TYPE,
        SIGNATURE,
        TRANSACTION_CODE;
    }

    public enum PassThroughKey {
        INSTALLMENTS
    }

    /**
     * Helper function for checking whether a field ref. string from fields is included as a {@link Params.Key} value.
     */
    private Key findMatchingKeyValue(final String fieldRef) {
        Key key = null;
        try {
            key = Params.Key.valueOf(fieldRef);
        } catch (final IllegalArgumentException e) {
            Log.e("Unknown key from field mapping: " + fieldRef);
        }

        return key;
    }

    public Params() {
        mParams = new HashMap<String, Object>();
    }

    public Params(final Key key, final Object value) {
        this();
        put(key, value);
    }

    public Object get(final Key key) {
        return mParams.get(key.name().toLowerCase(Locale.ROOT));
    }

    /**
     * Returns the value for a non-{@link Key} string key, i.e. has no specific meaning in the library.
     */
    public Object get(final String key) {
        return mParams.get(key);
    }

    /**
     * Returns the value stored under a pass-through key.
     */
    public Object get(final PassThroughKey key) {
        return mParams.get(key.name().toLowerCase(Locale.ROOT));
    }

    public Collection<String> getKeys() {
        return mParams.keySet();
    }

    public boolean hasKey(final Key key) {
        return mParams.containsKey(key.name().toLowerCase(Locale.ROOT));
    }

    public boolean isEmpty() {
        return mParams.isEmpty();
    }

    /**
     * Check whether the given field ref. string is a known {@link Key}.
     */
    public boolean isKnownKeyParam(final String fieldMappingValue) {
        return findMatchingKeyValue(fieldMappingValue) != null;
    }

    /**
     * Put method to use with {@link Key}s.
     */
    public void put(final Key key, final Object value) {
        mParams.put(key.name().toLowerCase(Locale.ROOT), value);
    }

    /**
     * Puts a parameter coming from a field, where the string part comes from the field_mapping, and is basically
     * like the key parameter.
     */
    public void putPropertyByFieldRef(final String fieldRef, final Object value) {
        final Key key = findMatchingKeyValue(fieldRef.toUpperCase(Locale.ROOT));
        if (key != null) {
            put(key, value);
        } else {
            mParams.put(fieldRef.toLowerCase(Locale.ROOT), value);
        }
    }

    @Override
    public String toString() {
        StringBuilder strB = new StringBuilder();
        for (Map.Entry<String, Object> entry : mParams.entrySet()) {
            strB.append("{");
            strB.append(entry.getKey());
            strB.append(":");
            strB.append(entry.getValue());
            strB.append("},");
        }
        return strB.toString();
    }

    /**
     * Copies all values from the specified map into this param's internal map, overwriting values in common.
     */
    public void put(final Map<String, Object> map) {
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            putPropertyByFieldRef(entry.getKey(), entry.getValue());
        }
    }
}
