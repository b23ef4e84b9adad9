package com.fenvevo.merchant.api;

import android.support.annotation.NonNull;

/**
 * Holds information for login with SumUp Mobile Terminal.
 */
public final class SumUpLogin {

    private String mAffiliateKey;
    private String mAccessToken;

    /**
     * Initialises {@link Builder} object with the mandatory affiliate key.
     * <p/>
     * Usage:
     * <pre>{@code
     * SumUpLogin login = SumUpLogin.builder("affiliate-key").accessToken("token").build();
     * }</pre>
     *
     * @param affiliateKey The affiliate key.
     * @return A new {@link Builder} object.
     */
    public static Builder builder(@NonNull String affiliateKey) {
        return new Builder(affiliateKey);
    }

    /**
     * Returns the temporary access token.
     *
     * @return the access token.
     */
    public final String getAccessToken() {
        return  mAccessToken;
    }

    /**
     * Returns the affiliate key used for identification.
     *
     * @return the affiliate key.
     */
    public final String getAffiliateKey() {
        return  mAffiliateKey;
    }

    private SumUpLogin(Builder builder) {
        mAffiliateKey = builder.mAffiliateKey;
        mAccessToken = builder.mAccessToken;
    }

    /**
     * A builder class used for building {@link SumUpLogin} instances
     */
    public static final class Builder{
        private String mAffiliateKey;
        private String mAccessToken;

        /**
         * Sets a temporary access token.
         */
        public final Builder accessToken(String accessToken) {
            this.mAccessToken = accessToken;
            return this;
        }

        /**
         * Creates and returns a new {@link SumUpLogin} instance.
         *
         * @return {@link SumUpLogin} object
         */
        public final SumUpLogin build(){
            return new SumUpLogin(this);
        }

        private Builder(String affiliateKey){
            this.mAffiliateKey = affiliateKey;
        }
    }
}
