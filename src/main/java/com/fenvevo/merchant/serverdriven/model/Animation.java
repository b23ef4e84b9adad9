/*
 * Serializable holder for an animation's type and option list; fields are package-private, so code
 * in this package can set them directly.
 */
package com.fenvevo.merchant.serverdriven.model;

import java.io.Serializable;
import java.util.List;

public class Animation implements Serializable {

    String mType;
    List<String> mOptions;

    public List<String> getOptions() {
        return mOptions;
    }

    public String getType() {
        return mType;
    }

    @Override
    public String toString() {
        return "Animation{" +
                "type='" + mType + '\'' +
                ", options=" + mOptions +
                '}';
    }
}
