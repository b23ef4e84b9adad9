package com.fenvevo.merchant.Models;

import com.google.gson.annotations.SerializedName;

/** The state of one of the merchant's features, as the backend gives it. */
public enum FeatureSetting {
    @SerializedName("on")
    ON,
    @SerializedName("off")
    OFF,
    @SerializedName("unavailable")
    UNAVAILABLE;

    public boolean isEnabled() {
        return this == ON;
    }

    /** The merchant may switch the feature on or off. */
    public boolean isChangeAllowed() {
        return this != UNAVAILABLE;
    }
}
