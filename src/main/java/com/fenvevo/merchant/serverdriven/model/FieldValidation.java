/*
 * Pairs a field ref with the message and optional Notification to show when that field fails
 * validation. It is a plain Serializable holder with no checks, so any member may be null.
 */
package com.fenvevo.merchant.serverdriven.model;

import java.io.Serializable;

public class FieldValidation implements Serializable {
    private String      mFieldRef;
    private String      mMessage;
    /**
     * Title and message for a notice about this field; may be null when only mMessage is given.
     */
    private Notification mNotification;

    public String getFieldRef() {
        return mFieldRef;
    }

    public String getMessage() {
        return mMessage;
    }

    public Notification getNotification() {
        return mNotification;
    }

    public void setFieldRef(String mFieldRef) {
        this.mFieldRef = mFieldRef;
    }

    public void setMessage(String mMessage) {
        this.mMessage = mMessage;
    }

    public void setNotification(Notification notification) {
        mNotification = notification;
    }

    @Override
    public String toString() {
        return new StringBuffer("FieldValidation{").append("fieldRef='").append(mFieldRef).append('\'')
                .append(", notification=").append(mNotification).append(", message='").append(mMessage).append('\'')
                .append('}').toString();
    }
}
