package com.velrevik.vault

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class GateTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun withoutHubServicesTheNeedServicesScreenStaysAfterRetry() {
        val title = rule.activity.getString(R.string.need_services_title)
        rule.onNodeWithText(title).assertIsDisplayed()
        rule.onNodeWithText(rule.activity.getString(R.string.retry)).performClick()
        rule.waitForIdle()
        rule.onNodeWithText(title).assertIsDisplayed()
    }
}
