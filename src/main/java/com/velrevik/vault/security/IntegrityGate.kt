package com.velrevik.vault.security

import android.content.Context
import com.google.android.play.core.integrity.IntegrityManagerFactory
import com.google.android.play.core.integrity.IntegrityTokenRequest
import com.velrevik.vault.data.IntegrityVerdictDto
import com.velrevik.vault.data.VaultApi
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.json.Json
import kotlin.coroutines.resume

/**
 * Play Integrity as a quick-unlock gate.
 *
 * What this does:
 *  - Fetches a nonce from the server and calls the Play Integrity classic API
 *    with it and [CLOUD_PROJECT_NUMBER].
 *  - Sends the token + nonce to the server and gets a decoded verdict.
 *  - [allowsQuickUnlock] requires MEETS_BASIC_INTEGRITY +
 *    MEETS_DEVICE_INTEGRITY + MEETS_STRONG_INTEGRITY + app recognition.
 *
 * Verdict caching: we keep ONE most-recent verdict in the prefs. [verdict]
 * reuses it while still fresh (< [TTL_MS]); otherwise it mints a fresh one.
 */
class IntegrityGate(context: Context, private val api: VaultApi) {

    /**
     * TTL_MS is 24 * 60 * 60 * 1000 = 86,400,000 ms.
     */
    companion object {
        /** 24h. */
        private const val TTL_MS: Long = 24 * 60 * 60 * 1000L
        /**
         * One key holds the single cached verdict; forget() clears the whole prefs file.
         */
        private const val KEY = "verdict"

        /** Google Cloud project number for Play Integrity token requests. */
        const val CLOUD_PROJECT_NUMBER: Long = 0L
    }

    /**
     * Keeps the application context rather than the caller's, which may be short-lived.
     */
    private val app = context.applicationContext
    private val prefs = context.getSharedPreferences("velrevik-vault-integrity", Context.MODE_PRIVATE)
    private val json = Json { ignoreUnknownKeys = true }

    /** Returns the cached verdict if still fresh, else mints a new one. Throws
     *  only the caller's cancellation. Returns null on failure; the caller
     *  decides whether missing integrity blocks the quick unlock gesture. */
    suspend fun verdict(force: Boolean = false): IntegrityVerdictDto? {
        // With force false, a fresh cached verdict short-circuits the network round trip; a
        // missing or stale one falls through to minting.
        if (!force) cached()?.let { return it }
        return try {
            val nonce = api.integrityNonce()
            val token = requestToken(nonce)
            val result = api.integrityVerify(token, nonce)
            val finalVerdict = result
            // The verdict is stored only after the server verified it, so any failure leaves the
            // previous cache entry in place. apply() writes asynchronously.
            prefs.edit().putString(KEY, json.encodeToString(IntegrityVerdictDto.serializer(), finalVerdict)).apply()
            finalVerdict
        } catch (e: CancellationException) {
            throw e
        } catch (_: Throwable) {
            null
        }
    }

    /** Cached verdict still inside [TTL_MS]? Null otherwise (caller mints a
     *  fresh one). */
    fun cached(): IntegrityVerdictDto? {
        val raw = prefs.getString(KEY, null) ?: return null
        // Unparseable or incompatible JSON counts as no cache; ignoreUnknownKeys lets extra fields
        // through.
        val d = runCatching { json.decodeFromString(IntegrityVerdictDto.serializer(), raw) }.getOrNull() ?: return null
        // Freshness runs from the verdict's checkedAt. For example, a verdict checked 23h ago is
        // reused, and one checked 25h ago is not.
        return if (System.currentTimeMillis() - d.checkedAt < TTL_MS) d else null
    }

    /** Drop the cached verdict so a fresh attestation is required next time. */
    fun forget() = prefs.edit().clear().apply()

    /** True iff the verdict has the policy-required flags. Caller decides
     *  what to do when this is false. */
    val IntegrityVerdictDto.allowsQuickUnlock: Boolean
        get() = basic && deviceOk && strong && appOk

    /**
     * Each flag is an exact string match against the verdict's device labels.
     */
    val IntegrityVerdictDto.basic: Boolean get() = device.contains("MEETS_BASIC_INTEGRITY")
    val IntegrityVerdictDto.deviceOk: Boolean get() = device.contains("MEETS_DEVICE_INTEGRITY")
    val IntegrityVerdictDto.strong: Boolean get() = device.contains("MEETS_STRONG_INTEGRITY")

    // App recognition: the verdict must report the app as recognized by Play.
    val IntegrityVerdictDto.appOk: Boolean get() = app == "PLAY_RECOGNIZED"

    /** Labels of the required flags the verdict lacks. */
    val IntegrityVerdictDto.missing: List<String>
        get() = listOfNotNull(
            if (!basic) "MEETS_BASIC_INTEGRITY" else null,
            if (!deviceOk) "MEETS_DEVICE_INTEGRITY" else null,
            if (!strong) "MEETS_STRONG_INTEGRITY" else null,
            if (!appOk) "PLAY_RECOGNIZED" else null,
        )

    private suspend fun requestToken(nonce: String): String =
        suspendCancellableCoroutine { cont ->
            val manager = IntegrityManagerFactory.create(app)
            val request = IntegrityTokenRequest.builder()
                .setNonce(nonce)
                .setCloudProjectNumber(CLOUD_PROJECT_NUMBER)
                .build()
            // Success resumes with the token. Failure cancels with e, which surfaces in verdict()
            // as an exception and becomes null.
            manager.requestIntegrityToken(request)
                .addOnSuccessListener { cont.resume(it.token()) }
                .addOnFailureListener { e ->
                    // Fail the suspended call unless it is already cancelled.
                    if (cont.isActive) cont.cancel(e)
                }
        }
}
