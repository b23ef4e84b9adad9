/*
 * Supplies IdentityStorage through a javax.inject Provider, built from the Context given at
 * construction.
 */
package com.fenvevo.identity.di;

import android.content.Context;

import com.fenvevo.identity.auth.data.storage.IdentityPrefManager;
import com.fenvevo.identity.auth.data.storage.IdentityStorage;

import javax.inject.Provider;

final class IdentityStorageProvider<T>
implements Provider<IdentityStorage> {

    final Context context;

    IdentityStorageProvider(Context context) {
        super();
        this.context = context;
    }

    /**
     * Return type narrows IdentityStorage to IdentityPrefManager; each call creates a new
     * instance.
     */
    @Override
    public final IdentityPrefManager get() {
        return new IdentityPrefManager(context);
    }
}
