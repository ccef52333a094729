/*
 * Checks the POS and Scan screens against the seeded five-product catalog: listing, search, cart
 * edits, held orders and scanning by code. The helpers scroll the lazy product list through its
 * scroll-to-index semantics before acting, because off-screen items are not composed and cannot be
 * clicked. Expected totals come from the seeded prices: sugar KSh 160, milk KSh 65, bread KSh 60,
 * rice KSh 500. Cart contents are read straight from `CartHolder.cart`, so the tests check the
 * shared cart state and not only what the screen shows.
 */
package welnoRix.pewang.company

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.pressKey
import kotlinx.coroutines.flow.first
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import welnoRix.pewang.company.data.model.CartState
import welnoRix.pewang.company.ui.CartHolder

/** POS and Scan, signed in as Amina, against the store stand-in's seeded catalog. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PosTest {
    private val env = AppEnvironment()
    private val app = createAndroidComposeRule<MainActivity>()

    private val signedIn = SignedIn("usr_amina", "Amina Wanjiru")

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(env).around(signedIn).around(app)

    /** Scrolls the POS list to [text], waiting for it to be there at all. */
    private fun show(text: String) = app.waitUntil(20_000) {
        runCatching { app.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text, substring = true)) }.isSuccess
    }

    private fun toEnd() {
        // Scrolling by 1e6 px goes far past any content, so the list settles at its end, where the
        // held orders sit.
        app.onNode(hasScrollToIndexAction()).performSemanticsAction(SemanticsActions.ScrollBy) { it(0f, 1e6f) }
    }

    /**
     * The scroll comes first because an item outside the viewport has no node to click.
     */
    private fun tap(text: String) { show(text); app.onNodeWithText(text).performClick() }

    private fun tapIcon(description: String) {
        // Unlike `show`, this does not wait; it expects the icon's row to exist already.
        app.onNode(hasScrollToIndexAction()).performScrollToNode(hasContentDescription(description))
        app.onNodeWithContentDescription(description).performClick()
    }

    @Test
    fun j4CatalogShowsActiveProductsSearchesAndKeepsSavedItemsOffline() {
        app.waitForText("Sugar 1kg")
        listOf("Sugar 1kg", "Fresh Milk 500ml", "White Bread 400g", "Bar Soap 200g", "Basmati Rice 2kg").forEach { show(it) }
        // Only checks that a KSh 450.00 price appears somewhere in the list.
        show("KSh 450.00")
        app.saveScreen("target/screens/pos-catalog.png")
        val search = app.onNode(hasText("Search products"))
        // No product matches "tea", so the empty-result text shows.
        search.performTextInput("tea")
        app.waitForText("No product matches")
        search.performTextReplacement("milk")
        // Waits for the milk filter to drop sugar from the list before checking that milk stayed.
        app.waitUntil { "Sugar 1kg" !in app.screenTexts() }
        assertTrue("Fresh Milk 500ml" in app.screenTexts())
        // The search is cleared so the offline refresh below is checked against the full saved
        // list.
        search.performTextReplacement("")

        env.store!!.stop()
        app.onNodeWithContentDescription("Refresh products").performClick()
        // The refresh fails with the store stopped, yet the previously loaded items still show.
        app.waitForText("Could not refresh products. Showing saved items.")
        show("Basmati Rice 2kg")
    }

    @Test
    fun j5CartAddChangeRemoveClearAndCustomer() {
        // Tapping a SKU adds that product, so sugar twice and milk once make 3 items: 2 × 160 + 65
        // = 385.
        tap("SUG-1KG"); tap("MLK-500"); tap("SUG-1KG")
        app.waitForText("Total KSh 385.00")
        assertTrue(app.screenTexts().toString(), "3 item(s)" in app.screenTexts())
        // A second milk and no sugar gives 2 × 65 = 130.
        tapIcon("More Fresh Milk 500ml")
        tapIcon("Remove Sugar 1kg")
        app.waitForText("Total KSh 130.00")
        show("Customer name")
        app.onNode(hasText("Customer name") and hasSetTextAction()).performTextInput("Mama Njeri")
        show("Notes")
        app.onNode(hasText("Notes") and hasSetTextAction()).performTextInput("deliver at 5")
        // The typed fields are written into the shared cart state, not only into the text fields.
        assertEquals("Mama Njeri", CartHolder.cart.value.customerName)
        assertEquals("deliver at 5", CartHolder.cart.value.notes)
        app.saveScreen("target/screens/pos-cart.png")

        tap("Clear")
        app.waitForText("Cart is empty")
        assertTrue("Total KSh 0.00" in app.screenTexts())
        // Equal to a fresh `CartState()`, so Clear resets the customer name and notes as well as
        // the lines.
        assertEquals(CartState(), CartHolder.cart.value)
    }

    @Test
    fun j6HoldRecallAndDeleteHeldOrders() {
        // Sugar 160 + bread 60 = 220.
        tap("SUG-1KG"); tap("BRD-400")
        show("Customer name")
        app.onNode(hasText("Customer name") and hasSetTextAction()).performTextInput("Mama Njeri")
        app.waitForText("Total KSh 220.00")
        tap("Hold")
        app.waitForText("Cart is empty")
        // After Hold empties the cart, the held order appears in the list labelled with its
        // customer name.
        show("Mama Njeri")
        tap("SOP-200")
        tap("Hold")
        // Held orders sit at the bottom of the list, so each poll scrolls to the end before
        // counting the Recall buttons.
        app.waitUntil { toEnd(); app.onAllNodesWithText("Recall").fetchSemanticsNodes().size == 2 }

        // Newest first: the soap order on top, Mama Njeri's below.
        app.onAllNodesWithText("Recall")[1].performClick()
        app.waitForText("Total KSh 220.00")
        assertEquals("Mama Njeri", CartHolder.cart.value.customerName)
        // The recalled cart keeps its lines in the order they were added.
        assertEquals(listOf("prod_sugar_1kg", "prod_bread_400"), CartHolder.cart.value.lines.map { it.product.id })
        toEnd()
        app.saveScreen("target/screens/pos-held.png")
        // The recalled order has already left the held list, so index 0 is the soap order; once it
        // is deleted no Recall button remains.
        app.onAllNodesWithContentDescription("Delete held order")[0].performClick()
        app.waitUntil { toEnd(); app.onAllNodesWithText("Recall").fetchSemanticsNodes().isEmpty() }
        // Mama Njeri still shows through the recalled cart's customer field, and the cart keeps
        // its 2 items.
        assertTrue("Mama Njeri" in app.screenTexts())
        assertEquals(2, CartHolder.cart.value.itemCount)
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun j7ScanAddsBySkuBarcodeAndLabelUrlAndRefusesUnknown() {
        app.waitForText("Sugar 1kg")
        app.onNodeWithContentDescription("Scan").performClick()
        // The Scan screen reports how many products the device has cached, here all five.
        app.waitForText("5 products on this device")
        val field = app.onNode(hasText("Code") and hasSetTextAction())
        // Typing a code and pressing Enter submits it as a scan.
        fun scan(code: String) { field.performTextInput(code); field.performKeyInput { pressKey(Key.Enter) } }

        // The lower-case "sug-1kg" still adds Sugar 1kg, so SKU matching ignores case.
        scan("sug-1kg")
        app.waitForText("Added Sugar 1kg")
        scan("6161100000028")
        app.waitForText("Added Fresh Milk 500ml")
        // A label URL is matched by the product id in its `p` query parameter.
        scan("https://shop.hazmy.example/label?p=prod_bread_400")
        app.waitForText("Added White Bread 400g")
        scan("0000000000000")
        app.waitForText("No product matches \"0000000000000\"")
        app.saveScreen("target/screens/scan.png")

        app.onNodeWithText("Back to sale").performClick()
        // One each of sugar, milk and bread: 160 + 65 + 60 = 285.
        app.waitForText("Total KSh 285.00")
        assertEquals(3, CartHolder.cart.value.itemCount)
    }
}
