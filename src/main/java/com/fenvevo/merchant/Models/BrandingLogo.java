/*
 * Describes a logo by usage, type, maximum size and a list of image variants, and picks the URL of
 * the variant that matches a requested usage and resolution.
 */
package com.fenvevo.merchant.Models;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class BrandingLogo {
    List<BrandingImage> mImages = null;
    String mType, mUsage;

    @SerializedName("maxwidth")
    int mMaxWidth = 0;
    @SerializedName("maxheight")
    int mMaxHeight = 0;

    public String getImageUrlForUsageAndResolution(String usage, String resolution)
    {
        // Both comparisons ignore case, so "Receipt" matches "receipt"; usage must not be null
        // because its equalsIgnoreCase is called.
        if (usage.equalsIgnoreCase(getUsage()) && getImages() != null && !getImages().isEmpty())
        {
            for (BrandingImage img : getImages())
            {
                // The first qualifying variant in list order wins; variants with an empty URL or
                // one not starting with "http" are skipped, and null comes back when none
                // qualifies.
                if (img.getResolution().equalsIgnoreCase(resolution) && !TextUtils.isEmpty(img.getUrl()) && img.getUrl().startsWith("http"))
                    return img.getUrl();
            }
        }
        
        return null;
    }

    public List<BrandingImage> getImages() {
        return mImages;
    }

    public int getMaxHeight() {
        return mMaxHeight;
    }

    public int getMaxWidth() {
        return mMaxWidth;
    }

    public String getType() {
        return mType;
    }

    public String getUsage() {
        return mUsage;
    }
}
