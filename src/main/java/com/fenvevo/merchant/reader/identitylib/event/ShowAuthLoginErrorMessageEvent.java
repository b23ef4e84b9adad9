/*
 * Holds what is needed to show an auth-login error: the Activity, a numeric error code, a
 * printable message and a user-readable message. All four values are set once in the constructor,
 * stored without checks, and afterwards only read through the getters.
 */
package com.fenvevo.merchant.reader.identitylib.event;

import android.app.Activity;

public class ShowAuthLoginErrorMessageEvent {

    private Activity mActivity;
    private int mErrorCode;
    private String mPrintableErrorMessage;
    private String mUserReadableErrorMessage;

    public ShowAuthLoginErrorMessageEvent(Activity activity, int errorCode, String printableErrorMessage, String userReadableErrorMessage) {
        mActivity = activity;
        mErrorCode = errorCode;
        mPrintableErrorMessage = printableErrorMessage;
        mUserReadableErrorMessage = userReadableErrorMessage;
    }

    public Activity getActivity() {
        return mActivity;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getPrintableErrorMessage() {
        return mPrintableErrorMessage;
    }

    public String getUserReadableErrorMessage() {
        return mUserReadableErrorMessage;
    }

}
