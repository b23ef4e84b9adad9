/*
 * Holds one accessory description: an image reference, inline image data, a map of image URLs by
 * screen resolution and an optional regex. The regex is compiled lazily into a cached Pattern the
 * first time it is requested. Equality and hashing use only the image, the image data and the
 * regex, so the resolution map plays no part when instances are used as map keys.
 */
package com.fenvevo.merchant.reader.serverdriven.model;

import java.io.Serializable;
import java.util.Map;
import java.util.regex.Pattern;

public class Accessory implements Serializable {

    private String mImage;
    private String mImageData;
    private Map<String, String> mImageMultiRes;
    private String mRegex;
    /**
     * Cache for getRegexPattern; it stays null until the first call made while a regex is set.
     */
    private Pattern mRegexPattern;

    public String getImage() {
        return mImage;
    }

    public String getImageData() {
        return mImageData;
    }

    public Map<String, String> getImageMultiRes() {
        return mImageMultiRes;
    }

    public String getRegex() {
        return mRegex;
    }

    public Pattern getRegexPattern() {
        // Compiles at most once per instance; with a null regex it returns null on every call, and
        // callers must check for that.
        if (mRegex != null && mRegexPattern == null) {
            mRegexPattern = Pattern.compile(mRegex);
        }
        return mRegexPattern;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        Accessory that = (Accessory) o;

        if (mImage != null ? !mImage.equals(that.mImage) : that.mImage != null) {
            return false;
        }
        if (mImageData != null ? !mImageData.equals(that.mImageData) : that.mImageData != null) {
            return false;
        }
        return mRegex != null ? mRegex.equals(that.mRegex) : that.mRegex == null;

    }

    @Override
    public int hashCode() {
        // The usual 31-multiplier combination over the same three fields that equals compares,
        // with null counting as 0, so equal objects always hash alike.
        int result = mImage != null ? mImage.hashCode() : 0;
        result = 31 * result + (mImageData != null ? mImageData.hashCode() : 0);
        result = 31 * result + (mRegex != null ? mRegex.hashCode() : 0);
        return result;
    }

    protected void setImage(String image) {
        mImage = image;
    }

    protected void setImageMultiRes(Map<String, String> imageMultiRes) {
        mImageMultiRes = imageMultiRes;
    }

    protected void setRegex(String regex) {
        mRegex = regex;
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("Accessory{");
        sb.append("image='").append(mImage).append('\'');
        sb.append(", imageData='").append(mImageData).append('\'');
        sb.append(", regex='").append(mRegex).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
