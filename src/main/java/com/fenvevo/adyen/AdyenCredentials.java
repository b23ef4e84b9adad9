package com.fenvevo.adyen;

import java.io.Serializable;

/** The merchant's account with the POS vendor (Adyen), as the backend gives it in the user's details. */
public class AdyenCredentials implements Serializable {

    String mUsername;
    String mPassword;

    public String getUsername() {
        return mUsername;
    }

    public String getPassword() {
        return mPassword;
    }
}
