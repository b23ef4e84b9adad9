/*
 * Contract for reading and writing the stored AppAuth AuthState.
 */
package com.fenvevo.identity.auth.data.storage;

import net.openid.appauth.AuthState;

public interface IdentityStorage {

    AuthState getAuthState();

    void setAuthState(AuthState authState);
}
