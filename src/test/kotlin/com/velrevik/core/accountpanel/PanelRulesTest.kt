/*
 * Covers panel helpers with no backend: the bounds checks of list reordering, language search,
 * storage percent clamping, and the tolerant JSON parsing of sessions and blocked senders. The
 * parsing test runs a small loopback HttpServer that answers by path, points the client origin at
 * it, and stores a device session so the panel functions can find the account. It clears the
 * property and stops the server in finally, so a failed assertion does not leave them for other
 * tests.
 */
package com.velrevik.core.accountpanel

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.sun.net.httpserver.HttpServer
import com.velrevik.core.auth.VelrevikAccountManager
import com.velrevik.core.model.User
import com.velrevik.core.network.HttpClientFactory
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

/** The rules under the panel: list moves, language search, storage percent, tolerant parses. */
@RunWith(AndroidJUnit4::class)
class PanelRulesTest {

    @Test
    fun movesKeepTheListWhenIndicesAreOff() {
        val list = listOf("a", "b", "c")
        // Moving index 0 to 2 takes "a" out and puts it last: a,b,c becomes b,c,a.
        assertEquals(listOf("b", "c", "a"), list.moved(0, 2))
        assertEquals(listOf("c", "a", "b"), list.moved(2, 0))
        // An index that is out of range, such as -1 or 3, returns the list unchanged instead of
        // throwing.
        assertEquals(list, list.moved(1, 1))
        assertEquals(list, list.moved(-1, 0))
        assertEquals(list, list.moved(0, 3))
    }

    @Test
    fun languageSearchMatchesTagEndonymAndEnglishButNotExcluded() {
        // Matching ignores case, so "DEUTSCH" finds German by its own-language name.
        assertEquals(listOf("de"), searchPanelLanguages("DEUTSCH", emptyList()).map { it.tag })
        // Part of the English name also matches.
        assertEquals(listOf("de"), searchPanelLanguages("germ", emptyList()).map { it.tag })
        // A tag prefix matches both Chinese variants, but the excluded zh-CN is left out.
        assertEquals(listOf("zh-TW"), searchPanelLanguages("zh-", listOf("zh-CN")).map { it.tag })
        // A blank query returns every language except the excluded ones.
        assertEquals(PANEL_LANGUAGES.size - 1, searchPanelLanguages("  ", listOf("en")).size)
    }

    @Test
    fun storagePercentIsClamped() {
        // 512 of 1024 is 50 percent.
        assertEquals(50, PanelStorage(512, 1024, null).percent)
        // Usage above the total is clamped to 100.
        assertEquals(100, PanelStorage(4096, 1024, null).percent)
        // A negative or zero total gives 0 instead of dividing by it.
        assertEquals(0, PanelStorage(4096, -1, null).percent)
        assertEquals(0, PanelStorage(10, 0, null).percent)
    }

    @Test
    fun sessionsAndBlockedSendersParseWhateverShapeAndDropOddRows() = runBlocking {
        // Port 0 lets the OS choose a free loopback port.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // Sessions come back as a bare array and blocked senders wrapped in an object; each has
        // one row that has to be dropped.
        val replies = mapOf(
            "/api/auth/sessions" to """[{"id":1,"deviceName":"Pixel","current":true},{"id":"x"},{"id":2}]""",
            "/api/auth/blocked-senders" to """{"senders":[{"id":5,"sender_email":"a@b.c"},{"sender_email":"no id"}]}""",
        )
        // Any other path gets "{}".
        server.createContext("/") { ex ->
            val body = (replies[ex.requestURI.path] ?: "{}").toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json")
            // The length is sent in the headers before the body is written.
            ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.use { it.write(body) }
        }
        server.start()
        System.setProperty(HttpClientFactory.ORIGIN_PROPERTY, "http://127.0.0.1:${server.address.port}")
        try {
            val context = RuntimeEnvironment.getApplication()
            // The panel functions find the account only among stored sessions, so one is stored
            // first.
            VelrevikAccountManager(context).storeSession(User(1, "ada@example.com", "Ada", null, null), "token")
            // The row whose id is the string "x" is dropped, and the row with only a numeric id is
            // kept.
            assertEquals(listOf(1L, 2L), fetchSessions(context, "ada@example.com").map { it.id })
            // The row without an id is dropped.
            assertEquals(listOf("a@b.c"), fetchBlockedSenders(context, "ada@example.com").map { it.sender_email })
        } finally {
            server.stop(0)
            System.clearProperty(HttpClientFactory.ORIGIN_PROPERTY)
        }
    }
}
