/*
 * Launches the app once under Robolectric with native graphics and waits for start-up to leave the
 * splash. It then prints the reached screen's texts and saves it as an image.
 */
package welnoRix.pewang.company

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start (see README): the stand-in servers, then MainActivity under Robolectric. Prints
 * the texts of the screen that start-up reaches and writes it to target/start.png.
 * `-Dstubs=none` starts the app with nothing else running.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    /**
     * The servers start unless the stubs system property is exactly "none"; an unset property also
     * starts them.
     */
    private val environment = AppEnvironment(withServers = System.getProperty("stubs") != "none")
    private val app = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(environment).around(app)

    @Test
    fun start() {
        // The splash hands over once start-up has decided where to go.
        app.waitUntil(60_000) { "HAZMYPOS" !in app.screenTexts() }
        val texts = app.screenTexts()
        println("==== screen ====")
        texts.forEach { println(it) }
        println("================")
        app.saveScreen("target/start.png")
        println("screen written to target/start.png")
    }
}
