/*
 * Checks how several API clients turn failures into exceptions or fallbacks, and the
 * token-staleness and origin rules under them. The first test points every client at a throwaway
 * loopback server through the origin system property, and clears that property in finally so later
 * tests resolve URLs unchanged. Calls that throw must carry a client-specific generic message with
 * the status. List, access, share and refresh lookups must instead fall back to empty, UNKNOWN or
 * null.
 */
package com.velrevik.core

import com.sun.net.httpserver.HttpServer
import com.velrevik.core.network.ApiException
import com.velrevik.core.network.AuthApi
import com.velrevik.core.network.DriveAccess
import com.velrevik.core.network.DriveApi
import com.velrevik.core.network.HttpClientFactory
import com.velrevik.core.network.LabelsApi
import com.velrevik.core.network.SessionToken
import com.velrevik.core.network.SignupPhoneApi
import com.velrevik.core.network.access
import com.velrevik.core.network.fetchShare
import com.velrevik.vault.data.VaultApi
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** What the clients make of failures, and the token expiry and origin rules they rest on. */
class ClientRulesTest {

    @Test
    fun unreadableErrorBodiesGiveTheGenericMessages() {
        // A server that answers everything with a plain-text 503.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // Every path answers 503 with the plain-text body "busy", so no client can read a JSON
        // reason from it.
        server.createContext("/") { ex -> "busy".toByteArray().let { ex.sendResponseHeaders(503, it.size.toLong()); ex.responseBody.use { o -> o.write(it) } } }
        server.start()
        System.setProperty(HttpClientFactory.ORIGIN_PROPERTY, "http://127.0.0.1:${server.address.port}")
        try {
            val client = HttpClientFactory.create("https://x.example/api") { "t" }
            // Runs a suspending call and returns the message of the ApiException it must throw.
            fun message(block: suspend () -> Any?) = assertThrows(ApiException::class.java) { runBlocking { block() } }.message
            assertEquals("Vault request failed (503)", message { VaultApi(client).me() })
            assertEquals("Sign-in failed (503)", message { AuthApi(client).login("a@b.c", "p") })
            assertEquals("Could not send the code (503)", message { SignupPhoneApi(client).sendCode("07700900123", "GB") })
            assertEquals("Drive request failed (503)", message { DriveApi(client).trash() })
            // These calls absorb the 503 rather than throwing.
            runBlocking {
                assertTrue(LabelsApi(client).list().isEmpty())
                assertEquals(DriveAccess.UNKNOWN, DriveApi(client).access(1))
                assertNull(fetchShare("s1"))
                assertNull(AuthApi(client).refresh("t"))
            }
        } finally {
            server.stop(0)
            System.clearProperty(HttpClientFactory.ORIGIN_PROPERTY)
        }
    }

    @Test
    fun aJsonErrorBodyCarriesTheServersReason() = Stand().use { stand ->
        val e = assertThrows(ApiException::class.java) { runBlocking { VaultApi(stand.client(null)).me() } }
        // When the body is JSON, as from Stand, the exception carries the server's status and
        // reason instead of the generic text.
        assertEquals(401 to "Unauthorized", e.status to e.message)
    }

    @Test
    fun tokensAreStaleNearTheirExpiry() {
        // Builds a three-part token whose middle part is URL-safe Base64 of {"exp":<seconds>}; the
        // first and last parts are placeholder text.
        fun token(exp: Long) = "h." + Base64.getUrlEncoder().withoutPadding().encodeToString("""{"exp":$exp}""".toByteArray()) + ".s"
        val now = 1_700_000_000_000L
        // With now in milliseconds and exp in seconds: 5 s past expiry is stale, 30 s before
        // expiry is still stale, an hour before is fresh, and a token without a decodable payload
        // is not stale.
        assertTrue(SessionToken.isStale(token(now / 1000 - 5), now))
        assertTrue(SessionToken.isStale(token(now / 1000 + 30), now))
        assertFalse(SessionToken.isStale(token(now / 1000 + 3600), now))
        assertFalse(SessionToken.isStale("opaque-token", now))
    }

    @Test
    fun theOriginSettingSwapsSchemeAndHostOnly() {
        // Without the property, resolve returns the URL unchanged.
        assertEquals("https://updates.example/apps/manifest.json", HttpClientFactory.resolve("https://updates.example/apps/manifest.json"))
        System.setProperty(HttpClientFactory.ORIGIN_PROPERTY, "http://127.0.0.1:8089")
        try {
            // With the property set, scheme, host and port are replaced and the path is kept.
            assertEquals("http://127.0.0.1:8089/apps/manifest.json", HttpClientFactory.resolve("https://updates.example/apps/manifest.json"))
        } finally {
            System.clearProperty(HttpClientFactory.ORIGIN_PROPERTY)
        }
    }
}
