/*
 * An admin selects products on the price-label screen, prints them, and the test compares the
 * printer's raw output with what the app's own `EscPos` builder produces. `PairedPrinter` captures
 * everything written to the printer as a string. `printSelected` reports where each job begins in
 * that string, so the second print, made with QR codes set to the staff URL, can be parsed on its
 * own. The 320dp-wide screen is the narrow layout the labels screen is checked in.
 */
package welnoRix.pewang.company

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import welnoRix.pewang.company.printing.EscPos
import welnoRix.pewang.company.printing.PriceLabelPrintItem

/** An admin picks two products (one with 2 copies), previews and prints three labels; then with the staff-URL QR. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h1400dp")
class PriceLabelsTest {
    private val env = AppEnvironment()
    private val printer = PairedPrinter()
    private val app = createAndroidComposeRule<MainActivity>()
    private val context get() = ApplicationProvider.getApplicationContext<HazmyPosApp>()
    private val admin = SignedIn("usr_brian", "Brian Otieno", "admin")

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(env).around(admin).around(printer).around(app)

    /**
     * Narrows the search until exactly one "Add copy" button is left, so the taps land on the
     * intended product.
     */
    private fun addCopies(search: String, product: String, copies: Int) {
        app.onNode(hasText("Search products") and hasSetTextAction()).performTextReplacement(search)
        app.waitUntil(5_000) { app.onAllNodesWithContentDescription("Add copy").fetchSemanticsNodes().size == 1 }
        assertTrue(product in app.screenTexts())
        repeat(copies) { app.onNodeWithContentDescription("Add copy").performClick() }
    }

    private fun printSelected(): Int {
        // The printer's output length is taken before printing, so the caller can look only at
        // bytes written by this job.
        val before = printer.printed.length
        // Three labels: one sugar plus two bread copies.
        app.onNodeWithText("PRINT SELECTED (3)").performClick()
        app.waitForText("Label Preview")
        app.onNodeWithText("PRINT").performClick()
        app.waitForText("Printed 3 label(s)")
        return before
    }

    @Test
    fun threeLabelsPrintedWithTheirSkusPricesAndQr() {
        app.waitUntil(20_000) { app.onAllNodesWithContentDescription("Settings").fetchSemanticsNodes().isNotEmpty() }
        app.onNodeWithContentDescription("Settings").performClick()
        app.waitForText("Price labels")
        // The second "Open" entry in Settings leads to the price labels.
        app.onAllNodes(hasText("Open") and hasClickAction())[1].performScrollTo().performClick()
        app.waitForText("White Bread 400g")
        addCopies("sugar", "Sugar 1kg", 1)
        addCopies("BRD", "White Bread 400g", 2)
        // Clearing the search does not drop the selection; the button still reads three labels.
        app.onNode(hasText("Search products") and hasSetTextAction()).performTextReplacement("")
        app.waitForText("Basmati Rice 2kg")
        app.saveScreen("target/screens/price-labels.png")

        printSelected()
        val config = runBlocking { context.container.storeConfigRepository.load() }
        // Built with the same config and store name the app uses, so any difference comes from
        // what was printed, not from layout settings; prices are in cents, so 16000 is KSh 160.00.
        val expected = EscPos.buildPriceLabels(
            listOf(
                PriceLabelPrintItem("Sugar 1kg", "SUG-1KG", 16000, 1, "6161100000011"),
                PriceLabelPrintItem("White Bread 400g", "BRD-400", 6000, 2, "6161100000035"),
            ),
            config, config.storeName,
        ).toString(Charsets.ISO_8859_1)
        // Printing is asynchronous, so the test waits for at least as much output as expected
        // before comparing.
        app.waitUntil(5_000) { printer.printed.length >= expected.length }
        assertEquals(expected, printer.printed)

        app.onNodeWithText("Staff URL").performClick()
        val from = printSelected()
        val url = "http://127.0.0.1:54322/pos?scan="
        // Waits for this job's closing sequence, after more than ten new chars, so the parse below
        // never sees a half-written job.
        app.waitUntil(5_000) { printer.printed.endsWith("\u001dV\u0000") && printer.printed.length > from + 10 }
        // Captures each QR payload between the marker sequences; the match is non-greedy so it
        // stops at the first closing sequence, and DOT_MATCHES_ALL lets the two wildcard length
        // chars be any byte.
        val qr = Regex("\u001d\\(k..1P0(.*?)\u001d\\(k\u0003\u00001Q0", RegexOption.DOT_MATCHES_ALL).findAll(printer.printed.substring(from)).map { it.groupValues[1] }.toList()
        // One QR per printed label, so bread appears twice, each its product id appended to the
        // staff URL.
        assertEquals(listOf("prod_sugar_1kg", "prod_bread_400", "prod_bread_400").map { url + it }, qr)
    }
}
