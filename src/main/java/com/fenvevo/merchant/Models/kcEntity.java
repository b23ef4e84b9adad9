package com.fenvevo.merchant.Models;

import org.json.JSONObject;

/** A catalogue entity (shelf or product): an integer id, read from and written to the backend's JSON. */
public abstract class kcEntity {

    protected int mId;

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public abstract JSONObject toJson();

    public abstract void fromJson(JSONObject json);
}
