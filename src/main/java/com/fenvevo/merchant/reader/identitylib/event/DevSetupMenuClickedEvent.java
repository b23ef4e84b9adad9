/*
 * Event that carries the activity, the user-name and password field strings, and a request code,
 * all set once at construction. There are no setters, so the getters return exactly what the
 * constructor received.
 */
package com.fenvevo.merchant.reader.identitylib.event;

import android.app.Activity;

public class DevSetupMenuClickedEvent {
    private Activity mActivity;
    private String mPasswordField;
    private int mRequestCode;
    private String mUserNameField;

    /**
     * Nothing is checked here, so a null activity or field string passes straight through to
     * whoever reads the event.
     */
    public DevSetupMenuClickedEvent(Activity activity, String userNameField, String passwordField, int requestCode) {
        this.mActivity = activity;
        this.mUserNameField = userNameField;
        this.mPasswordField = passwordField;
        this.mRequestCode = requestCode;
    }

    public Activity getActivity() {
        return this.mActivity;
    }

    public String getPasswordField() {
        return this.mPasswordField;
    }

    public int getRequestCode() {
        return this.mRequestCode;
    }

    public String getUserNameField() {
        return this.mUserNameField;
    }
}
