/*
 * Asynchronous token source that answers through TokenCallback with either a token or an error.
 */
package com.fenvevo.identity.token;

public interface TokenProvider {

    void getToken(TokenCallback tokenCallback);


    public static interface TokenCallback {
        void onError();

        void onSuccess(String token);
    }

}
