/*
 * Tests IntegrityGate's verdict cache and the quick-unlock rule on IntegrityVerdictDto. A verdict
 * is written straight into the gate's shared preferences. The gate is then called off the main
 * thread through offMain while the main looper is pumped, to see whether the cached copy comes
 * back. The second test checks allowsQuickUnlock and missing for a full, a partial and an
 * all-default verdict.
 */
package com.velrevik.vault

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.velrevik.core.network.HttpClientFactory
import com.velrevik.vault.data.IntegrityVerdictDto
import com.velrevik.vault.data.VaultApi
import com.velrevik.vault.security.IntegrityGate
import android.os.Looper
import java.time.Duration
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import kotlinx.serialization.json.Json
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** The integrity gate's cache and policy flags. */
@OptIn(DelicateCoroutinesApi::class)
@RunWith(AndroidJUnit4::class)
class IntegrityGateTest {
    private val host = Host()
    /**
     * store = false keeps the account out of the device's accounts; the gate only needs the
     * session token for its API client.
     */
    private val session = host.signUp("ada@example.com", store = false)
    private val gate = IntegrityGate(host.context, VaultApi(HttpClientFactory.create("https://mail.appmaker.example/api") { session.token }))
    private val hour = 60 * 60 * 1000L

    @After fun close() = host.close()

    /**
     * commit writes synchronously, unlike apply, so the gate's next call already reads the planted
     * verdict.
     */
    private fun cache(verdict: IntegrityVerdictDto) = host.context.getSharedPreferences("velrevik-vault-integrity", 0).edit()
        .putString("verdict", Json.encodeToString(IntegrityVerdictDto.serializer(), verdict)).commit()

    /** Runs [block] off the main thread, letting the main looper deliver Play's callbacks meanwhile. */
    private fun <T> offMain(block: suspend () -> T): T {
        val job = GlobalScope.async(Dispatchers.IO) { block() }
        // A 60-second wall-clock limit on pumping; if the job is still running then, the await
        // below keeps blocking until it finishes.
        val deadline = System.currentTimeMillis() + 60_000
        // Play may answer through delayed retries, so the main looper's clock runs meanwhile.
        while (!job.isCompleted && System.currentTimeMillis() < deadline) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(10) }
        return runBlocking { job.await() }
    }

    @Test
    fun aFreshVerdictIsReusedAndAStaleOneIsMintedAgain() {
        // Checked 23 hours ago, so getting back an equal verdict below shows the gate served it
        // from the cache.
        val passing = IntegrityVerdictDto(
            listOf("MEETS_BASIC_INTEGRITY", "MEETS_DEVICE_INTEGRITY", "MEETS_STRONG_INTEGRITY"), "PLAY_RECOGNIZED", "LICENSED",
            System.currentTimeMillis() - 23 * hour,
        )
        cache(passing)
        assertEquals(passing, offMain { gate.verdict() })
        // Forcing goes to the server; without Play Integrity no verdict comes back, and the cache stays.
        assertNull(offMain { gate.verdict(force = true) })
        assertEquals(passing, gate.cached())
        // At 25 hours old the same verdict no longer counts: cached() drops it and verdict()
        // returns null. By these two cases, the freshness limit lies between 23 and 25 hours.
        cache(passing.copy(checkedAt = System.currentTimeMillis() - 25 * hour))
        assertNull(gate.cached())
        assertNull(offMain { gate.verdict() })
    }

    @Test
    fun quickUnlockNeedsEveryFlag() = with(gate) {
        // Built from two arguments, so the other fields keep their defaults; because this verdict
        // still allows quick unlock, those defaults do not block it.
        val full = IntegrityVerdictDto(listOf("MEETS_BASIC_INTEGRITY", "MEETS_DEVICE_INTEGRITY", "MEETS_STRONG_INTEGRITY"), "PLAY_RECOGNIZED")
        assertTrue(full.allowsQuickUnlock)
        val weak = full.copy(device = listOf("MEETS_BASIC_INTEGRITY", "MEETS_DEVICE_INTEGRITY"), app = "UNRECOGNIZED_VERSION")
        assertFalse(weak.allowsQuickUnlock)
        // missing names the dropped strong-integrity label and the app label that is no longer
        // PLAY_RECOGNIZED, in that order.
        assertEquals(listOf("MEETS_STRONG_INTEGRITY", "PLAY_RECOGNIZED"), weak.missing)
        // The full verdict passes with just three device labels and PLAY_RECOGNIZED, and a default
        // verdict misses four flags, so those four are exactly the required set.
        assertEquals(4, IntegrityVerdictDto().missing.size)
    }
}
