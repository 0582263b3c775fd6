/*
 * Drives the auth client against a local Stand backend, from account creation through password
 * sign-in, the second step, OAuth code exchange, Google sign-in and token refresh. Each test gets
 * its own Stand, closed after it. Second-step codes come from the backend's own helpers:
 * accountRoutes.totp(secret) gives authenticator codes and accountRoutes.outbox holds mailed ones.
 */
package com.velrevik.core

import com.velrevik.core.model.SignInStep
import com.velrevik.core.network.ApiException
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import java.security.MessageDigest
import java.util.Base64
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** Sign-in with its second step, registration, OAuth and Google sign-in, refresh. */
class AuthClientTest {
    /**
     * Created per test instance, since JUnit builds a new instance for each test method.
     */
    private val stand = Stand()
    private val auth = stand.auth

    @After fun close() = stand.close()

    @Test
    fun signInWithTheSecondStepAndItsCodeSenders() = runBlocking {
        val session = stand.signUp("ada@example.com")
        // A wrong password surfaces as an ApiException carrying the server's 401 status and reason
        // text.
        val wrong = assertThrows(ApiException::class.java) { runBlocking { auth.login("ada@example.com", "nope") } }
        assertEquals(401 to "Wrong e-mail or password", wrong.status to wrong.message)

        // Turn on the authenticator second step and a recovery e-mail.
        val client = stand.client(session)
        // setup returns the authenticator secret, and enable confirms it with a code computed from
        // that secret.
        val secret = client.post("auth/2fa/setup").body<JsonObject>()["secret"]!!.jsonPrimitive.content
        client.post("auth/2fa/enable") { setBody(mapOf("code" to stand.backend.accountRoutes.totp(secret))) }
        client.put("auth/profile") { setBody(JsonObject(mapOf("recoveryEmails" to kotlinx.serialization.json.JsonArray(listOf(kotlinx.serialization.json.JsonPrimitive("backup@example.org")))))) }

        // With the second step on, a correct password alone yields a TwoFactor step rather than
        // Done.
        val step = auth.login("ada@example.com", Stand.PASSWORD) as SignInStep.TwoFactor
        assertTrue(step.options.hasApp)
        // The recovery address comes back masked to its first two local characters,
        // "ba***@example.org".
        assertEquals(listOf("ba***@example.org"), step.options.recoveryEmails)
        // A wrong code with the "app" method is rejected, while the current code from the same
        // secret completes sign-in.
        assertThrows(ApiException::class.java) { runBlocking { auth.login("ada@example.com", Stand.PASSWORD, "000000", "app") } }
        assertTrue(auth.login("ada@example.com", Stand.PASSWORD, stand.backend.accountRoutes.totp(secret), "app") is SignInStep.Done)

        // The mailed code is read from the backend outbox by recipient and then used with the
        // "email" method.
        auth.sendEmailCode("ada@example.com", Stand.PASSWORD, 0)
        val mailed = stand.backend.accountRoutes.outbox.single { it.to == "backup@example.org" }
        assertTrue(auth.login("ada@example.com", Stand.PASSWORD, mailed.code, "email") is SignInStep.Done)
    }

    @Test
    fun oauthGoogleAndRefreshYieldSessions() = runBlocking {
        val first = stand.signUp("ada@example.com")
        val verifier = "a-long-random-verifier-string"
        // PKCE S256 challenge: SHA-256 of the verifier, encoded as URL-safe Base64 without
        // padding.
        val challenge = Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()))
        val code = stand.backend.accountRoutes.issueOAuthCode("ada@example.com", challenge)
        // The exchange fails with a verifier that does not match the challenge. A second code is
        // issued for the successful exchange.
        assertThrows(ApiException::class.java) { runBlocking { auth.exchangeOAuthCode(code, "other-verifier") } }
        val oauthCode = stand.backend.accountRoutes.issueOAuthCode("ada@example.com", challenge)
        assertEquals("ada@example.com", auth.exchangeOAuthCode(oauthCode, verifier).user.email)

        val idToken = stand.backend.accountRoutes.issueGoogleIdToken("ada@example.com", "n-1")
        // A Google ID token issued with nonce "n-1" and checked with the same nonce maps to the
        // existing account's user id.
        assertEquals(first.user.id, auth.signInWithGoogleIdToken(idToken, "n-1").user.id)

        // Refresh returns a different token that still verifies to the same user, and a malformed
        // token gives null instead of throwing.
        val renewed = auth.refresh(first.token)!!
        assertNotEquals(first.token, renewed)
        assertEquals(first.user.id, stand.backend.verifyToken(renewed)!!.id)
        assertNull(auth.refresh("not.a.token"))
        // Registering the same e-mail again carries the server's reason.
        val again = assertThrows(ApiException::class.java) { runBlocking { auth.register("ada@example.com", Stand.PASSWORD, "A", "B") } }
        assertEquals("An account with this e-mail already exists", again.message)
    }
}
