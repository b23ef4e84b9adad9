/*
 * Model of an image or pattern attached to a server-defined element: an image ref, inline image
 * data, a map of images for several resolutions and a regex. Equality and hashing use only the
 * image, image data and regex, and the regex is compiled to a Pattern on first request and then
 * reused.
 */
package com.fenvevo.merchant.serverdriven.model;

import java.io.Serializable;
import java.util.Map;
import java.util.regex.Pattern;

public class Accessory implements Serializable {

    private String mImage;
    private String mImageData;
    private Map<String, String> mImageMultiRes;
    private String mRegex;
    private Pattern mRegexPattern;

    /**
     * Compares the same three fields as hashCode, treating two nulls as equal; the
     * multi-resolution map and cached pattern are not compared.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || Accessory.class != o.getClass()) return false;

        final Accessory accessory = (Accessory) o;

        if (mImage != null ? !mImage.equals(accessory.mImage) : accessory.mImage != null) return false;
        if (mImageData != null ? !mImageData.equals(accessory.mImageData) : accessory.mImageData != null)
            return false;
        if (mRegex != null ? !mRegex.equals(accessory.mRegex) : accessory.mRegex != null) return false;

        return true;
    }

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

    /**
     * Compiles on first call and caches the result; returns null while no regex is set. An invalid
     * regex throws PatternSyntaxException here.
     */
    public Pattern getRegexPattern() {
        if (mRegex != null && mRegexPattern == null) {
            mRegexPattern = Pattern.compile(mRegex);
        }
        return mRegexPattern;
    }

    /**
     * Null fields add 0; each step multiplies the running value by 31 before adding the next
     * field's hash.
     */
    @Override
    public int hashCode() {
        int result = mImage != null ? mImage.hashCode() : 0;
        result = 31 * result + (mImageData != null ? mImageData.hashCode() : 0);
        result = 31 * result + (mRegex != null ? mRegex.hashCode() : 0);
        return result;
    }

    protected void setImage(final String image) {
        mImage = image;
    }

    protected void setImageMultiRes(final Map<String, String> imageMultiRes) {
        this.mImageMultiRes = imageMultiRes;
    }

    protected void setRegex(final String regex) {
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
