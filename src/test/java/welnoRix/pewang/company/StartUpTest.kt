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
import stubs.StoreServer

/**
 * Start-up with the store server unreachable: the splash, then setup with the reason; Retry runs start-up again,
 * and reaches sign-in once the server is up.
 */
@RunWith(RobolectricTestRunner::class)
class StartUpTest {
    private val app = createAndroidComposeRule<MainActivity>()

    private val env = AppEnvironment(withServers = false)

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(env).around(app)

    @Test
    fun withoutStoreServerSetupShowsReasonAndRetryGoesBackThroughSplash() {
        // With the clock paused, the first frame can be checked before start-up moves past the
        // splash.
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
        // The && skips the counter once the splash is seen, so this advances at most 100 frames
        // one at a time looking for it.
        while ("HAZMYPOS" !in app.screenTexts() && frames++ < 100) app.mainClock.advanceTimeByFrame()
        assertTrue("HAZMYPOS" in app.screenTexts())
        app.mainClock.autoAdvance = true
        // With the clock running again, start-up fails once more and the Retry button returns.
        app.waitForText("Retry")
    }

    @Test
    fun retryAfterStoreServerComesUpReachesSignIn() {
        app.waitForText("Retry")
        env.store = StoreServer().start()
        app.onNodeWithText("Retry").performClick()
        app.waitForText("Amina Wanjiru")
    }
}

/** Start-up with the store server up and a cashier kept from before: start-up skips sign-in and opens POS. */
@RunWith(RobolectricTestRunner::class)
class StartSignedInTest {
    private val app = createAndroidComposeRule<MainActivity>()
    private val storedCashier = SignedIn("usr_amina", "Amina Wanjiru")

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppEnvironment()).around(storedCashier).around(app)

    @Test
    fun withCashierStoredStartUpOpensPos() {
        // Waits up to 20 s for the splash to go; the check below then confirms that neither
        // sign-in nor setup was shown.
        app.waitUntil(20_000) { "HAZMYPOS" !in app.screenTexts() }
        val texts = app.screenTexts()
        assertTrue(texts.toString(), texts.none { it == "Sign in" || it == "Setup needed" })
    }
}
