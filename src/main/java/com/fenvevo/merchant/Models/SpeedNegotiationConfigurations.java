/*
 * Holds two maps, both keyed by string. One holds named configurations, each with an optional
 * description, receive and transmit start and target values, and a voice recognition flag. The
 * other holds lists of Filter entries, each with a config string and optional lower and upper API
 * level bounds. Every field is boxed or a reference, so any value can be null when it was never
 * set. Nothing in this class links a Filter's config string to an entry of the configurations map;
 * any lookup between the two is left to callers.
 */
package com.fenvevo.merchant.Models;

import android.support.annotation.Nullable;

import java.util.List;
import java.util.Map;

public class SpeedNegotiationConfigurations {
    public Map<String, Configuration> getConfigurations() {
        return mConfigurations;
    }

    public Map<String, List<Filter>> getDevices() {
        return mDevices;
    }

    public void setConfigurations(Map<String, Configuration> configurations) {
        mConfigurations = configurations;
    }

    public void setDevices(Map<String, List<Filter>> devices) {
        mDevices = devices;
    }

    @Override
    public String toString() {
        return "SpeedNegotiationConfigurations{" +
                "devices=" + mDevices +
                ", configurations=" + mConfigurations +
                '}';
    }

    /**
     * Per-key filter lists; the getter returns this same map, so changes made through it change
     * this object.
     */
    Map<String, List<Filter>> mDevices;
    Map<String, Configuration> mConfigurations;

    /**
     * Bundles the values of one named configuration. Each getter may return null, so callers that
     * unbox these values must check for null first.
     */
    public static class Configuration {
        public String getDescription() {
            return mDescription;
        }

        public Integer getRxStart() {
            return mRxStart;
        }

        public Integer getRxTarget() {
            return mRxTarget;
        }

        public Integer getTxStart() {
            return mTxStart;
        }

        public Integer getTxTarget() {
            return mTxTarget;
        }

        public Boolean getUseVoiceRec() {
            return mUseVoiceRec;
        }

        public void setDescription(String description) {
            mDescription = description;
        }

        public void setRxStart(Integer rxStart) {
            mRxStart = rxStart;
        }

        public void setRxTarget(Integer rxTarget) {
            mRxTarget = rxTarget;
        }

        public void setTxStart(Integer txStart) {
            mTxStart = txStart;
        }

        public void setTxTarget(Integer txTarget) {
            mTxTarget = txTarget;
        }

        public void setUseVoiceRec(Boolean useVoiceRec) {
            mUseVoiceRec = useVoiceRec;
        }

        String mDescription;
        Integer mRxStart;
        Integer mTxStart;
        Integer mRxTarget;
        Integer mTxTarget;

        @Override
        public String toString() {
            return "Configuration{" +
                    "description='" + mDescription + '\'' +
                    ", rxStart=" + mRxStart +
                    ", txStart=" + mTxStart +
                    ", rxTarget=" + mRxTarget +
                    ", txTarget=" + mTxTarget +
                    ", useVoiceRec=" + mUseVoiceRec +
                    '}';
        }

        Boolean mUseVoiceRec;
    }

    /**
     * Pairs a config string with an optional API level range. Both bounds are inclusive, and a
     * missing bound matches every level. To test the full range, a caller must check both
     * matchesGe and matchesLe.
     */
    public static class Filter {
        public Integer getApiLevelGe() {
            return mApiLevelGe;
        }

        public Integer getApiLevelLe() {
            return mApiLevelLe;
        }

        public String getConfig() {
            return mConfig;
        }

        public boolean matchesGe(@Nullable int apiLevel) {
            // With no lower bound, every level matches. With a bound of 21, level 21 matches and
            // level 19 does not.
            if (mApiLevelGe == null) {
                return true;
            }
            return apiLevel >= mApiLevelGe ? true : false;
        }

        public boolean matchesLe(@Nullable int apiLevel) {
            // With no upper bound, every level matches. With a bound of 28, level 28 matches and
            // level 29 does not.
            if (mApiLevelLe == null) {
                return true;
            }
            return  apiLevel <= mApiLevelLe ? true : false;
        }

        public void setApiLevelGe(Integer apiLevelGe) {
            mApiLevelGe = apiLevelGe;
        }

        public void setApiLevelLe(Integer apiLevelLe) {
            mApiLevelLe = apiLevelLe;
        }

        public void setConfig(String config) {
            mConfig = config;
        }

        @Override
        public String toString() {
            return "Filter{" +
                    "config='" + mConfig + '\'' +
                    ", apiLevelLe=" + mApiLevelLe +
                    ", apiLevelGe=" + mApiLevelGe +
                    '}';
        }

        String mConfig;

        Integer mApiLevelLe;
        Integer mApiLevelGe;
    }
}
