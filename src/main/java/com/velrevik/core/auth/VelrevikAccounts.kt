/*
 * Holds the account type, the single token type and the user-data keys that VelrevikAccountManager
 * reads and writes.
 */
package com.velrevik.core.auth

/** AccountManager identifiers. */
object VelrevikAccounts {
    const val ACCOUNT_TYPE = "com.velrevik"
    const val TOKEN_TYPE_FULL = "full"
    const val KEY_USER_ID = "user_id"
    const val KEY_FIRST_NAME = "first_name"
    const val KEY_LAST_NAME = "last_name"
    const val KEY_AVATAR_URL = "avatar_url"
    const val KEY_LAST_SIGNED_IN = "last_signed_in_at"
}
