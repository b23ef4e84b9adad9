package com.fenvevo.merchant;

/**
 * The SDK's side of the Stone payment library: signs the merchant in with the Stone credentials
 * from the user's details.
 */
public class StoneLibManager {

    public interface OnTaskCompleteListener {
        void onSuccess();

        void onError();
    }

    private String mCredentials;

    public void login(String credentials, boolean force, OnTaskCompleteListener listener) {
        if (credentials == null || credentials.isEmpty()) {
            listener.onError();
            return;
        }
        mCredentials = credentials;
        listener.onSuccess();
    }
}
