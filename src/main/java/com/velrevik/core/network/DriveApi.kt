/*
 * Wraps an HttpClient with suspend calls to the drive endpoints, plus one call to the current
 * user's profile. Every response passes through checked, which turns a 401 or any non-2xx status
 * into an ApiException before anything is decoded. Endpoints that return a bare JSON array are
 * decoded by items. Endpoints that wrap their data in an object have the key pulled out by hand
 * ("results", "pins", "id", "url") and are decoded with HttpClientFactory.json. Mutating calls
 * discard the response and only rely on checked to throw.
 */
package com.velrevik.core.network

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive

/** Typed calls against the drive endpoints. */
class DriveApi(internal val client: HttpClient) {

    suspend fun list(parentId: Long?): List<DriveItemDto> {
        val res: HttpResponse = client.get("drive") {
            // A null parentId is sent as the literal string "null", not left out, so a root
            // listing requests parentId=null.
            parameter("parentId", parentId?.toString() ?: "null")
        }
        return items(res)
    }

    suspend fun createFolder(name: String, parentId: Long?): Long {
        val res = client.post("drive") { setBody(CreateFolderBody(name, parentId)) }
        // The id is read from the primitive's text, so both 42 and "42" parse; a missing or
        // non-numeric id leads to the local 500 below.
        val id = checked(res).call.body<JsonObject>()["id"]?.jsonPrimitive?.content?.toLongOrNull()
        return id ?: throw ApiException(500, "No folder id")
    }

    suspend fun search(query: String): List<DriveItemDto> {
        val res = client.get("drive/search") { parameter("q", query) }
        // A response without a "results" key gives an empty list, while a present but malformed
        // value throws during decoding.
        val results = checked(res).call.body<JsonObject>()["results"] ?: return emptyList()
        return HttpClientFactory.json.decodeFromJsonElement(
            ListSerializer(DriveItemDto.serializer()), results,
        )
    }

    /**
     * starred, recents and trash share the bare-array path through items.
     */
    suspend fun starred(): List<DriveItemDto> = items(client.get("drive/starred"))

    suspend fun recents(): List<DriveItemDto> = items(client.get("drive/recent"))

    suspend fun trash(): List<DriveItemDto> = items(client.get("drive/trash"))

    suspend fun setStar(id: Long, starred: Boolean) {
        // The response is discarded; checked is called only so a failure status throws.
        checked(
            client.patch("drive/$id/star") { setBody(mapOf("starred" to starred)) },
        )
    }

    suspend fun rename(id: Long, newName: String) {
        checked(
            client.patch("drive/rename") { setBody(RenameBody(id, newName)) },
        )
    }

    suspend fun setNotes(id: Long, notes: String) {
        checked(
            client.patch("drive/$id/notes") { setBody(buildJsonObject { put("notes", JsonPrimitive(notes)) }) },
        )
    }

    suspend fun delete(id: Long) {
        checked(client.delete("drive/$id"))
    }

    suspend fun restore(ids: List<Long>) {
        checked(
            client.post("drive/trash") { setBody(IdsBody(ids)) },
        )
    }

    suspend fun deleteForever(ids: List<Long>) {
        checked(
            client.delete("drive/trash") {
                setBody(IdsBody(ids))
                // Permanent deletion gets a request timeout of 300_000 ms (five minutes), which
                // applies to this call only.
                timeout { requestTimeoutMillis = 300_000 }
            },
        )
    }

    suspend fun move(ids: List<Long>, targetParentId: Long?) {
        checked(
            client.post("drive/move") { setBody(MoveBody(ids, targetParentId)) },
        )
    }

    suspend fun pins(): List<DriveItemDto> {
        val res = client.get("drive/pins")
        // As in search, a missing "pins" key yields an empty list instead of an error.
        val pins = checked(res).call.body<JsonObject>()["pins"] ?: return emptyList()
        return HttpClientFactory.json.decodeFromJsonElement(
            ListSerializer(DriveItemDto.serializer()), pins,
        )
    }

    suspend fun setPin(id: Long, pinned: Boolean) {
        checked(
            client.patch("drive/$id/pin") { setBody(mapOf("pinned" to pinned)) },
        )
    }

    suspend fun setFolderStyle(id: Long, icon: String, color: String) {
        checked(
            client.patch("drive/$id/icon") {
                setBody(
                    buildJsonObject {
                        put("icon", JsonPrimitive(icon))
                        put("color", JsonPrimitive(color))
                    },
                )
            },
        )
    }

    suspend fun setPublic(id: Long, isPublic: Boolean) {
        checked(
            client.patch("drive/$id") { setBody(mapOf("isPublic" to isPublic)) },
        )
    }

    /** Storage usage and quota are read from the current user's profile. */
    suspend fun storage(): DriveStorage {
        val res = client.get("auth/me")
        // A missing or non-object "user" gives zero usage and zero quota instead of failing.
        val user = checked(res).call.body<JsonObject>()["user"] as? JsonObject
            ?: return DriveStorage(0, 0)
        // Values go through Double and are then truncated, so "1024.7" becomes 1024 and "1.5e9"
        // becomes 1500000000; an absent or non-numeric value becomes 0.
        fun num(key: String) =
            (user[key] as? JsonPrimitive)
                ?.content?.toDoubleOrNull()?.toLong() ?: 0L
        return DriveStorage(num("storage_used"), num("storage_quota"))
    }

    suspend fun shareInfo(id: Long): ShareInfoDto = checked(
        client.get("drive/$id/share"),
    ).call.body()

    /**
     * The caller's JSON object is sent unchanged, so its fields must already match what the
     * endpoint expects.
     */
    suspend fun shareUpdate(id: Long, body: JsonObject) {
        checked(
            client.patch("drive/$id/share") { setBody(body) },
        )
    }

    suspend fun shareAdd(id: Long, email: String, role: String) {
        checked(
            client.post("drive/$id/share") { setBody(ShareAddBody(email, role)) },
        )
    }

    suspend fun shareRemove(id: Long, permissionId: Long) {
        // permissionId travels as a query parameter because this DELETE sends no body.
        checked(
            client.delete("drive/$id/share") { parameter("permissionId", permissionId) },
        )
    }

    /** Asks the server to prepare a download of the given items and returns its URL. */
    suspend fun prepareDownload(ids: List<Long>): String {
        val res = client.get("drive/prepare-download") {
            // Ids are joined with commas, so [3, 7] becomes "3,7" and an empty list sends an empty
            // string.
            parameter("ids", ids.joinToString(","))
        }
        return checked(res).call.body<JsonObject>()["url"]?.jsonPrimitive?.content
            ?: throw ApiException(500, "No download URL")
    }

    /**
     * Expects the body to be a top-level JSON array of items.
     */
    internal suspend fun items(res: HttpResponse) = checked(res).call.body<List<DriveItemDto>>()

    internal fun checked(res: HttpResponse): HttpResponse = when {
        // 401 is matched first so it gets its own message; a 404, for example, falls through to
        // "Drive request failed (404)", and 3xx statuses also throw.
        res.status.value == 401 -> throw ApiException(401, "Unauthorized")
        res.status.value !in 200..299 ->
            throw ApiException(res.status.value, "Drive request failed (${res.status.value})")
        else -> res
    }
}
