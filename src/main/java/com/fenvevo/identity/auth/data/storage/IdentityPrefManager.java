/*
 * Keeps the AppAuth AuthState as a JSON string in a private SharedPreferences file named auth:
 * setAuthState serializes and stores it, and getAuthState reads it back. Reading never yields
 * null, because a missing or unparsable string gives a fresh empty AuthState, and writing null
 * stores an empty state instead of removing the key.
 */
package com.fenvevo.identity.auth.data.storage;

import android.content.Context;
import android.content.SharedPreferences;

import javax.inject.Inject;

import net.openid.appauth.AuthState;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class IdentityPrefManager implements IdentityStorage {
    @NotNull
    private final SharedPreferences sharedPreferences;
    private static final String PREFERENCE_AUTH_STATE_JSON = "authStateJson";

    public static final Companion Companion = new Companion(null);

    @Inject
    public IdentityPrefManager(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // Mode 0 is MODE_PRIVATE, so the file can be read only by this app.
        SharedPreferences sharedPreferences = context.getSharedPreferences("auth", 0);
        Intrinsics.checkNotNullExpressionValue(sharedPreferences, "context.getSharedPrefere\u2026\", Activity.MODE_PRIVATE)");
        this.sharedPreferences = sharedPreferences;
    }

    @Override
    public final AuthState getAuthState() {
        String string = sharedPreferences.getString(PREFERENCE_AUTH_STATE_JSON, null);
        // Nothing has been saved yet, for example before setAuthState has ever run, so an empty
        // state is returned rather than null.
        if (string == null) {
            return new AuthState();
        }
        AuthState newAuthState;
        try {
            newAuthState = AuthState.jsonDeserialize(string);
            Intrinsics.checkNotNullExpressionValue(newAuthState, "AuthState.jsonDeserialize(authStateJson)");
        } catch (JSONException e) {
            // ignore this and just return a fresh auth state
            e.printStackTrace();
            newAuthState = new AuthState();
        }
        return newAuthState;
    }

    @Override
    public final void setAuthState(AuthState state) {
        new StringBuilder("setAuthState() called with: state = [").append(state).append(']');
        // apply writes to disk in the background, and a getAuthState call straight after still
        // sees the new value through the in-memory preferences.
        sharedPreferences.edit().putString(PREFERENCE_AUTH_STATE_JSON, (state != null ? state : new AuthState()).jsonSerializeString()).apply();
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
