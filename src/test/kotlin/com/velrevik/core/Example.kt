/*
 * Shows the core library in use by a caller. Host owns the backend and is closed by `use` when the
 * lambda returns, so signing up, mailing and capturing the screen all have to happen inside it.
 * The mail calls run inside runBlocking, and the send finishes before the inbox is listed, so the
 * listing already holds the new message. The panel is captured only after its full-name text shows
 * up, so the image contains the loaded user rather than an empty first frame.
 */
package com.velrevik.core

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.velrevik.core.accountpanel.AccountPanel
import com.velrevik.core.designsystem.VelrevikTheme
import com.velrevik.core.network.HttpClientFactory
import com.velrevik.core.network.MailApi
import com.velrevik.core.network.dto.SendRequest
import com.velrevik.vault.Host
import com.velrevik.vault.waitForText
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.annotation.GraphicsMode

/**
 * An example of the core library from a caller's side: one signed-in account sends itself a mail,
 * prints its inbox, and its account panel is saved to target/panel.png. Not part of the test run:
 * `mvn test -Dtest=Example`.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Example {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun example() = Host().use { host ->
        val session = host.signUp("ada@example.com")
        // The client gets its token through a lambda that reads the signed-up session, so every
        // request is made as that account.
        val mail = MailApi(HttpClientFactory.create("https://mail.appmaker.example/api") { session.token })
        val inbox = runBlocking {
            // The message is addressed to the sender's own email, which is why it shows up in the
            // inbox listed next.
            mail.send(SendRequest(session.user.email, "Hello from the core library", "Sent with MailApi."))
            mail.list("inbox")
        }
        inbox.forEach { println("Inbox: ${it.senderLabel} <${it.fromEmail}>: ${it.subject}") }

        // setup() takes the activity through its creation lifecycle, so setContent has a live
        // window to compose into.
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { VelrevikTheme { AccountPanel(session.user.email, onSwitch = {}, onAdd = {}, onManageDevice = {}) } }
        val name = "${session.user.firstName} ${session.user.lastName}"
        // Waits until the panel has fetched and shown the user's first and last name.
        compose.waitForText(name)
        // The path is relative to the working directory the test runs in.
        host.screenshot(activity, File("target/panel.png"))
        println("Saved target/panel.png showing: $name")
    }
}
