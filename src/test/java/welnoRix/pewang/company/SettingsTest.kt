/*
 * Runs MainActivity's Settings screen under Robolectric on a narrow, tall screen, with the
 * environment, a signed-in admin and a paired printer set up by rules before the compose rule
 * launches the activity. Each test gets in through openSettings and acts through tap. It then
 * checks results both on screen and in the app's container, reached through the application
 * context: the printer's auto-cut flow, the product cache and the session store. The long test
 * must run in its written order, because each step starts from the state the one before it left.
 */
package welnoRix.pewang.company

import android.Manifest
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import welnoRix.pewang.company.data.local.SessionStore

/** Pick the paired printer (permission asked), connect, test print, auto-cut kept, disconnect; refresh; sign out; admin cards by role. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h1400dp")
class SettingsTest {
    private val env = AppEnvironment()
    /**
     * The test reads this printer's name and everything written to it as printed.
     */
    private val printer = PairedPrinter(remembered = false)
    private val app = createAndroidComposeRule<MainActivity>()
    /**
     * Read again on each use, so every access returns the current application object.
     */
    private val context get() = ApplicationProvider.getApplicationContext<HazmyPosApp>()
    private val admin = SignedIn("usr_brian", "Brian Otieno", "admin")

    /**
     * RuleChain sets up the outer rules first, so the environment, the admin session and the
     * printer are in place before MainActivity starts, and they are torn down in reverse order.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(env).around(admin).around(printer).around(app)

    /**
     * Requiring a click action skips plain labels that carry the same text, and [0] takes the
     * first match when several buttons share it. Scrolling first brings a card below the fold into
     * view before the click.
     */
    private fun tap(text: String) {
        app.waitForText(text)
        app.onAllNodes(hasText(text) and hasClickAction())[0].performScrollTo().performClick()
    }

    private fun openSettings() {
        // Start-up may take a while before the Settings button exists, so this waits up to 20 s;
        // the sign-out card then confirms that the screen has opened.
        app.waitUntil(20_000) { app.onAllNodesWithContentDescription("Settings").fetchSemanticsNodes().isNotEmpty() }
        app.onNodeWithContentDescription("Settings").performClick()
        app.waitForText("Sign out of POS")
    }

    @Test
    fun printerRefreshSignOutAndAdminCards() {
        openSettings()
        app.waitForText("Price labels")
        assertTrue("Products" in app.screenTexts())

        tap("Pick device…")
        // Robolectric records the last permission request; the !! fails the test at once if
        // picking a device asked for nothing.
        val asked = shadowOf(app.activity).lastRequestedPermission!!
        assertEquals(setOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN), asked.requestedPermissions.toSet())
        shadowOf(context).grantPermissions(*asked.requestedPermissions)
        // IntArray(2) holds two zeros, and 0 is PERMISSION_GRANTED, so both permissions are
        // reported as granted to the activity's callback.
        app.runOnUiThread { app.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(2)) }
        app.waitForText("Pick printer")
        // A smaller top means higher on screen, so the next assertion checks that the printer's
        // row sits above the headset's row.
        val top = { text: String -> app.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top }
        assertTrue("likely printers first", top(printer.name) < top("Headset"))
        // Given the order just checked, the first Connect button belongs to the paired printer.
        app.onAllNodesWithText("Connect")[0].performClick()
        app.waitForText("Connected: ${printer.name}")

        tap("Test")
        // Polls for up to 5 s until the printed output ends with that control tail, so the text
        // assertion runs only after it has arrived.
        app.waitUntil(5_000) { printer.printed.endsWith("\u001dV\u0000") }
        assertTrue(printer.printed, "PRINTER TEST" in printer.printed && "Hazmy Mini Mart" in printer.printed)
        tap("On")
        app.waitForText("Off")
        app.runOnUiThread { app.activity.onBackPressedDispatcher.onBackPressed() }
        // Leaving and reopening Settings shows that Off was kept and not just drawn.
        openSettings()
        app.waitForText("Off")
        assertFalse(runBlocking { context.container.printer.autoCutFlow.first() })
        app.saveScreen("target/screens/settings.png")
        tap("Disconnect")
        app.waitForText("Pick device…")
        assertFalse(app.screenTexts().any { it.startsWith("Connected") })

        // Emptying the cache means only the Refresh below can fill it again.
        runBlocking { context.container.database.cachedProducts().clear() }
        tap("Refresh")
        // Polls up to 10 s until the product repository counts exactly 5 cached rows.
        app.waitUntil(10_000) { runBlocking { context.container.productRepository.cacheCount() } == 5 }

        // Signing out returns to the cashier list and clears the stored active cashier id.
        tap("Sign out")
        app.waitForText("Amina Wanjiru")
        assertNull(runBlocking { context.container.sessionStore.activeCashierIdFlow.first() })
        app.runOnUiThread { app.activity.onBackPressedDispatcher.onBackPressed() }
        // Stops on either outcome, finishing or Settings coming back, so the assertion below can
        // tell which one happened.
        app.waitUntil { app.activity.isFinishing || "Sign out of POS" in app.screenTexts() }
        assertTrue(app.activity.isFinishing)
    }

    @Test
    fun cashierSeesNoAdminCards() {
        // Waits for the POS to open, so the session written below replaces the admin session
        // instead of racing start-up.
        app.waitForText("Checkout")
        // A new SessionStore on the same context writes a cashier role directly, without going
        // through sign-in.
        runBlocking { SessionStore(context).setActiveCashier("usr_amina", "Amina Wanjiru", "cashier") }
        openSettings()
        app.waitForText("Current: Amina Wanjiru")
        val texts = app.screenTexts()
        // The screen texts serve as the failure message, so a failed run shows what was actually
        // on screen.
        assertTrue(texts.toString(), "Products" !in texts && "Price labels" !in texts)
    }
}
