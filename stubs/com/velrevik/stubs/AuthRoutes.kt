/*
 * STAND-IN (part of Backend): the auth service's sign-in, registration, refresh and profile routes.
 */
package com.velrevik.stubs

import com.velrevik.stubs.Backend.Companion.error
import com.velrevik.stubs.Backend.Companion.json
import com.velrevik.stubs.Backend.Companion.toJson
import kotlinx.serialization.json.JsonObject

class AuthRoutes(private val b: Backend) {

    /** The user object of login replies and `auth/me`. */
    fun userJson(a: Backend.Account): JsonObject = JsonObject(
        json(
            "id" to a.id, "email" to a.email, "firstName" to a.firstName, "lastName" to a.lastName,
            "avatarUrl" to a.avatarUrl, "storage_used" to a.storageUsed, "storage_quota" to a.storageQuota, "plan" to a.plan,
        ) + a.fields,
    )

    fun install() {
        b.route("POST", "auth/register/app", auth = false) {
            val email = str("email")?.trim().orEmpty()
            val password = str("password").orEmpty()
            when {
                !email.contains('@') -> error(400, "Enter a valid e-mail address")
                password.length < 8 -> error(400, "The password needs at least 8 characters")
                b.account(email) != null -> error(409, "An account with this e-mail already exists")
                else -> {
                    val account = Backend.Account(b.accounts.size + 1, email, b.hashPassword(password), str("firstName"), str("lastName"))
                    str("phoneProof")?.let { account.fields["phone"] = it.substringBefore('|').toJson() }
                    b.accounts += account
                    json("ok" to true, "id" to account.id)
                }
            }
        }
        b.route("POST", "auth/login", auth = false) {
            val account = b.account(str("email").orEmpty())
            if (account == null || !b.checkPassword(account, str("password").orEmpty())) return@route error(401, "Wrong e-mail or password")
            signIn(account)
        }
        b.route("POST", "auth/refresh", auth = false) {
            // An expired token may still be exchanged while its signature holds.
            val account = b.verifyToken(b.bearer(exchange), allowExpired = true) ?: return@route error(401, "Sign in again")
            json("token" to b.issueToken(account))
        }
        b.route("GET", "auth/me") { json("user" to userJson(me)) }
    }

    /** The reply of a completed sign-in: the user and a fresh token. */
    fun session(account: Backend.Account) = json("user" to userJson(account), "token" to b.issueToken(account))

    private fun Call.signIn(account: Backend.Account): Any = session(account)
}
