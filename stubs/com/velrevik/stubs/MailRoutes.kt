/*
 * STAND-IN (part of Backend): the mail service — per-account folders, flags, threads and sending
 * between the stand-in's accounts.
 */
package com.velrevik.stubs

import com.velrevik.stubs.Backend.Companion.error
import com.velrevik.stubs.Backend.Companion.json
import com.velrevik.stubs.Backend.Companion.toJson
import java.time.Instant

class MailRoutes(private val b: Backend) {
    class Message(
        val id: String, val owner: Int, var folder: String, val fromName: String, val fromEmail: String, val to: String,
        val subject: String, val text: String, val html: String?, val date: String, val threadId: String,
    ) {
        var isRead = false
        var isStarred = false
        var isImportant = false
        var muted = false
        var snoozedUntil: String? = null
    }

    val messages = mutableListOf<Message>()
    private val folders = listOf("inbox", "starred", "sent", "drafts", "spam", "trash")

    /** Plays an outside sender: a message lands in [owner]'s inbox, unless they blocked the sender. */
    fun deliver(owner: Backend.Account, fromName: String, fromEmail: String, subject: String, text: String, html: String? = null, threadId: String? = null): Message? {
        if (b.accountRoutes.blocked[owner.id].orEmpty().any { it.second.equals(fromEmail, true) }) return null
        return Message("m${b.nextId()}", owner.id, "inbox", fromName, fromEmail, owner.email, subject, text, html, b.now(), threadId ?: "t${b.nextId()}")
            .also { messages += it }
    }

    private fun dto(m: Message) = json(
        "id" to m.id, "subject" to m.subject, "fromName" to m.fromName, "fromEmail" to m.fromEmail, "displayName" to m.fromName,
        "to" to m.to, "date" to m.date, "snippet" to m.text.take(80), "isRead" to m.isRead, "isStarred" to m.isStarred,
        "isImportant" to m.isImportant, "folder" to m.folder, "threadId" to m.threadId, "messageId" to "<${m.id}@velrevik>",
        "threadCount" to messages.count { it.owner == m.owner && it.threadId == m.threadId },
    )

    private fun Call.own(id: String) = messages.firstOrNull { it.id == id && it.owner == me.id }
    private fun Call.thread(id: String) = messages.filter { it.threadId == id && it.owner == me.id }

    private fun inFolder(m: Message, folder: String) = when (folder) {
        "starred" -> m.isStarred && m.folder != "trash"
        "inbox" -> m.folder == "inbox" && (m.snoozedUntil?.let { Instant.parse(it).isBefore(Instant.now()) } ?: true)
        else -> m.folder == folder
    }

    fun install() {
        b.route("GET", "emails") {
            val folder = query["folder"] ?: "inbox"
            val q = query["q"]?.lowercase()
            messages.filter { it.owner == me.id && inFolder(it, folder) }
                .filter { q == null || listOf(it.subject, it.text, it.fromName, it.fromEmail).any { f -> q in f.lowercase() } }
                .sortedByDescending { it.date }.map(::dto).toJson()
        }
        b.route("GET", "emails/folder-counts") {
            folders.associateWith { f ->
                val inIt = messages.filter { it.owner == me.id && inFolder(it, f) }
                json("total" to inIt.size, "unread" to inIt.count { !it.isRead })
            }.toJson()
        }
        b.route("GET", "emails/thread/([^/]+)") { thread(groups[0]).sortedBy { it.date }.map(::dto).toJson() }
        b.route("GET", "emails/([^/]+)/cdn-content") {
            val m = own(groups[0]) ?: return@route error(404, "No such message")
            if (m.html != null) Reply(200, m.html.toByteArray(), "text/html; charset=utf-8") else Reply(200, m.text.toByteArray(), "text/plain; charset=utf-8")
        }
        b.route("POST", "emails/([^/]+)/([a-z-]+)") {
            val m = own(groups[0]) ?: return@route error(404, "No such message")
            when (groups[1]) {
                "toggle-read" -> m.isRead = bool("isRead") ?: !m.isRead
                "toggle-star" -> m.isStarred = !m.isStarred
                "toggle-important" -> m.isImportant = !m.isImportant
                "snooze" -> m.snoozedUntil = str("until")?.takeIf { runCatching { Instant.parse(it) }.isSuccess } ?: return@route error(400, "until must be an ISO instant")
                "move" -> m.folder = str("folder")?.takeIf { it in folders && it != "starred" } ?: return@route error(400, "Unknown folder")
                else -> return@route error(404, "Unknown action")
            }
            json("ok" to true)
        }
        b.route("POST", "emails/threads/([^/]+)/(mute|mark-read)") {
            val thread = thread(groups[0]).ifEmpty { return@route error(404, "No such thread") }
            thread.forEach { if (groups[1] == "mute") it.muted = true else it.isRead = true }
            json("ok" to true)
        }
        b.route("DELETE", "emails/([^/]+)") {
            val m = own(groups[0]) ?: return@route error(404, "No such message")
            if (m.folder == "trash") messages -= m else m.folder = "trash"
            json("ok" to true)
        }
        b.route("POST", "emails/send") {
            val to = str("to")?.split(',')?.map { it.trim() }?.filter { it.contains('@') }.orEmpty().ifEmpty { return@route error(400, "Add a recipient") }
            val thread = "t${b.nextId()}"
            val name = listOfNotNull(me.firstName, me.lastName).joinToString(" ")
            messages += Message("m${b.nextId()}", me.id, "sent", name, me.email, to.joinToString(", "), str("subject").orEmpty(), str("text").orEmpty(), str("html"), b.now(), thread)
                .apply { isRead = true }
            to.mapNotNull { b.account(it) }.forEach { deliver(it, name, me.email, str("subject").orEmpty(), str("text").orEmpty(), str("html"), thread) }
            json("ok" to true)
        }
    }
}
