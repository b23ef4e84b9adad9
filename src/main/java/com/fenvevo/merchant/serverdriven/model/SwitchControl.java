/*
 * Holds a switch control's label text, its directive and a default value as a serializable bean,
 * with a text dump under the label Switch.
 */
package com.fenvevo.merchant.serverdriven.model;

import java.io.Serializable;

public class SwitchControl extends RefEntity implements Serializable {
    /**
     * A Boolean rather than a boolean, so getDefaultValue returns null when no default is present,
     * and callers that unbox it must check for null first.
     */
    private Boolean mDefaultValue;
    private Directive mDirective;
    private String mText;

    public Boolean getDefaultValue() {
        return this.mDefaultValue;
    }

    public Directive getDirective() {
        return this.mDirective;
    }

    public String getText() {
        return this.mText;
    }

    public void setDirective(Directive directive) {
        this.mDirective = directive;
    }

    public void setText(String text) {
        this.mText = text;
    }

    public String toString() {
        return new StringBuffer("Switch{").append("defaultValue='").append(this.mDefaultValue).append('\'').append(", text='").append(this.mText).append('\'').append(", directive=").append(this.mDirective).append('}').toString();
    }
}
