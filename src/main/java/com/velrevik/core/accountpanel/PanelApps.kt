package com.velrevik.core.accountpanel

import android.content.Context
import com.velrevik.core.network.HttpClientFactory
import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.url
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Marketplace OAuth connections + blocked senders. Backend:
 * GET /auth/oauth/connections, DELETE /auth/oauth/connections/{provider},
 * POST /auth/oauth/link-ticket, GET/DELETE /auth/blocked-senders.
 * A null from withClient becomes empty/null/false.
 */
suspend fun fetchConnections(context: Context, email: String): List<OAuthConnection> =
    withClient(context, email) { client ->
        val resp = client.get { url("auth/oauth/connections") }
        // Without a result from withClient this falls back to an empty list, so callers cannot
        // tell failure from no connections.
        resp.body<List<OAuthConnection>>()
    } ?: emptyList()

/** Requests a link ticket for Connect. Null when none is returned. */
suspend fun linkTicket(context: Context, email: String): String? =
    withClient(context, email) { client ->
        val resp = client.post { url("auth/oauth/link-ticket") }
        val obj = resp.body<JsonObject>()
        // A missing "ticket" key or a JSON null value both give null rather than throwing.
        obj["ticket"]?.jsonPrimitive?.contentOrNull
    }

suspend fun disconnectProvider(context: Context, email: String, provider: String): Boolean =
    withClient(context, email) { client ->
        val resp = client.delete { url("auth/oauth/connections/$provider") }
        // Only a 2xx status counts as disconnected; a 404 or 500 returns false without throwing.
        resp.status.value in 200..299
    } ?: false

/** Tolerant parse: the response may be a bare array, {"blocked":[...]}, or
 *  {"senders":[...]} -- take whichever array-shaped value exists, then
 *  decode each element separately so one odd row can't nuke the whole list. */
suspend fun fetchBlockedSenders(context: Context, email: String): List<BlockedSender> =
    withClient(context, email) { client ->
        val resp = client.get { url("auth/blocked-senders") }
        val element = resp.body<JsonElement>()
        // A bare array is used as is; an object is checked for "blocked" before "senders", and any
        // other shape yields an empty list.
        val array = when (element) {
            is JsonArray -> element
            is JsonObject -> element["blocked"] as? JsonArray
                ?: element["senders"] as? JsonArray
                ?: return@withClient emptyList()
            else -> return@withClient emptyList()
        }
        // Each element is decoded on its own and a failing one is dropped, so a response with
        // three rows and one malformed row yields two senders.
        array.mapNotNull { runCatching { HttpClientFactory.json.decodeFromJsonElement(BlockedSender.serializer(), it) }.getOrNull() }
    } ?: emptyList()

suspend fun unblockSender(context: Context, email: String, id: Long): Boolean =
    withClient(context, email) { client ->
        val resp = client.delete { url("auth/blocked-senders/$id") }
        // Same rule as disconnectProvider: success means a 2xx status, anything else is false.
        resp.status.value in 200..299
    } ?: false
