/*
 * Keeps Velrevik sessions in the system account store, one account per email. storeSession finds
 * or creates the account, then writes the user fields, the "full" token and a sign-in time;
 * userFor rebuilds a User from those fields. lastSignIn picks the account with the newest sign-in
 * time. The token methods read, request, replace or invalidate that one token type, and the
 * suspending calls turn AccountManager callbacks into coroutine results.
 */
package com.velrevik.core.auth

import android.accounts.Account
import android.accounts.AccountManager
import android.app.Activity
import android.content.Context
import com.velrevik.core.model.User
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Thin wrapper around Android's AccountManager for our Velrevik account type.
 *
 * Each account carries:
 *   - the user's email (name)
 *   - "user_id"   : Int backend user id
 *   - "first_name","last_name","avatar_url" : display fields
 *   - "last_signed_in_at" : ms epoch, used for "most recently used" resolution
 *   - one auth token type "full"
 */
class VelrevikAccountManager(context: Context) {
    /**
     * Built from the application context, so holding this instance does not keep a passed-in
     * Activity alive.
     */
    private val am = AccountManager.get(context.applicationContext)
    fun accounts(): List<Account> = am.getAccountsByType(VelrevikAccounts.ACCOUNT_TYPE).toList()

    fun accountByEmail(email: String?): Account? =
        accounts().firstOrNull { it.name.equals(email, ignoreCase = true) }

    fun userFor(account: Account): User? {
        // A missing or non-integer user_id such as "12a" yields null; the display fields may each
        // be null.
        val id = am.getUserData(account, VelrevikAccounts.KEY_USER_ID)?.toIntOrNull() ?: return null
        return User(
            id = id,
            email = account.name,
            firstName = am.getUserData(account, VelrevikAccounts.KEY_FIRST_NAME),
            lastName = am.getUserData(account, VelrevikAccounts.KEY_LAST_NAME),
            avatarUrl = am.getUserData(account, VelrevikAccounts.KEY_AVATAR_URL),
        )
    }

    /** Fetch the cached auth token for [account] on the IO dispatcher, or null if absent. */
    suspend fun peekToken(account: Account?): String? = withContext(Dispatchers.IO) {
        // Reads only a token already stored for the account and never prompts the user.
        am.peekAuthToken(account, VelrevikAccounts.TOKEN_TYPE_FULL)
    }

    /** Synchronously fetch the cached token, or null if absent. */
    fun peekTokenBlocking(account: Account): String? =
        am.peekAuthToken(account, VelrevikAccounts.TOKEN_TYPE_FULL)

    /** Ask the system for a token, unlike peekAuthToken (prompts if needed). */
    suspend fun requestToken(activity: Activity?, account: Account?): String? =
        suspendCancellableCoroutine { cont ->
            am.getAuthToken(
                account,
                VelrevikAccounts.TOKEN_TYPE_FULL,
                null,
                activity,
                { fut -> cont.resume(runCatching { fut.result.getString(AccountManager.KEY_AUTHTOKEN) }.getOrNull()) },
                null,
            )
        }

    /**
     * Starts the system add-account flow; any error from fut.result is swallowed by runCatching,
     * so failure or a missing token resumes with null.
     */
    suspend fun addAccount(activity: Activity?): String? =
        suspendCancellableCoroutine { cont ->
            am.addAccount(
                VelrevikAccounts.ACCOUNT_TYPE,
                VelrevikAccounts.TOKEN_TYPE_FULL,
                null,
                null,
                activity,
                { fut ->
                    val token = runCatching { fut.result.getString(AccountManager.KEY_AUTHTOKEN) }.getOrNull()
                    cont.resume(token)
                },
                null,
            )
        }

    fun updateToken(account: Account, token: String) {
        am.setAuthToken(account, VelrevikAccounts.TOKEN_TYPE_FULL, token)
    }

    /**
     * Accounts without a parseable last_signed_in_at are skipped. With a at 100 and b at 200 the
     * result is ("b", 200); with no timed accounts it is null.
     */
    fun lastSignIn(): Pair<String, Long>? {
        return accounts().mapNotNull { acct ->
            val ts = am.getUserData(acct, VelrevikAccounts.KEY_LAST_SIGNED_IN)?.toLongOrNull() ?: return@mapNotNull null
            acct.name to ts
        }.maxByOrNull { it.second }
    }

    fun setUserData(account: Account, key: String, value: String?) = am.setUserData(account, key, value)

    /**
     * Null or empty tokens are ignored; otherwise the token is dropped from the cache for this
     * account type.
     */
    fun invalidateToken(token: String?) {
        if (token.isNullOrEmpty()) return
        am.invalidateAuthToken(VelrevikAccounts.ACCOUNT_TYPE, token)
    }

    fun storeSession(user: User, token: String) {
        // An existing account with the same email, ignoring case, is reused rather than
        // duplicated.
        var account = accountByEmail(user.email)
        if (account == null) {
            account = Account(user.email, VelrevikAccounts.ACCOUNT_TYPE)
            // A refused add throws, so no user data is written to an account that does not exist.
            if (!am.addAccountExplicitly(account, null, null)) {
                throw IllegalStateException("AccountManager refused to add ${user.email}")
            }
        }
        am.setUserData(account, VelrevikAccounts.KEY_USER_ID, user.id.toString())
        am.setUserData(account, VelrevikAccounts.KEY_FIRST_NAME, user.firstName)
        am.setUserData(account, VelrevikAccounts.KEY_LAST_NAME, user.lastName)
        am.setUserData(account, VelrevikAccounts.KEY_AVATAR_URL, user.avatarUrl)
        am.setAuthToken(account, VelrevikAccounts.TOKEN_TYPE_FULL, token)
        // The timestamp is written last; it is what makes lastSignIn pick this account.
        am.setUserData(account, VelrevikAccounts.KEY_LAST_SIGNED_IN, System.currentTimeMillis().toString())
    }

    fun removeAccount(account: Account) {
        am.removeAccountExplicitly(account)
    }
}
