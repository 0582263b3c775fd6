package com.velrevik.vault

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/**
 * The start: plays the host (backend stand-in, Hub Services, one signed-in account), launches
 * MainActivity and saves what the screen shows to target/start.png. Not part of the test run:
 * `mvn test -Dtest=Start`.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() = Host().use { host ->
        host.installHub()
        host.signUp("ada@example.com")
        val activity = host.launch().get()
        val title = activity.getString(R.string.setup_title)
        // Waits on the rule directly, with its own 30 s limit rather than waitForText's 20 s.
        compose.waitUntil(30_000) { compose.onAllNodesWithText(title).fetchSemanticsNodes().isNotEmpty() }
        // Taken only once the title shows, so the window has been laid out and has a size.
        host.screenshot(activity, File("target/start.png"))
        println("Saved target/start.png showing: $title")
    }
}
