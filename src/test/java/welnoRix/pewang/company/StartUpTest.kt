package welnoRix.pewang.company

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J1/J2 with the store server unreachable: the splash, then setup with the reason; Retry runs start-up again. */
@RunWith(RobolectricTestRunner::class)
class StartUpTest {
    private val app = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppEnvironment(withServers = false)).around(app)

    @Test
    fun withoutStoreServerSetupShowsReasonAndRetryGoesBackThroughSplash() {
        app.mainClock.autoAdvance = false
        assertTrue("HAZMYPOS" in app.screenTexts())
        app.mainClock.autoAdvance = true
        app.waitForText("Setup needed")
        app.waitForText("Retry")
        val texts = app.screenTexts()
        assertTrue(texts.toString(), texts.any { it.contains("Failed to connect") })

        app.mainClock.autoAdvance = false
        app.onNodeWithText("Retry").performClick()
        var frames = 0
        while ("HAZMYPOS" !in app.screenTexts() && frames++ < 100) app.mainClock.advanceTimeByFrame()
        assertTrue("HAZMYPOS" in app.screenTexts())
        app.mainClock.autoAdvance = true
        app.waitForText("Retry")
    }
}
