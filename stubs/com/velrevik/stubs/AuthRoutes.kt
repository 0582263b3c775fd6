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
                    val phone = str("phoneProof")?.let { b.accountRoutes.takeProof(it) ?: return@route error(400, "The phone check has expired") }
                    val account = Backend.Account(b.accounts.size + 1, email, b.hashPassword(password), str("firstName"), str("lastName"))
                    phone?.let { account.fields["phone"] = it.toJson() }
                    b.accounts += account
                    json("ok" to true, "id" to account.id)
                }
            }
        }
        b.route("POST", "auth/login", auth = false) {
            val account = b.account(str("email").orEmpty())
            if (account == null || !b.checkPassword(account, str("password").orEmpty())) return@route error(401, "Wrong e-mail or password")
            val second = b.accountRoutes
            if (second.hasTotp(account)) {
                val code = str("code") ?: return@route json(
                    "requires2FA" to true,
                    "mfaOptions" to json(
                        "hasApp" to true, "recoveryEmails" to second.recoveryEmails(account).map { it.take(2) + "***@" + it.substringAfter('@') },
                        "hasBackupCodes" to false, "hasPhone" to (account.fields["phone"] != null),
                        "phoneHint" to account.fields["phone"]?.let { (it as kotlinx.serialization.json.JsonPrimitive).content.takeLast(2) },
                    ),
                )
                if (!second.checkSecondFactor(account, str("mfaMethod"), code)) return@route error(401, "That code is not right")
            }
            second.signIn(account, exchange.requestHeaders.getFirst("User-Agent") ?: "App")
        }
        b.route("POST", "auth/refresh", auth = false) {
            // An expired token may still be exchanged while its signature holds.
            val old = b.bearer(exchange).orEmpty()
            val account = b.verifyToken(old, allowExpired = true) ?: return@route error(401, "Sign in again")
            val token = b.issueToken(account)
            b.accountRoutes.sessions[account.id]?.firstOrNull { it.jti == b.accountRoutes.jti(old) }?.apply { jti = b.accountRoutes.jti(token); lastSeen = b.now() }
            json("token" to token)
        }
        b.route("GET", "auth/me") { json("user" to userJson(me)) }
    }
}
