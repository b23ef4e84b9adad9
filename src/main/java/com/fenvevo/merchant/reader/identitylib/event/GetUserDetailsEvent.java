/*
 * Wraps a LoginActivity.GetDetailsCallback that is set once in the constructor and read back
 * through getCallback; a null callback is stored as given.
 */
package com.fenvevo.merchant.reader.identitylib.event;

import com.fenvevo.merchant.reader.identitylib.ui.activities.LoginActivity;

public class GetUserDetailsEvent {

    private LoginActivity.GetDetailsCallback mGetDetailsCallback;

    public GetUserDetailsEvent(LoginActivity.GetDetailsCallback getDetailsCallback) {
        this.mGetDetailsCallback = getDetailsCallback;
    }

    public LoginActivity.GetDetailsCallback getCallback() {
        return mGetDetailsCallback;
    }

}
