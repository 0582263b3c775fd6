package com.velrevik.core.network

import com.velrevik.core.model.MfaOptions
import com.velrevik.core.model.Session
import com.velrevik.core.model.SignInStep
import com.velrevik.core.model.User
import com.velrevik.core.network.dto.GoogleIdTokenRequest
import com.velrevik.core.network.dto.LoginRequest
import com.velrevik.core.network.dto.LoginResponse
import com.velrevik.core.network.dto.OAuthExchangeRequest
import com.velrevik.core.network.dto.RegisterRequest

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody

/**
 * Client for the auth endpoints: sign-in (password, OAuth code exchange, Google ID token), registration, token
 * refresh and the two-factor code senders.
 */
class AuthApi(private val client: HttpClient) {

    /** Returns a [SignInStep.Done] when signed in directly, or [SignInStep.TwoFactor] when a challenge is required. */
    suspend fun login(email: String, password: String, code: String? = null, mfaMethod: String? = null): SignInStep {
        // A non-2xx still carries a useful JSON body via `error`, so we read it for the exception message and fall
        // back to a generic one if it can't be parsed.
        val response = client.post("auth/login") {
            setBody(LoginRequest(email, password, code, mfaMethod))
        }
        val status = response.status.value
        if (status !in 200..299) {
            // Parsing the error body is best effort; an unreadable body yields the generic message
            // with the status code.
            val reason = runCatching { response.body<LoginResponse>().error }.getOrNull()
            throw ApiException(status, reason ?: "Sign-in failed ($status)")
        }
        val dto = response.body<LoginResponse>()

        return when {
            // A session needs both token and user; a token alone falls through to the 2FA check
            // and then to the error branch.
            dto.token != null && dto.user != null -> SignInStep.Done(
                Session(
                    User(dto.user.id, dto.user.email, dto.user.firstName, dto.user.lastName, dto.user.avatarUrl),
                    dto.token,
                ),
            )
            // Missing mfaOptions fields default to false or empty, so the challenge screen always
            // gets a complete MfaOptions even from a sparse body.
            dto.requires2FA -> SignInStep.TwoFactor(
                MfaOptions(
                    hasApp = dto.mfaOptions?.hasApp ?: false,
                    recoveryEmails = dto.mfaOptions?.recoveryEmails ?: emptyList(),
                    hasBackupCodes = dto.mfaOptions?.hasBackupCodes ?: false,
                    hasPhone = dto.mfaOptions?.hasPhone ?: false,
                    phoneHint = dto.mfaOptions?.phoneHint,
                ),
            )
            else -> throw ApiException(status, dto.error ?: "Unexpected sign-in response")
        }
    }

    /**
     * Creates an account. Returns normally on success (then sign in); throws [ApiException] with the server's reason
     * otherwise. [phoneProof] is passed along in the request body when given.
     */
    suspend fun register(
        email: String,
        password: String,
        firstName: String,
        lastName: String,
        phoneProof: String? = null,
    ) {
        val response = client.post("auth/register/app") {
            setBody(RegisterRequest(email, password, firstName, lastName, phoneProof))
        }
        val status = response.status.value
        if (status !in 200..299) {
            // Registration errors reuse the login response shape only to read its error field.
            val reason = runCatching { response.body<LoginResponse>().error }.getOrNull()
            throw ApiException(status, reason ?: "Registration failed ($status)")
        }
    }

    /**
     * Completes an in-app OAuth round-trip: posts the single-use `code` (+ the [verifier]) to the server, which
     * returns a session. A failed exchange may still come back with `{error}` in the body, so we key on the presence
     * of a token and user rather than on the status alone.
     */
    suspend fun exchangeOAuthCode(code: String, verifier: String): Session {
        val response = client.post("auth/oauth/app-exchange") {
            setBody(OAuthExchangeRequest(code, verifier))
        }
        // The body is parsed before the status check so an error message from a failed exchange
        // can still reach the exception.
        val dto = runCatching { response.body<LoginResponse>() }.getOrNull()
        val status = response.status.value
        // A 2xx without both token and user is treated as a failure, using the server's error text
        // when present.
        if (status !in 200..299 || dto?.token == null || dto.user == null) {
            throw ApiException(status, dto?.error ?: "Sign-in failed ($status)")
        }
        return Session(
            User(dto.user.id, dto.user.email, dto.user.firstName, dto.user.lastName, dto.user.avatarUrl),
            dto.token,
        )
    }

    /**
     * Completes native Google Sign-In: posts the [idToken] + [nonce] to the server, which returns a session. Like
     * [exchangeOAuthCode], we key on the token's presence rather than on the status alone.
     */
    suspend fun signInWithGoogleIdToken(idToken: String, nonce: String): Session {
        val response = client.post("auth/oauth/google/id-token") {
            setBody(GoogleIdTokenRequest(idToken, nonce))
        }
        val dto = runCatching { response.body<LoginResponse>() }.getOrNull()
        val status = response.status.value
        // Same rule as the OAuth exchange: success requires a 2xx plus both token and user in the
        // body.
        if (status !in 200..299 || dto?.token == null || dto.user == null) {
            throw ApiException(status, dto?.error ?: "Sign-in failed ($status)")
        }
        return Session(
            User(dto.user.id, dto.user.email, dto.user.firstName, dto.user.lastName, dto.user.avatarUrl),
            dto.token,
        )
    }

    /** Mints a fresh token, or null if the request fails or the current one is no longer valid. */
    suspend fun refresh(token: String): String? {
        // Network failures are swallowed here too, so a refresh attempt never throws; the caller
        // cannot tell an outage from a rejected token.
        val response = runCatching {
            client.post("auth/refresh") { header("Authorization", "Bearer $token") }
        }.getOrNull() ?: return null
        // A non-2xx means the old token was refused; callers get null rather than an exception so
        // they can treat it as signed out.
        if (response.status.value !in 200..299) return null
        return runCatching { response.body<LoginResponse>().token }.getOrNull()
    }

    /** Asks the server to email a code to the recovery email chosen by [optionIndex]. */
    suspend fun sendEmailCode(email: String, password: String, optionIndex: Int) {
        // The response is ignored, so a rejected send is not reported to the caller.
        client.post("auth/2fa/send-email-code") {
            // optionIndex is sent as a string so the map stays Map<String, String>; it selects an
            // entry in MfaOptions.recoveryEmails by position.
            setBody(mapOf("email" to email, "password" to password, "optionIndex" to optionIndex.toString()))
        }
    }

    /** Asks the server to text a code to the account's phone number. */
    suspend fun sendPhoneCode(email: String, password: String) {
        client.post("auth/2fa/send-phone-code") {
            setBody(mapOf("email" to email, "password" to password))
        }
    }
}
