/*
 * Carries one RPC response: screens, readers, payment types, EMV error texts, the last
 * transaction, a total and the ref of the screen to show. Screens arrive as a list. getScreen and
 * getScreenMap build a ref-keyed map from that list on their first call and reuse it afterwards.
 */
package com.fenvevo.merchant.serverdriven.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Model for an rpc result.
 */
public class RpcResult {
    private Map<String, String>     mEmvErrors;
    private LastTransaction         mLastTransaction;
    private Notification            mNotificationUnmatchedReader;
    private Map<String, Integer>    mPaymentTypes;
    private List<Reader>            mReaders;
    private String                  mShowScreen;
    private Map<String, Screen>     mScreenMap;
    private List<Screen>            mScreens;
    private Integer                 mTotal;

    /**
     * Creates the map even when mScreens is null, leaving it empty, so later lookups return null
     * without rebuilding. When two screens share a ref, the later one in the list wins.
     */
    private void initScreenMap() {
        mScreenMap = new HashMap<String, Screen>();
        if (mScreens == null) {
            return;
        }
        for (Screen screen : mScreens) {
            mScreenMap.put(screen.getRef(), screen);
        }
    }

    public Map<String, String> getEmvErrors() {
        return mEmvErrors;
    }

    public LastTransaction getLastTransaction() {
        return mLastTransaction;
    }

    public Notification getNotificationUnmatchedReader() {
        return mNotificationUnmatchedReader;
    }

    public Map<String, Integer> getPaymentTypes() {
        return mPaymentTypes;
    }

    public List<Reader> getReaders() {
        return mReaders;
    }

    public Screen getScreen(String ref) {
        // Built only once, so replacing or changing mScreens after the first lookup is not
        // reflected here.
        if (mScreenMap == null) {
            initScreenMap();
        }
        return mScreenMap.get(ref);
    }

    public Map<String, Screen> getScreenMap() {
        if (mScreenMap == null) {
            initScreenMap();
        }
        return mScreenMap;
    }

    public List<Screen> getScreens() {
        return mScreens;
    }

    public String getShowScreen() {
        return mShowScreen;
    }

    public Integer getTotal() {
        return mTotal;
    }

    public void setReaders(List<Reader> readers) {
        mReaders = readers;
    }

    @Override
    public String toString() {
        return String.format("RpcResult{show_screen=%s}", mShowScreen);
    }
}
