package com.velrevik.core.auth

import android.accounts.Account
import com.velrevik.core.network.AuthApi
import com.velrevik.core.network.HttpClientFactory
import com.velrevik.core.network.SessionToken

/**
 * Renewal of the account's stored token when it is stale. A refreshed
 * token is stored on the account right away; if the refresh yields nothing,
 * the old token is handed back and the caller carries on with it.
 */
object SessionRenewal {

    private val api by lazy { AuthApi(HttpClientFactory.create("https://mail.app.example/api") { null }) }

    /**
     * Returns the token to use from now on: the input if not stale or if refresh yields nothing,
     * otherwise the refreshed one.
     */
    suspend fun ensureFresh(accounts: VelrevikAccountManager, account: Account, token: String): String {
        if (!SessionToken.isStale(token)) return token
        // A null refresh result keeps the stale token rather than failing the caller.
        val refreshed = api.refresh(token) ?: return token
        // Stored before returning so later reads of the account see the new token.
        accounts.updateToken(account, refreshed)
        return refreshed
    }
}
