/*
 * Data for a confirmation prompt: a notification, a show flag and the texts for the OK and cancel
 * choices. ButtonData.hasValidConfirmation treats a prompt as active only when a notification is
 * set and show is true, so setting only one of them does not enable it.
 */
package com.fenvevo.merchant.serverdriven.model;

import java.io.Serializable;

public class Confirmation implements Serializable {

    private Notification mNotification;
    private boolean mShow;
    private String mOkText;
    private String mCancelText;

    public String getCancelText() {
        return mCancelText;
    }

    public Notification getNotification() {
        return mNotification;
    }

    public String getOkText() {
        return mOkText;
    }

    public boolean isShow() {
        return mShow;
    }

    public void setCancelText(final String cancelText) {
        mCancelText = cancelText;
    }

    public void setNotification(final Notification notification) {
        mNotification = notification;
    }

    public void setOkText(final String okText) {
        mOkText = okText;
    }

    public void setShow(final boolean show) {
        mShow = show;
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("Confirmation{");
        sb.append("notification=").append(mNotification);
        sb.append(", show=").append(mShow);
        sb.append(", okText='").append(mOkText).append('\'');
        sb.append(", cancelText='").append(mCancelText).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
