package com.velrevik.core.accountpanel

import android.content.Context

import com.velrevik.core.network.HttpClientFactory

import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Security endpoints used by the Account Panel:
 *  - /auth/sessions (list + revoke)
 *  - /auth/2fa (setup + enable/disable)
 *
 * Every call goes through [withClient]; when it yields no result the functions
 * fall back to an empty list or `false` (setup returns `null`).
 */

suspend fun fetchSessions(
    context: Context,
    accountEmail: String?,
): List<DeviceSession> = withClient(context, accountEmail) { client ->
    val root = client.get("auth/sessions").body<JsonElement>()
    // The sessions payload may be a bare array or an object wrapping it under "sessions"; any
    // other shape, or a non-array "sessions" value, yields an empty list.
    val arr = when (root) {
        is JsonArray -> root
        is JsonObject -> root["sessions"] as? JsonArray ?: return@withClient emptyList()
        else -> return@withClient emptyList()
    }
    // Entries that fail to decode are skipped.
    arr.mapNotNull { el ->
        runCatching { HttpClientFactory.json.decodeFromJsonElement(DeviceSession.serializer(), el) }.getOrNull()
    }
} ?: emptyList()

suspend fun revokeSession(
    context: Context,
    accountEmail: String?,
    sessionId: Long,
): Boolean = withClient(context, accountEmail) { client ->
    val res = client.delete("auth/sessions/$sessionId")
    // Only a 2xx status counts as revoked; redirects and error statuses return false without
    // throwing here.
    res.status.value in 200..299
} ?: false

/** Returns the `secret` field of the 2FA setup response, or `null` if it is missing. */
suspend fun twoFactorSetup(
    context: Context,
    accountEmail: String?,
): String? = withClient(context, accountEmail) { client ->
    val body = client.post("auth/2fa/setup").body<JsonObject>()
    // A missing key or JSON null yields null; a nested object or array under "secret" makes
    // jsonPrimitive throw rather than return null.
    body["secret"]?.jsonPrimitive?.contentOrNull
}

suspend fun twoFactorEnable(
    context: Context,
    accountEmail: String?,
    code: String,
): Boolean = withClient(context, accountEmail) { client ->
    val res = client.post("auth/2fa/enable") {
        // The code is sent as a one-entry map, so the body is an object with a single "code"
        // field.
        setBody(mapOf("code" to code))
    }
    res.status.value in 200..299
} ?: false

suspend fun twoFactorDisable(
    context: Context,
    accountEmail: String?,
    code: String,
): Boolean = withClient(context, accountEmail) { client ->
    val res = client.post("auth/2fa/disable") {
        // Disabling takes the same one-field body as enabling.
        setBody(mapOf("code" to code))
    }
    res.status.value in 200..299
} ?: false
