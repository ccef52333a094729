/*
 * Makes cash sales through POS and checks the receipt screen, printing and sending to the
 * customer. `PairedPrinter(remembered = false)` starts with no printer picked, so the first sale
 * checks that nothing prints and no printer message appears. The test then grants Bluetooth
 * permissions and connects through the app's printer manager, so the next sale prints by itself
 * and Print adds a second copy. Messages sent to the customer are read from the integrations
 * outbox, and their order and text are checked.
 */
package welnoRix.pewang.company

import android.Manifest
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import welnoRix.pewang.company.data.model.CartState
import welnoRix.pewang.company.ui.CartHolder

/**
 * The receipt of a cash sale made on POS; with no printer picked nothing prints and no error shows,
 * with one picked it prints by itself and Print makes another copy; send by SMS and WhatsApp, new sale.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h1400dp")
class ReceiptTest {
    private val env = AppEnvironment()
    private val app = createAndroidComposeRule<MainActivity>()
    /**
     * With `remembered = false` the app starts with no printer picked, which the first sale
     * depends on.
     */
    private val printer = PairedPrinter(remembered = false)
    private val signedIn = SignedIn("usr_amina", "Amina Wanjiru")

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(env).around(signedIn).around(printer).around(app)

    private fun sell(product: String, quickTender: String) {
        app.checkout(product, quickTender)
        // "New sale" appears on the receipt screen, so this returns once the receipt is showing.
        app.waitForText("New sale")
    }

    private fun tapAndWait(button: String, text: String) {
        // Waits up to 5 s for the button to become enabled before clicking it.
        app.waitUntil(5_000) { app.onAllNodes(hasText(button) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        app.onNodeWithText(button).performClick()
        app.waitForText(text)
    }

    @Test
    fun receiptShowsTheSalePrintsSendsAndStartsANewSale() {
        sell("Sugar 1kg", "KSh 200.00")
        // The first sale has no customer phone, so SMS reports that it is missing.
        tapAndWait("SMS", "Customer phone is missing")
        assertTrue(app.screenTexts().none { it.contains("printer", ignoreCase = true) })
        assertEquals("", printer.printed)
        tapAndWait("New sale", "Cart is empty")

        // The printer is picked, as in Settings: the next receipt prints by itself.
        val context = ApplicationProvider.getApplicationContext<HazmyPosApp>()
        // The Bluetooth permissions are granted before the app reads its bonded devices.
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        val manager = context.container.printer
        // `single` fails unless exactly one bonded device carries the printer's name; `connect`
        // must return true.
        assertTrue(runBlocking { manager.connect(manager.adapter()!!.bondedDevices.single { it.name == printer.name }) })
        app.waitForText("White Bread 400g")
        // The phone is typed on POS before the sale, so the receipt's SMS and WhatsApp have a
        // number to send to.
        app.onNode(hasText("Customer phone") and hasSetTextAction()).performTextInput("0712345678")
        sell("White Bread 400g", "KSh 100.00")
        val receiptNo = CartHolder.lastSale!!.receiptNo
        app.waitForText("Receipt printed automatically")
        // The printed job starts with the asserted sequence and contains this sale's receipt
        // number.
        assertTrue(printer.printed, printer.printed.startsWith("\u001b@") && receiptNo in printer.printed)
        // Marks where the automatic print ends, so the check below only looks at the copy made by
        // Print.
        val copy = printer.printed.length
        val texts = app.screenTexts()
        // Bread at KSh 60 paid with KSh 100 in cash leaves KSh 40 change.
        listOf("Synced to the store", "Receipt $receiptNo", "White Bread 400g", "KSh 60.00", "CASH", "KSh 100.00", "Change", "KSh 40.00")
            .forEach { assertTrue("$it in $texts", it in texts) }
        app.saveScreen("target/screens/receipt.png")

        tapAndWait("Print", "Receipt sent to printer")
        app.waitUntil(5_000) { receiptNo in printer.printed.substring(copy) }
        tapAndWait("SMS", "Receipt sent via SMS")
        tapAndWait("WhatsApp", "Receipt sent via WhatsApp")
        val toCustomer = env.integrations!!.outbox.filter { it.getString("to") == "0712345678" }
        // One message on each channel, in the order the buttons were tapped: SMS, then WhatsApp.
        assertEquals(listOf("sms", "whatsapp"), toCustomer.map { it.getString("channel") })
        toCustomer.forEach { assertTrue(it.getString("message"), receiptNo in it.getString("message")) }

        tapAndWait("New sale", "Cart is empty")
        assertEquals(CartState(), CartHolder.cart.value)
    }
}
