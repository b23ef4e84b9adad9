/*
 * Holds one branding image as a resolution label and a URL, both starting as empty strings rather
 * than null until a setter replaces them.
 */
package com.fenvevo.merchant.Models;

public class BrandingImage {
    private String mResolution = "";
    private String mUrl       = "";

    public String getResolution() {
        return mResolution;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setResolution(String resolution) {
        mResolution = resolution;
    }

    public void setUrl(String url) {
        mUrl = url;
    }
}
