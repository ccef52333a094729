/*
 * Runs cashier sign-in on MainActivity under Robolectric, with the app environment set up by the
 * outer rule before the activity starts. Each test picks a name from the cashier list and enters
 * digits by clicking the keypad buttons. It then reads the session store's active cashier id: null
 * means the PIN was refused and no session was written.
 */
package welnoRix.pewang.company

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Cashier sign-in against the store stand-in: active cashiers listed, PIN refused or accepted, POS opened. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SignInTest {
    private val app = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppEnvironment()).around(app)

    /**
     * Each digit is clicked as its own text node, so the keypad must show one button per digit.
     */
    private fun typePin(pin: String) = pin.forEach { app.onNodeWithText("$it").performClick() }

    private fun signedInId(): String? =
        runBlocking { (app.activity.application as HazmyPosApp).container.sessionStore.activeCashierIdFlow.first() }

    /**
     * Both conditions must hold: a stored id alone could come before the PIN screen has gone.
     */
    private fun waitForPos() =
        app.waitUntil(20_000) { signedInId() != null && "Enter your 4-digit PIN" !in app.screenTexts() }

    @Test
    fun hashedPinWrongIsRefusedRightOpensPos() {
        app.waitForText("Amina Wanjiru")
        val texts = app.screenTexts()
        assertTrue(texts.toString(), "Brian Otieno" in texts)
        // Only the listed names may appear here, so Carol Mutua must be missing from the list.
        assertFalse(texts.toString(), "Carol Mutua" in texts)
        app.saveScreen("target/screens/signin-list.png")

        app.onNodeWithText("Amina Wanjiru").performClick()
        // One digit away from the PIN accepted below, so this attempt must be refused and leave no
        // session.
        typePin("1235")
        app.waitForText("PIN is incorrect")
        app.saveScreen("target/screens/signin-pin.png")
        assertEquals(null, signedInId())

        typePin("1234")
        waitForPos()
        assertEquals("usr_amina", signedInId())
        assertFalse("Who is selling?" in app.screenTexts())
    }

    @Test
    fun cashierWithoutStoredPinIsRefusedEveryPin() {
        app.waitForText("Dan Kamau")
        app.onNodeWithText("Dan Kamau").performClick()
        // A cashier with no stored PIN has nothing to match, so even 0000 is refused.
        typePin("0000")
        app.waitForText("PIN is incorrect")
        assertEquals(null, signedInId())
    }
}
