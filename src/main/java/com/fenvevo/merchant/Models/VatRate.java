package com.fenvevo.merchant.Models;

import android.os.Build;
import android.support.annotation.NonNull;

import com.fenvevo.merchant.helpers.VatRateHelper;
import com.fenvevo.merchant.util.BackendMoneyFormatUtils;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class VatRate implements Comparable<VatRate> {
    private Integer mId;

    private String mRate;

    /**
     * Localized name.
     */
    private String mDescription;

    /**
     * Can be used to save the state of this entity before it is changed in the UI.
     */
    private final Map<String, Object> mSavedState = new HashMap<>();

    public String getAsDisplayString() {
        return getRate(2) + "%";
    }

    public String getDescription() {
        return mDescription;
    }

    public Integer getId() {
        return mId;
    }

    public String getRate() {
        return mRate;
    }

    public BigDecimal getRateValue() {
        return BackendMoneyFormatUtils.asBigDecimal(getRate(1));
    }

    /**
     * Restores the previously saved state.
     */
    public void restoreState() {
        mId = (Integer) mSavedState.get("id");
        mRate = (String) mSavedState.get("rate");
        mDescription = (String) mSavedState.get("description");

        mSavedState.clear();
    }

    /**
     * Saves the current state e.g. in case we want to cancel changes.
     */
    public void saveState() {
        mSavedState.put("id", mId);
        mSavedState.put("rate", mRate);
        mSavedState.put("description", mDescription);
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public void setId(Integer id) {
        this.mId = id;
    }

    public void setRate(String rate) {
        this.mRate = rate;
    }

    @Override
    public String toString() {
        return "VatRate{" + "id=" + mId + ", rate='" + mRate + '\'' + ", description='" + mDescription + '\''
               + '}';
    }

    @Override
    public int compareTo(@NonNull VatRate another) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return Integer.compare(getId(), another.getId());
        } else {
            if (getId() < another.getId()) return -1;
            if (getId().intValue() == another.getId().intValue()) return 0;
            return 1;
        }
    }

    /**
     * Returns the rate formatted for the given display type.
     * @param displayType - integer representing the number format
     * @return the formatted rate
     */
    public String getRate(int displayType) {
        double rateAsDouble = BackendMoneyFormatUtils.asDouble(mRate);

        switch (displayType) {
            case 3:
               return VatRateHelper.sNFVatFormatEditorDisplay.format(rateAsDouble * 100.0);
            case 2:
                return VatRateHelper.sNFVatFormatDisplay.format(rateAsDouble * 100.0);
            case 1:
            default:
                return VatRateHelper.sNFVatFormatBackend.format(rateAsDouble);
        }
    }
}
