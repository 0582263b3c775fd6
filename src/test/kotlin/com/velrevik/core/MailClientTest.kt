/*
 * Runs one mailbox through MailApi and LabelsApi against the Backend that Stand starts. After each
 * action it checks that later lists and folder counts reflect it. Messages are put in place with
 * the backend's own deliver, which returns null when delivery is refused, so the test chooses
 * sender, thread and bodies itself; every other step goes over HTTP through the clients. The
 * single test depends on its order: unread counts, folder membership and the blocked-sender check
 * each rest on the steps before them.
 */
package com.velrevik.core

import com.velrevik.core.model.MailFolder
import com.velrevik.core.network.LabelsApi
import com.velrevik.core.network.MailApi
import com.velrevik.core.network.dto.SendRequest
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Mail lists, threads, contents, counts, flags, moves, sending, blocking and labels. */
class MailClientTest {
    private val stand = Stand()

    @After fun close() = stand.close()

    @Test
    fun mailboxActionsShowInLaterListsAndCounts() = runBlocking {
        val ada = stand.signUp("ada@example.com")
        val bob = stand.signUp("bob@example.com", first = "Bob")
        val account = stand.backend.account("ada@example.com")!!
        val mail = MailApi(stand.client(ada))
        val hello = stand.backend.mail.deliver(account, "Carol", "carol@example.net", "Hello", "Plain words")!!
        // Passing the first message's threadId puts both messages in one thread, which is why
        // thread() returns 2 below; this one has both a text and an HTML body.
        val news = stand.backend.mail.deliver(account, "News", "news@example.net", "Weekly", "text", "<p>Weekly</p>", threadId = hello.threadId)!!

        assertEquals(setOf("Hello", "Weekly"), mail.list("inbox").map { it.subject }.toSet())
        // The second argument narrows the listing to messages matching the query, here only the
        // second delivery.
        assertEquals(listOf("Weekly"), mail.list("inbox", "weekly").map { it.subject })
        assertEquals(2, mail.thread(hello.threadId).size)
        // A delivery made with text only comes back with a null html.
        assertEquals("Plain words" to null, mail.content(hello.id).let { it.text to it.html })
        assertEquals("<p>Weekly</p>", mail.content(news.id).html)
        // Both deliveries start unread, so the inbox count is 2.
        assertEquals(2, mail.folderCounts().unreadFor(MailFolder.Inbox))

        mail.markRead(hello.id, true)
        mail.toggleStar(hello.id)
        mail.toggleImportant(news.id)
        // Marking one message read takes the count from 2 to 1.
        assertEquals(1, mail.folderCounts().unreadFor(MailFolder.Inbox))
        assertEquals(listOf("Hello"), mail.list("starred").map { it.subject })
        assertTrue(mail.list("inbox").single { it.id == news.id }.isImportant)
        // Reading the whole thread also marks the second message read, so the count reaches 0.
        mail.markThreadRead(hello.threadId)
        mail.muteThread(hello.threadId)
        assertEquals(0, mail.folderCounts().unreadFor(MailFolder.Inbox))

        // The snooze time is an ISO-8601 instant one hour ahead; together with the move to spam
        // this leaves the inbox empty.
        mail.snooze(news.id, Instant.now().plusSeconds(3600).toString())
        mail.move(hello.id, "spam")
        assertEquals(emptyList<String>(), mail.list("inbox").map { it.subject })
        assertEquals(listOf("Hello"), mail.list("spam").map { it.subject })
        // The first delete moves the message to trash.
        mail.delete(hello.id)
        assertEquals(listOf("Hello"), mail.list("trash").map { it.subject })
        // Deleting a message already in trash removes it, so trash ends up empty.
        mail.delete(hello.id)
        assertEquals(emptyList<String>(), mail.list("trash").map { it.subject })

        mail.send(SendRequest("bob@example.com", "Lunch?", "At noon"))
        assertEquals(listOf("Lunch?"), mail.list("sent").map { it.subject })
        // The recipient's senderLabel is built from the sender's registered first and last names.
        assertEquals("Ada Tester", MailApi(stand.client(bob)).list("inbox").single().senderLabel)
        mail.blockSender("carol@example.net")
        // Once the address is blocked, deliver refuses it and returns null.
        assertNull(stand.backend.mail.deliver(account, "Carol", "carol@example.net", "Again", "..."))

        val labels = LabelsApi(stand.client(ada))
        assertTrue(labels.create("Work/Clients", "#ff0000"))
        // A label path that already exists is refused with false.
        assertFalse(labels.create("Work/Clients"))
        val label = labels.list().single()
        // A slash-separated path gives the last segment as leafName and a depth of 1 for one
        // parent.
        assertEquals("Clients" to 1, label.leafName to label.depth)
        assertTrue(labels.apply(label.id, news.id))
        // An unknown message id makes apply return false.
        assertFalse(labels.apply(label.id, "m-unknown"))
        // The label's count reflects the one message it was applied to.
        assertEquals(1, labels.list().single().count)
    }
}
