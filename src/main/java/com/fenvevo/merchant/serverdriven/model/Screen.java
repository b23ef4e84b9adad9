/*
 * Describes one server-defined screen: its Type, texts, image map, progress, sections, buttons,
 * optional switch control, animation and a free-form supplementary info map. Buttons and sections
 * are found by ref through RefEntity.getEntity. Their getters replace a null list with an empty
 * one, so those lookups and loops never see null. The typed getSuppInfo reads a value from the
 * supplementary map and returns null when the value is absent or of another type. IMAGES and
 * RECEIPT_URLS are key names exposed for callers.
 */
package com.fenvevo.merchant.serverdriven.model;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class Screen extends RefEntity implements Serializable {

    public static final String IMAGES = "images";
    public static final String RECEIPT_URLS = "receipt_urls";

    private Animation               mAnimation;
    private List<ButtonData>        mButtons;
    private Map<String, String>     mImage;
    private String                  mMessage;
    private Integer                 mProgress;
    private List<Section>           mSections;
    private boolean                 mSkippable;
    private String                  mSubtitle;
    private Map<String, Object>      mSuppInfo;
    private SwitchControl           mSwitchControl;
    private String                  mText;
    private String                  mTitle;
    private Type                    mType;
    private String                  mUrl;

    public Animation getAnimation() {
        return mAnimation;
    }

    public ButtonData getButton(String ref) {
        return getEntity(getButtons(), ref);
    }

    public List<ButtonData> getButtons() {
        // The substitute is immutable Collections.emptyList(), so a screen without buttons returns
        // a list that cannot be added to.
        if (mButtons == null) {
            mButtons = Collections.emptyList();
        }
        return mButtons;
    }

    public Map<String, String> getImage() {
        return mImage;
    }

    public String getMessage() {
        return mMessage;
    }

    public Integer getProgress() {
        return mProgress;
    }

    public Section getSection(String ref) {
        return getEntity(getSections(), ref);
    }

    public List<Section> getSections() {
        if (mSections == null) {
            mSections = Collections.emptyList();
        }
        return mSections;
    }

    public String getSubtitle() {
        return mSubtitle;
    }

    public Map<String, Object> getSuppInfo() {
        return mSuppInfo;
    }

    public SwitchControl getSwitchControl() {
        return mSwitchControl;
    }

    public String getText() {
        return mText;
    }

    public String getTitle() {
        return mTitle;
    }

    public Type getType() {
        return mType;
    }

    public String getUrl() {
        return mUrl;
    }

    public boolean hasSwitchControl() {
        return mSwitchControl != null;
    }

    public boolean isSkippable() {
        return mSkippable;
    }

    protected void setType(Type mType) {
        this.mType = mType;
    }

    @Override
    public String toString() {
        return "Screen{" + "ref='" + mRef + '\'' + ", type='" + mType + '\'' + ", title='" + mTitle + '\''
                + ", subtitle='" + mSubtitle + '\'' + ", sections=" + mSections + ", buttons=" + mButtons + '}';
    }

    public <T> T getSuppInfo(final String key, final Class<T> clazz) {
        // isInstance is false for null, so a key present but mapped to null also gives null.
        // Example: a stored Double 2.0 asked for as Integer.class returns null rather than being
        // converted.
        if (mSuppInfo == null || !mSuppInfo.containsKey(key) || !clazz.isInstance(getSuppInfo().get(key))) {
            return null;
        }
        return clazz.cast(getSuppInfo().get(key));
    }

    public enum Type {
        GENERIC_TABLE,
        PAYMENT_OPTIONS,
        INFORMATION,
        READ_CARD,
        SMS_ENTRY,
        MANUAL_PAYMENT,
        RECEIPT,
        APP_SELECT,
        TX_FAILED,
        SIGNATURE,
        INSTALLMENTS,
        TRANSACTION_PROGRESS,
        ADYEN_PAYMENT,
        TIPPING,
        STONE_PAYMENT;
    }
}
