/*
 * Describes one card scheme: a regex, the API to use, a disclaimer icon map, the type of signature
 * screen, a notification and a blocked flag. getIconUrl lets BitmapUtils choose a URL from the
 * icon map for the current screen configuration of the given Context.
 */
package com.fenvevo.merchant.serverdriven.model;

import android.content.Context;

import com.fenvevo.merchant.util.BitmapUtils;

import java.io.Serializable;
import java.util.Map;

public class CardScheme implements Serializable {

    private String mRegex;
    private Directive.Api mApi;
    private Map<String, String> mDisclaimerIcon;
    private SignatureData.Type mSignatureScreenType;
    private Notification mNotification;
    private boolean mBlocked;

    public Directive.Api getApi() {
        return mApi;
    }

    public Map<String, String> getDisclaimerIcon() {
        return mDisclaimerIcon;
    }

    /**
     * Delegates the choice of entry from mDisclaimerIcon to BitmapUtils, using the passed Context.
     */
    public String getIconUrl(final Context context) {
        return BitmapUtils.getImageUrlForScreenConfiguration(context, mDisclaimerIcon);
    }

    public Notification getNotification() {
        return mNotification;
    }

    public String getRegex() {
        return mRegex;
    }

    public SignatureData.Type getSignatureScreenType() {
        return mSignatureScreenType;
    }

    public boolean isBlocked() {
        return mBlocked;
    }

    /**
     * Package-private, the only setter shown, so only code in this package can change the regex.
     */
    void setRegex(final String regex) {
        mRegex = regex;
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("CardScheme{");
        sb.append("regex=").append(mRegex).append('\'');
        sb.append(", api=").append(mApi).append('\'');
        sb.append(", disclaimerIcon=").append(mDisclaimerIcon);
        sb.append(", signatureScreenType=").append(mSignatureScreenType);
        sb.append(", notification=").append(mNotification);
        sb.append(", blocked=").append(mBlocked);
        sb.append('}');
        return sb.toString();
    }
}
