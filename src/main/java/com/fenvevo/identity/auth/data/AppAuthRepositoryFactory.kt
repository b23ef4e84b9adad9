/*
 * Creates AppAuthRepository for Toothpick, taking ConfigurationClient and IdentityStorage from the
 * given scope. No scope or singleton annotation is declared, so every call builds a new
 * repository.
 */
package com.fenvevo.identity.auth.data

import com.fenvevo.identity.auth.data.network.ConfigurationClient
import com.fenvevo.identity.auth.data.storage.IdentityStorage
import toothpick.Factory
import toothpick.Scope

class `AppAuthRepository$$Factory` : Factory<AppAuthRepository> {
    override fun hasProvidesSingletonInScopeAnnotation(): Boolean = false

    override fun createInstance(scope: Scope?): AppAuthRepository {
        // A null scope fails here with a NullPointerException, before any dependency is looked up.
        val targetScope = getTargetScope(scope!!)

        return AppAuthRepository(
            targetScope.getInstance(ConfigurationClient::class.java),
            targetScope.getInstance(IdentityStorage::class.java)
        )
    }

    override fun hasScopeAnnotation(): Boolean = false

    override fun getTargetScope(scope: Scope): Scope {
        return scope
    }
}
