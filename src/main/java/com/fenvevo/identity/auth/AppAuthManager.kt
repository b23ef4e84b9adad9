/*
 * Runs an OAuth authorization-code login through the AppAuth library. showAuthorization fetches
 * the service configuration and stores a fresh AuthState built from it. It then launches the
 * authorization intent with request code 34. When the result Intent comes back,
 * finalizeAuthorization applies the response or error to the stored state. It then either reports
 * failure or exchanges the code for tokens, applying the token response to the state before
 * handing the access token to the callback. The AuthState is never kept here: every update loads
 * it from the repository and writes it back. showAuthorization must therefore run first, so that
 * the state being updated is the one created for this request.
 */
package com.fenvevo.identity.auth

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.fenvevo.identity.auth.AuthManager.AuthorizationCallback
import com.fenvevo.identity.auth.data.AuthRepository
import e3.logError
import javax.inject.Inject
import net.openid.appauth.AuthState
import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationRequest
import net.openid.appauth.AuthorizationResponse
import net.openid.appauth.AuthorizationService
import net.openid.appauth.AuthorizationServiceConfiguration
import net.openid.appauth.ResponseTypeValues
import net.openid.appauth.TokenRequest
import net.openid.appauth.TokenResponse

class AppAuthManager @Inject constructor(
    private val authorizationService: AuthorizationService,
    private val repository: AuthRepository
) : AuthManager {

    /**
     * Scopes requested by every authorization request built in getAuthorizationRequest.
     */
    private val scopes: List<String> = listOf("openid", "offline", "classic")

    /**
     * Sends the authorization code to the token endpoint asynchronously and reports the outcome
     * through the callback once AppAuth answers.
     */
    private fun exchangeToken(
        authorizationService: AuthorizationService,
        authorizationResponse: AuthorizationResponse,
        authorizationCallback: AuthorizationCallback
    ) {
        "exchangeToken() called with: authorizationService = $authorizationService, " +
            "authorizationResponse = $authorizationResponse, " +
            "authorizationCallback = $authorizationCallback"

        // The request is built from the authorization code and configuration carried in the
        // response.
        val tokenExchangeRequest: TokenRequest = authorizationResponse.createTokenExchangeRequest()
        authorizationService.performTokenRequest(
            tokenExchangeRequest,
            object : AuthorizationService.TokenResponseCallback {
                override fun onTokenRequestCompleted(
                    tokenResponse: TokenResponse?,
                    exception: AuthorizationException?
                ) {
                    // A null token response counts as failure whatever the exception holds; a
                    // non-null one is stored together with the exception, which may be null.
                    if (tokenResponse == null) {
                        logError("Authorization token exchange failed, ex=$exception")
                        authorizationCallback.onError()
                    } else {
                        // The state is persisted before onSuccess runs, so getCachedToken reads
                        // the new token from inside the callback.
                        updateAuthState(tokenResponse, exception)
                        authorizationCallback.onSuccess(tokenResponse.accessToken)
                    }
                }
            }
        )
    }

    /**
     * Requests an authorization code for the fixed client id and redirect URI, with the scopes
     * listed above.
     */
    private fun getAuthorizationRequest(
        authorizationServiceConfiguration: AuthorizationServiceConfiguration
    ): AuthorizationRequest {
        return AuthorizationRequest.Builder(
            authorizationServiceConfiguration,
            CLIENT_ID,
            ResponseTypeValues.CODE,
            Uri.parse(REDIRECT_URI)
        ).setScopes(scopes).build()
    }

    private fun startAuthorization(
        activity: Activity,
        authorizationRequest: AuthorizationRequest
    ) {
        "startAuthorization() called with: activity = $activity, " +
            "authorizationRequest = $authorizationRequest"
        val authorizationIntent =
            authorizationService.getAuthorizationRequestIntent(authorizationRequest)
        // The activity receives the result under request code 34.
        activity.startActivityForResult(authorizationIntent, 34)
    }

    /**
     * Loads the stored state, applies the authorization result and stores it back, so the change
     * outlives this object.
     */
    private fun updateAuthState(
        authResp: AuthorizationResponse?,
        ex: AuthorizationException?
    ) {
        "updateAuthState() called with: authResp = $authResp, ex = $ex"
        val authState = repository.getLatestAuthState()
        authState.update(authResp, ex)
        repository.persistAuthState(authState)
    }

    override fun clear() {
        repository.clearAuthState()
    }

    /**
     * Ends in exactly one callback: onError for an exception or an empty Intent, or the result of
     * the token exchange.
     */
    override fun finalizeAuthorization(
        data: Intent,
        authorizationCallback: AuthorizationCallback
    ) {
        "handleAuthorizationResult() called with: data = [$data]"
        val authResp = AuthorizationResponse.fromIntent(data)
        val ex = AuthorizationException.fromIntent(data)
        "Authorization response=$authResp" + "exception=$ex"

        // An Intent carrying neither a response nor an error leaves the stored state untouched.
        if (authResp != null || ex != null) {
            updateAuthState(authResp, ex)
        }

        // 1. handle ex, if any
        if (ex != null) {
            logError("Authentication failed, ex=$ex")
            authorizationCallback.onError()
            return
        }

        // 2. exchange token
        if (authResp != null) {
            // Returns at once; the callback fires later from the token request callback.
            exchangeToken(authorizationService, authResp, authorizationCallback)
            return
        }
        logError("Authentication response is null")
        authorizationCallback.onError()
    }

    /**
     * These queries read the stored state on each call, so they reflect the latest update or
     * clear.
     */
    override fun getCachedToken(): String? = repository.getLatestAuthState().accessToken

    override fun isAuthenticated(): Boolean = repository.getLatestAuthState().isAuthorized

    override fun needsTokenRefresh(): Boolean = repository.getLatestAuthState().needsTokenRefresh

    /**
     * Replacing the stored state with a new one for this configuration discards any earlier tokens
     * before the login starts.
     */
    override suspend fun showAuthorization(activity: Activity, authServiceUrl: String) {
        "showAuthorization() called with: activity = $activity, authServiceUrl = $authServiceUrl"
        val serviceConfiguration = repository.fetchConfiguration(authServiceUrl)

        repository.persistAuthState(AuthState(serviceConfiguration))

        val authorizationRequest = getAuthorizationRequest(serviceConfiguration)
        startAuthorization(activity, authorizationRequest)
    }

    /**
     * Same load, update and persist cycle as the other overload, applied to token responses.
     */
    private fun updateAuthState(
        tokenResp: TokenResponse?,
        ex: AuthorizationException?
    ) {
        "updateAuthState() called with: tokenResp = $tokenResp, ex = $ex"
        val authState = repository.getLatestAuthState()
        authState.update(tokenResp, ex)
        repository.persistAuthState(authState)
    }

    companion object {
        /**
         * The authorization server sends its result back to this URI.
         */
        private const val REDIRECT_URI = "sumupmerchantdebug://oauth2redirect"
        private const val CLIENT_ID = "YOUR_CLIENT_ID"
    }
}
