/*
 * Holds the app, id and public key returned for a checkout as plain strings, with a setter for
 * each and a readable string form.
 */
package com.fenvevo.merchant.Models;

public class CheckoutResponseData
{
    private String mApp;
    private String mId;
    private String mPublicKey;

    public String getApp() {
        return mApp;
    }

    public String getId() {
        return mId;
    }

    public String getPublicKey() {
        return mPublicKey;
    }

    public void setApp(String app) {
        this.mApp = app;
    }

    public void setId(String id) {
        this.mId = id;
    }

    public void setPublicKey(String mPublicKey) {
        this.mPublicKey = mPublicKey;
    }

    /**
     * Null fields print as the word null inside the quotes, for example mApp='null'.
     */
    @Override
    public String toString() {
        return "CheckoutResponseData{" +
                "mApp='" + mApp + '\'' +
                ", mId='" + mId + '\'' +
                ", mPublicKey='" + mPublicKey + '\'' +
                '}';
    }
}
