/*
 * Model of a server-defined button, with a ref from RefEntity, a display name, state flags, a main
 * directive and an optional cancel directive, an optional confirmation prompt, accessories, a size
 * and skip data. Setters are protected, so the values are filled by subclasses or code in this
 * package, and the getters and has-checks let UI code decide how to draw the button and what to do
 * on press.
 */
package com.fenvevo.merchant.serverdriven.model;

import java.io.Serializable;
import java.util.List;

public class ButtonData extends RefEntity implements Serializable {

    public enum Size {
        LARGE,
        MEDIUM,
        SMALL
    }

    private String mName;
    private Confirmation mConfirmation;
    private boolean mDisabled;
    private boolean mPrimary;
    private boolean mProminent;
    private boolean mAllowed;
    private Directive mDirective;
    private Directive mCancelDirective;
    private String mAction;
    private String mAttachTo;
    private List<Accessory> mAccessories;
    private boolean mApplyValidation;
    private String mKeepHistory;
    /**
     * Buttons whose data gives no size stay MEDIUM.
     */
    private Size mSize = Size.MEDIUM;
    private Skip mSkip;

    public List<Accessory> getAccessories() {
        return mAccessories;
    }

    public String getAction() {
        return mAction;
    }

    public String getAttachTo() {
        return mAttachTo;
    }

    public Directive getCancelDirective() {
        return mCancelDirective;
    }

    public Confirmation getConfirmation() {
        return mConfirmation;
    }

    public Directive getDirective() {
        return mDirective;
    }

    public String getKeepHistory() {
        return mKeepHistory;
    }

    public String getName() {
        return mName;
    }

    public boolean getProminent() {
        return mProminent;
    }

    public Size getSize() {
        return mSize;
    }

    public Skip getSkip() {
        return mSkip;
    }

    /**
     * True only for a non-null, non-empty accessory list.
     */
    public boolean hasAccesories() {
        return mAccessories != null && !mAccessories.isEmpty();
    }

    /**
     * Same test as hasAccesories: true only for a non-null, non-empty list.
     */
    public boolean hasAccessories() {
        return mAccessories != null && !mAccessories.isEmpty();
    }

    /**
     * A null cancel directive means there is no separate cancel action.
     */
    public boolean hasCancelDirective(){
        return mCancelDirective != null;
    }

    /**
     * Requires a confirmation to be set, as it is dereferenced; true only when it has a
     * notification and its show flag is on.
     */
    public boolean hasValidConfirmation() {
        return mConfirmation.getNotification() != null && mConfirmation.isShow();
    }

    public boolean isAllowed() {
        return mAllowed;
    }

    public boolean isApplyValidation() {
        return mApplyValidation;
    }

    public boolean isDisabled() {
        return mDisabled;
    }

    public boolean isPrimary() {
        return mPrimary;
    }

    protected void setAccessories(final List<Accessory> accessories) {
        mAccessories = accessories;
    }

    protected void setAction(final String action) {
        mAction = action;
    }

    protected void setAttachTo(final String attachTo) {
        mAttachTo = attachTo;
    }

    protected void setConfirmation(final Confirmation confirmation) {
        mConfirmation = confirmation;
    }

    protected void setDirective(final Directive directive) {
        mDirective = directive;
    }

    protected void setDisabled(final boolean disabled) {
        mDisabled = disabled;
    }

    protected void setKeepHistory(final String keepHistory) {
        mKeepHistory = keepHistory;
    }

    protected void setName(final String name) {
        mName = name;
    }

    protected void setPrimary(final boolean primary) {
        mPrimary = primary;
    }

    protected void setSize(final Size size) {
        mSize = size;
    }

    protected void setSkip(final Skip skip) {
        mSkip = skip;
    }

    /**
     * Prints the name, confirmation, flags, directive, action, attachTo, accessories, keepHistory
     * and skip; ref, size, prominent, allowed and applyValidation are not included.
     */
    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("Button{");
        sb.append("name='").append(mName).append('\'');
        sb.append(", confirmation=").append(mConfirmation);
        sb.append(", disabled=").append(mDisabled);
        sb.append(", primary=").append(mPrimary);
        sb.append(", directive=").append(mDirective);
        sb.append(", action='").append(mAction).append('\'');
        sb.append(", attachTo='").append(mAttachTo).append('\'');
        sb.append(", accessories=").append(mAccessories);
        sb.append(", keepHistory='").append(mKeepHistory).append('\'');
        sb.append(", skip=").append(mSkip);
        sb.append('}');
        return sb.toString();
    }
}
