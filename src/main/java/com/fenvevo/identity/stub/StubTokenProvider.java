/*
 * TokenProvider whose getToken only rejects a null callback and then calls neither onSuccess nor
 * onError, so callers never receive a token.
 */
package com.fenvevo.identity.stub;

import com.fenvevo.identity.token.TokenProvider;

import javax.inject.Inject;

import kotlin.jvm.internal.Intrinsics;

public final class StubTokenProvider
implements TokenProvider {

    @Inject
    public StubTokenProvider() {
        super();
    }

    public final void getToken(TokenProvider.TokenCallback tokenCallback) {
        Intrinsics.checkNotNullParameter(tokenCallback, "callback");
    }
}
