/*
 * Builds AppAuthManager for the Toothpick injector, resolving its AuthorizationService and
 * AuthRepository from the given scope. No scope or singleton annotation is declared, so each
 * createInstance call returns a new manager.
 */
package com.fenvevo.identity.auth

import com.fenvevo.identity.auth.data.AuthRepository
import toothpick.Factory
import net.openid.appauth.AuthorizationService
import toothpick.Scope

class `AppAuthManager$$Factory` : Factory<AppAuthManager> {
    override fun hasProvidesSingletonInScopeAnnotation(): Boolean = false

    override fun createInstance(scope: Scope): AppAuthManager {
        val targetScope = getTargetScope(scope)
        return AppAuthManager(
            targetScope.getInstance(AuthorizationService::class.java),
            targetScope.getInstance(AuthRepository::class.java)
        )
    }

    override fun hasScopeAnnotation(): Boolean = false

    override fun getTargetScope(scope: Scope): Scope {
        return scope
    }
}
