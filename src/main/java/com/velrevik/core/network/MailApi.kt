/*
 * Turns the mail endpoints into suspend calls. list, thread, content and folderCounts read data,
 * and the rest change the state of a message, thread or sender. Every call passes its response
 * through checked, which throws ApiException on any non-2xx status, so callers must catch errors
 * rather than test a return value. Email DTOs go through toModel before they leave the class.
 */
package com.velrevik.core.network

import com.velrevik.core.model.Email
import com.velrevik.core.model.EmailContent
import com.velrevik.core.model.FolderCounts
import com.velrevik.core.network.dto.EmailDto
import com.velrevik.core.network.dto.SendRequest
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.contentType
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive

/**
 * Attachments are reduced to their count, and threadId is carried over as is.
 */
private fun EmailDto.toModel() = Email(
    id = id,
    subject = subject,
    fromName = fromName,
    fromEmail = fromEmail,
    displayName = displayName,
    to = to,
    date = date,
    snippet = snippet,
    isRead = isRead,
    isStarred = isStarred,
    isImportant = isImportant,
    category = category,
    folder = folder,
    threadId = threadId,
    messageId = messageId,
    threadCount = threadCount,
    attachmentCount = attachments.size
)

/** Mail endpoints. */
class MailApi(private val client: HttpClient) {

    suspend fun list(folder: String, query: String? = null): List<Email> {
        val resp = client.get("emails") {
            parameter("folder", folder)
            // A null or blank query adds no q parameter, so only folder is sent.
            if (!query.isNullOrBlank()) parameter("q", query)
        }
        return resp.checked().body<List<EmailDto>>().map { it.toModel() }
    }

    suspend fun thread(threadId: String): List<Email> {
        val resp = client.get("emails/thread/$threadId")
        return resp.checked().body<List<EmailDto>>().map { it.toModel() }
    }

    suspend fun content(id: String): EmailContent {
        // checked runs before the body is read, so an error response is never wrapped as content.
        val resp = client.get("emails/$id/cdn-content").checked()
        val body = resp.bodyAsText()
        // A missing Content-Type gives an empty subtype, which takes the text branch. For example,
        // text/html fills html and leaves text null, and text/plain does the reverse.
        val type = resp.contentType()?.contentSubtype ?: ""
        // The content endpoint returns either the raw HTML body or plain text.
        return EmailContent(
            id = id,
            html = if (type.contains("html")) body else null,
            text = if (!type.contains("html")) body else null,
        )
    }

    suspend fun folderCounts(): FolderCounts {
        val resp = client.get("emails/folder-counts").checked()
        val json = resp.body<JsonObject>()
        val total = mutableMapOf<String, Int>()
        val unread = mutableMapOf<String, Int>()
        for ((folder, payload) in json) {
            // Each top-level key is taken as a folder name, and entries whose value is not a JSON
            // object are skipped.
            val obj = payload as? JsonObject ?: continue
            // A missing total or unread key leaves no entry for that folder in that map, so the
            // two maps can hold different keys. For example, {"inbox":{"total":5}} gives total
            // {inbox=5} and an empty unread map. A value that is not an integer primitive throws
            // instead of being skipped.
            obj["total"]?.jsonPrimitive?.int?.let { total[folder] = it }
            obj["unread"]?.jsonPrimitive?.int?.let { unread[folder] = it }
        }
        return FolderCounts(total, unread)
    }

    suspend fun markRead(id: String, read: Boolean) {
        // The wanted read state is sent explicitly, unlike toggleStar and toggleImportant, which
        // post no body.
        client.post("emails/$id/toggle-read") { setBody(mapOf("isRead" to read)) }.checked()
    }

    suspend fun toggleStar(id: String) {
        client.post("emails/$id/toggle-star").checked()
    }

    suspend fun muteThread(threadId: String) {
        client.post("emails/threads/$threadId/mute").checked()
    }

    suspend fun blockSender(email: String) {
        client.post("auth/blocked-senders") { setBody(mapOf("senderEmail" to email)) }.checked()
    }

    suspend fun markThreadRead(threadId: String) {
        client.post("emails/threads/$threadId/mark-read").checked()
    }

    suspend fun toggleImportant(id: String) {
        client.post("emails/$id/toggle-important").checked()
    }

    suspend fun snooze(id: String, untilIso: String) {
        client.post("emails/$id/snooze") { setBody(mapOf("until" to untilIso)) }.checked()
    }

    suspend fun move(id: String, folder: String) {
        client.post("emails/$id/move") { setBody(mapOf("folder" to folder)) }.checked()
    }

    suspend fun delete(id: String) {
        client.delete("emails/$id").checked()
    }

    suspend fun send(request: SendRequest) {
        client.post("emails/send") { setBody(request) }.checked()
    }

    // Returns the same response on any 2xx status so calls can chain. Any other status throws; for
    // example, a 404 becomes ApiException(404, "Request failed (404)").
    private suspend fun HttpResponse.checked(): HttpResponse =
        if (status.value in 200..299) this
        else throw ApiException(status.value, "Request failed (${status.value})")
}
