package com.fenvevo.merchant.Models;

import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;

import org.json.JSONObject;

import java.math.BigDecimal;

/** One price of a catalogue product: its id, label and net amount (a decimal string). */
public class kcPrice {

    private int mId;
    private String mLabel;
    private String mNet;

    public int getId() {
        return mId;
    }

    public String getLabel() {
        return mLabel;
    }

    public void setNet(String net) {
        mNet = net;
    }

    public BigDecimal getNet() {
        return mNet != null ? new BigDecimal(mNet) : BigDecimal.ZERO;
    }

    JSONObject toJson() {
        JSONObject json = new JSONObject();
        jsonUtil.setInt(json, "id", mId);
        jsonUtil.setString(json, "label", mLabel);
        jsonUtil.setString(json, "net", mNet);
        return json;
    }

    static kcPrice fromJson(JSONObject json) {
        kcPrice price = new kcPrice();
        price.mId = json.optInt("id");
        price.mLabel = json.optString("label", null);
        price.mNet = json.optString("net", null);
        return price;
    }
}
