/*
 * Groups the fields of one set under string keys, with mDisplay listing which display types to
 * show; getField maps a DisplayType to its key through the enum's lower-case toString.
 */
package com.fenvevo.merchant.serverdriven.model;

import java.io.Serializable;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Model for a field set, containing the actual fields to inflate.
 */
public class FieldSet extends RefEntity implements Serializable {

    private List<DisplayType>   mDisplay;
    private Map<String, Field>  mFields;
    private String              mType;

    public List<DisplayType> getDisplay() {
        return mDisplay;
    }

    /**
     * Example: EXPIRATION_MONTH looks up "expiration_month". Returns null for a missing key and
     * throws NullPointerException if mFields was never set or displayType is null.
     */
    public Field getField(DisplayType displayType) {
        return mFields.get(displayType.toString());
    }

    public Map<String, Field> getFields() {
        return mFields;
    }

    public String getType() {
        return mType;
    }

    @Override
    public String toString() {
        return new StringBuffer("FieldSet{").append("fields=").append(mFields).append(", type='").append(mType)
                .append('\'').append(", display=").append(mDisplay).append('}').toString();
    }

    public enum DisplayType {
        NAME,
        NUMBER,
        EXPIRATION_MONTH,
        EXPIRATION_YEAR,
        CVV;

        @Override
        public final String toString() {
            // Locale.ROOT keeps the lower-casing the same under every device locale, so keys such
            // as "cvv" match whatever the language setting.
            return name().toLowerCase(Locale.ROOT);
        }
    };
}
