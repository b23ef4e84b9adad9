/*
 * Holds a title and message pair for a notice shown to the user, with getters, setters and two
 * constructors.
 */
package com.fenvevo.merchant.serverdriven.model;

import java.io.Serializable;

public class Notification implements Serializable {
    /**
     * One shared static instance with empty title and message; because setters exist, changing it
     * changes it for every holder.
     */
    public static final Notification EMPTY = new Notification("", "");

    private String mMessage;
    private String mTitle;

    public String getMessage() {
        return mMessage;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setMessage(String mMessage) {
        this.mMessage = mMessage;
    }

    public void setTitle(String mTitle) {
        this.mTitle = mTitle;
    }

    @Override
    public String toString() {
        return new StringBuffer("Notification{").append("message='").append(mMessage).append('\'').append(", title='")
                .append(mTitle).append('\'').append('}').toString();
    }

    /**
     * Leaves both fields null, unlike EMPTY, which holds empty strings.
     */
    public Notification() {

    }

    public Notification(final String title, final String message) {
        mTitle = title;
        mMessage = message;
    }
}
