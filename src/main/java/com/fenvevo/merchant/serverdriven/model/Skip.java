/*
 * Describes a skip option as a plain serializable bean: its name, an action string, whether it is
 * allowed and primary, and an optional confirmation object. Setters store values unchanged,
 * getters return them, and toString prints all five fields.
 */
package com.fenvevo.merchant.serverdriven.model;

import java.io.Serializable;

public class Skip extends RefEntity implements Serializable {
    private String mAction;
    /**
     * Both booleans default to false, so a skip is disallowed and not primary until they are set.
     */
    private boolean mAllowed;
    private Confirmation mConfirmation;
    private String mName;
    private boolean mPrimary;

    public String getAction() {
        return this.mAction;
    }

    public Confirmation getConfirmation() {
        return this.mConfirmation;
    }

    public String getName() {
        return this.mName;
    }

    public boolean isAllowed() {
        return this.mAllowed;
    }

    public boolean isPrimary() {
        return this.mPrimary;
    }

    public void setAction(String action) {
        this.mAction = action;
    }

    public void setAllowed(boolean allowed) {
        this.mAllowed = allowed;
    }

    public void setConfirmation(Confirmation confirmation) {
        this.mConfirmation = confirmation;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public void setPrimary(boolean primary) {
        this.mPrimary = primary;
    }

    public String toString() {
        // Name and action are quoted; the confirmation is printed through its own toString, or as
        // null.
        return new StringBuffer("Skip{").append("allowed=").append(this.mAllowed).append(", name='").append(this.mName).append('\'').append(", primary=").append(this.mPrimary).append(", confirmation=").append(this.mConfirmation).append(", action='").append(this.mAction).append('\'').append('}').toString();
    }
}
