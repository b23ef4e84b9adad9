package com.fenvevo.identity.stub;

import com.fenvevo.identity.token.TokenProvider;

import javax.inject.Inject;

import w5.Preconditions;

public final class StubTokenProvider
implements TokenProvider {

    @Inject
    public StubTokenProvider() {
        super();
    }

    public final void getToken(TokenProvider.TokenCallback tokenCallback) {
        Preconditions.c(tokenCallback, "callback");
    }
}
