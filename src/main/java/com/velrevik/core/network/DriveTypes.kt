package com.velrevik.core.network

import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter

/**
 * A public share's info (GET /drive/s/{id}/info), optionally for one [itemId]
 * inside it. No auth token is sent; a non-2xx answer or a failed request
 * answers null.
 */
suspend fun fetchShare(shareId: String, itemId: Long? = null): ShareInfo? {
    // The client is closed in finally, so it is released on success, error status and exception
    // alike.
    val client = HttpClientFactory.create("https://drive.example/api") { null }
    return try {
        val res = client.get("drive/s/$shareId/info") {
            // With no itemId the parameter is left out and the whole share is described.
            if (itemId != null) parameter("item", itemId)
        }
        if (res.status.value !in 200..299) null
        else HttpClientFactory.json.decodeFromJsonElement(ShareInfo.serializer(), res.body())
    } catch (_: Exception) { null } finally { client.close() }
}
