package com.zalrolio.canada

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
class AppTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun startShowsLogoThenLoginScreen() {
        compose.mainClock.autoAdvance = false
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithContentDescription("K-TV").assertExists()
        compose.mainClock.autoAdvance = true
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Вход по логину").fetchSemanticsNodes().isNotEmpty() }
    }
}
