/*
 * Describes one input field: title, type, default and placeholder text, allowed values,
 * validation, accessories, flags for disabled, hashed and masked input, and a KeyboardType. The
 * setters are protected, so code outside the package and outside subclasses can only read a Field.
 * The getters return stored values as they are, except getAccessories, which swaps a null list for
 * an empty one so hasAccessories and loops never see null. KeyboardType bundles an integer code
 * with a raw-input flag, read through getType and isRawInput. The ref that identifies the field
 * comes from RefEntity.
 */
package com.fenvevo.merchant.serverdriven.model;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

public class Field extends RefEntity implements Serializable {
    private List<Accessory>     mAccessories;
    private String              mDefaultValue;
    private boolean             mDisabled;
    private boolean             mHashed;
    private String              mInfoUrl;
    /**
     * Initialised to DEFAULT, and this class has no setter for it, so getKeyboardType returns
     * DEFAULT unless the field is assigned some other way.
     */
    private KeyboardType        mKeyboardType = KeyboardType.DEFAULT;
    private boolean             mMasked;
    private String              mPlaceholderText;
    private List<String>        mPossibleValues;
    private String              mTitle;
    private Type                mType;
    private Validation          mValidation;

    public List<Accessory> getAccessories() {
        // The substitute is Collections.emptyList(), which is immutable, so callers must not add
        // to the returned list when none was set.
        if (mAccessories == null) {
            mAccessories = Collections.emptyList();
        }
        return mAccessories;
    }

    public String getDefaultValue() {
        return mDefaultValue;
    }

    public String getInfoUrl() {
        return mInfoUrl;
    }

    public KeyboardType getKeyboardType() {
        return mKeyboardType;
    }

    public String getPlaceholderText() {
        return mPlaceholderText;
    }

    public List<String> getPossibleValues() {
        return mPossibleValues;
    }

    public String getTitle() {
        return mTitle;
    }

    public Type getType() {
        return mType;
    }

    public Validation getValidation() {
        return mValidation;
    }

    /**
     * Goes through getAccessories rather than the field, so a null list counts as no accessories
     * instead of throwing.
     */
    public boolean hasAccessories() {
        return !getAccessories().isEmpty();
    }

    public boolean hasValidation() {
        // Only checks for presence; the Validation object's own contents are not inspected here.
        return mValidation != null;
    }

    public boolean isDisabled() {
        return mDisabled;
    }

    public boolean isHashed() {
        return mHashed;
    }

    public boolean isMasked() {
        return mMasked;
    }

    protected void setAccessories(List<Accessory> accessories) {
        mAccessories = accessories;
    }

    protected void setDefaultValue(String mDefaultValue) {
        this.mDefaultValue = mDefaultValue;
    }

    protected void setDisabled(boolean mDisabled) {
        this.mDisabled = mDisabled;
    }

    protected void setHashed(boolean mHashed) {
        this.mHashed = mHashed;
    }

    protected void setInfoUrl(String mInfoUrl) {
        this.mInfoUrl = mInfoUrl;
    }

    protected void setMasked(boolean mMasked) {
        this.mMasked = mMasked;
    }

    protected void setPlaceholderText(String mPlaceholderText) {
        this.mPlaceholderText = mPlaceholderText;
    }

    protected void setPossibleValues(List<String> mPossibleValues) {
        this.mPossibleValues = mPossibleValues;
    }

    protected void setTitle(String mTitle) {
        this.mTitle = mTitle;
    }

    protected void setType(Type mType) {
        this.mType = mType;
    }

    protected void setValidation(Validation validation) {
        mValidation = validation;
    }

    @Override
    public String toString() {
        return new StringBuffer("Field{").append("title='").append(mTitle).append('\'').append(", type='")
                .append(mType).append('\'').append(", keyboardType='").append(mKeyboardType).append('\'')
                .append(", disabled=").append(mDisabled).append(", defaultValue='").append(mDefaultValue).append('\'')
                .append(", possibleValues=").append(mPossibleValues).append(", placeholderText='")
                .append(mPlaceholderText).append('\'').append(", validation=").append(mValidation)
                .append(", accessories=").append(mAccessories).append(", hashed=").append(mHashed)
                .append(", masked=").append(mMasked).append(", infoUrl='").append(mInfoUrl).append('\'').append('}')
                .toString();
    }

    /**
     * TEXT and DEFAULT carry the same code and flag, and NUMPAD is the only constant marked as raw
     * input.
     */
    public enum KeyboardType {
        PHONE(3, false),
        TEXT(1, false),
        NUMPAD(2, true),
        DEFAULT(1, false),
        EMAIL(32, false);

        private int     mKeyboardType;
        private boolean mRawInput;

        KeyboardType(int type, boolean isRaw) {
            mKeyboardType = type;
            mRawInput = isRaw;
        }

        public final int getType() {
            return mKeyboardType;
        }

        public final boolean isRawInput() {
            return mRawInput;
        }
    }

    /**
     * TEXT is the only constant.
     */
    public enum Type {
        TEXT
    }
}
