/*
 * Pairs a class with a flag telling whether it is a fragment; both are final, so they are fixed at
 * construction.
 */
package com.fenvevo.merchant.serverdriven.model;

import java.io.Serializable;

public class StaticScreenEntry implements Serializable {
    private final Class mClass;
    private final boolean mIsFragment;

    public StaticScreenEntry(Class clazz) {
        // Defaults the fragment flag to false.
        this(clazz, false);
    }

    public StaticScreenEntry(Class clazz, boolean isFragment) {
        this.mIsFragment = isFragment;
        this.mClass = clazz;
    }

    /**
     * Returns the stored class whatever the fragment flag says.
     */
    public Class getActivityClass() {
        return this.mClass;
    }

    public boolean isFragment() {
        return this.mIsFragment;
    }

    public String toString() {
        return "StaticScreenEntry{mClass=" + this.mClass + ", mIsFragment=" + this.mIsFragment + '}';
    }
}
