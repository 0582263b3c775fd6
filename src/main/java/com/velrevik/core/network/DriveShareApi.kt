package com.velrevik.core.network

import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.setBody
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** GET /drive/shared — items shared with the caller. */
suspend fun DriveApi.sharedWithMe(): List<DriveItemDto> = items(client.get("drive/shared"))

/**
 * The caller's access level over an item (GET /drive/access). A non-2xx answer
 * or a failed check is reported as [DriveAccess.UNKNOWN].
 */
suspend fun DriveApi.access(itemId: Long?): DriveAccess {
    // A null id returns OWN without any request.
    if (itemId == null) return DriveAccess.OWN  // no item id: the caller's own root
    return try {
        val res = client.get("drive/access") { parameter("itemId", itemId) }
        // A non-2xx answer skips decoding here, so an error body is never read as an access level.
        if (res.status.value !in 200..299) return DriveAccess.UNKNOWN
        HttpClientFactory.json.decodeFromJsonElement(DriveAccess.serializer(), res.body())
    } catch (_: Exception) {
        DriveAccess.UNKNOWN
    }
}

/** DELETE /drive/shared — pull [itemId] off the caller's shelf. */
suspend fun DriveApi.removeFromShelf(itemId: Long) {
    checked(client.delete("drive/shared") {
        // The item id travels in a JSON body, not as a query parameter as in access.
        setBody(JsonObject(mapOf("itemId" to JsonPrimitive(itemId))))
    })
}

/**
 * Resolve a share link for the signed-in caller (GET /drive/s/{id}/resolve).
 * A non-2xx answer or a failed request answers null.
 */
suspend fun resolveShare(shareId: String, token: String): ShareResolution? {
    // Each call builds its own client and closes it in finally, so no connection outlives the
    // request; the lambda supplies no token, and the bearer token is set by hand below.
    val client = HttpClientFactory.create("https://drive.example/api") { null }
    return try {
        val res = client.get("drive/s/$shareId/resolve") {
            header("Authorization", "Bearer $token")
        }
        if (res.status.value !in 200..299) null
        else HttpClientFactory.json.decodeFromJsonElement(ShareResolution.serializer(), res.body())
    } catch (_: Exception) { null } finally { client.close() }
}
