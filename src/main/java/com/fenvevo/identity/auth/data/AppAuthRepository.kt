/*
 * Keeps the AppAuth state in IdentityStorage and fetches the authorization service configuration
 * through ConfigurationClient. The fetch runs on the IO dispatcher, so suspending callers do not
 * block their own thread.
 */
package com.fenvevo.identity.auth.data

import com.fenvevo.identity.auth.data.network.ConfigurationClient
import com.fenvevo.identity.auth.data.storage.IdentityStorage
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.openid.appauth.AuthState
import net.openid.appauth.AuthorizationServiceConfiguration

class AppAuthRepository @Inject constructor(
    private val configurationClient: ConfigurationClient,
    private val prefManager: IdentityStorage
) : AuthRepository {

    override fun clearAuthState() {
        // Assigning null is how the stored state is removed.
        prefManager.authState = null
    }

    override suspend fun fetchConfiguration(authServiceUrl: String): AuthorizationServiceConfiguration {
        "fetchConfiguration() called with: authServiceUrl = $authServiceUrl"
        // withContext returns the client's result, or rethrows whatever exception the client
        // throws, to the suspended caller.
        return withContext(Dispatchers.IO) {
            configurationClient.fetchConfiguration(authServiceUrl)
        }
    }

    override fun getLatestAuthState(): AuthState = prefManager.authState

    override fun persistAuthState(authState: AuthState) {
        "persistAuthState() called with: authState = $authState"
        prefManager.authState = authState
    }
}
