/*
 * Carries the data of one section as a plain serializable bean: title, text, footer, url and
 * animation strings, display flags, its buttons, fields, fieldset and toggle settings. Callers
 * fill it through the setters and read it back through the getters. getField searches whatever
 * list the last setFields call stored, by id, through RefEntity.getEntity. toString gives a
 * one-line text dump.
 */
package com.fenvevo.merchant.serverdriven.model;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

public class Section extends RefEntity implements Serializable {
    private String mAnimation;
    private Background mBackground;
    private List<ButtonData> mButtons;
    private FieldSet mFieldset;
    /**
     * Starts as an empty immutable list so getFields and getField work before setFields is called;
     * setFields replaces the reference, and passing null removes that guarantee.
     */
    private List<Field> mFields = Collections.emptyList();
    private String mFooter;
    /**
     * Both flags stay false until their setters run.
     */
    private boolean mHidden;
    private boolean mOptional;
    private String mText;
    private String mTitle;
    private List<ToggleCondition> mToggleConditions;
    private ToggleControls mToggleControls;
    private String mUrl;

    public Section() {
    }

    public String getAnimation() {
        return this.mAnimation;
    }

    public Background getBackground() {
        return this.mBackground;
    }

    public List<ButtonData> getButtons() {
        return this.mButtons;
    }

    /**
     * Casts whatever RefEntity.getEntity finds for this id in the fields list to Field; the list
     * is typed to hold Field items, so the cast matches them.
     */
    public Field getField(String fieldId) {
        return (Field) RefEntity.getEntity(getFields(), fieldId);
    }

    public List<Field> getFields() {
        return this.mFields;
    }

    public FieldSet getFieldset() {
        return this.mFieldset;
    }

    public String getFooter() {
        return this.mFooter;
    }

    public String getText() {
        return this.mText;
    }

    public String getTitle() {
        return this.mTitle;
    }

    public List<ToggleCondition> getToggleConditions() {
        return this.mToggleConditions;
    }

    public ToggleControls getToggleControls() {
        return this.mToggleControls;
    }

    public String getUrl() {
        return this.mUrl;
    }

    public boolean isHidden() {
        return this.mHidden;
    }

    public boolean isOptional() {
        return this.mOptional;
    }

    public void setAnimation(String animation) {
        this.mAnimation = animation;
    }

    /**
     * Protected, unlike the other setters here, so only this package and subclasses can assign the
     * background.
     */
    protected void setBackground(Background background) {
        this.mBackground = background;
    }

    public void setButtons(List<ButtonData> buttons) {
        this.mButtons = buttons;
    }

    public void setFields(List<Field> fields) {
        this.mFields = fields;
    }

    public void setFieldset(FieldSet fieldset) {
        this.mFieldset = fieldset;
    }

    public void setFooter(String footer) {
        this.mFooter = footer;
    }

    public void setHidden(boolean hidden) {
        this.mHidden = hidden;
    }

    public void setOptional(boolean optional) {
        this.mOptional = optional;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public void setToggleControls(ToggleControls toggleControls) {
        this.mToggleControls = toggleControls;
    }

    public void setUrl(String url) {
        this.mUrl = url;
    }

    public String toString() {
        // Title, footer, url and animation are wrapped in single quotes, while flags and nested
        // objects are printed through their own toString.
        return new StringBuffer("Section{").append("optional=").append(this.mOptional).append(", title='").append(this.mTitle).append('\'').append(", footer='").append(this.mFooter).append('\'').append(", toggleControls=").append(this.mToggleControls).append(", fields=").append(this.mFields).append(", fieldset=").append(this.mFieldset).append(", url='").append(this.mUrl).append('\'').append(", hidden=").append(this.mHidden).append(", buttons=").append(this.mButtons).append(", animation='").append(this.mAnimation).append('\'').append('}').toString();
    }

    /**
     * Constant names are lowercase, so Background.valueOf needs exactly transparent or opaque.
     */
    public enum Background {
        transparent,
        opaque
    }
}
