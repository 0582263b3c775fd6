package com.velrevik.core.network

import java.util.Base64
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/** Reads the expiry of a JWT-shaped session token. */
object SessionToken {
    /** Tokens this close to their expiry are renewed before use. */
    private const val MARGIN_MS = 60_000L

    /**
     * True when the token's `exp` claim lies in the past or within [MARGIN_MS]. A token without a
     * readable `exp` is not called stale: only the server can judge it.
     */
    fun isStale(token: String, nowMs: Long = System.currentTimeMillis()): Boolean {
        val payload = token.split('.').getOrNull(1) ?: return false
        val exp = runCatching {
            val text = Base64.getUrlDecoder().decode(payload.trimEnd('=')).toString(Charsets.UTF_8)
            HttpClientFactory.json.parseToJsonElement(text).jsonObject["exp"]?.jsonPrimitive?.longOrNull
        }.getOrNull() ?: return false
        return exp * 1000 - nowMs <= MARGIN_MS
    }
}
