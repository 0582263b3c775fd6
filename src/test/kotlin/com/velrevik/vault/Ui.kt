package com.velrevik.vault

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.performTextReplacement

/** Waits until [text] shows (the app's calls go to the stand-in on other threads). */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false): SemanticsNodeInteraction {
    // On timeout the first root's semantics tree is printed, then the same error is rethrown.
    runCatching { waitUntil(20_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() } }
        .onFailure { println(onAllNodes(androidx.compose.ui.test.isRoot())[0].printToString()); throw it }
    // Returns the first match, even when several nodes carry the text.
    return onAllNodesWithText(text, substring)[0]
}

/**
 * True only when no node, in the merged tree, carries the text.
 */
fun ComposeTestRule.gone(text: String) = onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()

/** Types into the [index]th text field on screen. */
fun ComposeTestRule.type(index: Int, text: String) {
    // The index counts every text field on screen, in tree order, so it shifts when fields are
    // added or removed.
    onAllNodes(hasSetTextAction())[index].performTextInput(text)
    waitForIdle()
}

fun ComposeTestRule.node(text: String) = onNodeWithText(text)

/** Replaces the text of the [index]th text field. */
fun ComposeTestRule.retype(index: Int, text: String) {
    // Replaces the whole text, where [type] appends.
    onAllNodes(hasSetTextAction())[index].performTextReplacement(text)
    waitForIdle()
}

/** Scrolls [text] into view where it sits in a scrolling column, then taps it. */
fun ComposeTestRule.tap(text: String) {
    // performScrollTo fails outside a scrolling container; that failure is ignored and the tap
    // happens anyway.
    onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()
    waitForIdle()
}

fun SemanticsNodeInteraction.assertIsNotEnabledNode() = assert(androidx.compose.ui.test.isNotEnabled())
