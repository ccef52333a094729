/*
 * Robolectric UI tests that drive checkout through MainActivity against the local store and
 * integrations servers, then check what those servers recorded. Each test builds a cart on POS
 * with cartOnPos and acts on the checkout screen. completeSale then presses the enabled Complete
 * sale button and waits for a new hazmy_sales row. Amounts on the recorded sale are in minor
 * units, a hundred per shilling, so KSh 380 appears as 38000.
 */
package welnoRix.pewang.company

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isNotEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import stubs.IntegrationsServer
import java.io.File
import java.util.concurrent.TimeUnit

/** Checkout from a cart built on POS, against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CheckoutTest {
    private val env = AppEnvironment()
    private val app = createAndroidComposeRule<MainActivity>()
    private val signedIn = SignedIn("usr_amina", "Amina Wanjiru")

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(env).around(signedIn).around(app)

    /**
     * The first tap on a product adds one unit and each further unit is one tap on its More
     * button, so qty 1 needs no extra tap.
     */
    private fun cartOnPos(vararg lines: Pair<String, Int>) {
        for ((name, qty) in lines) {
            app.waitForText(name)
            app.onAllNodesWithText(name)[0].performClick()
            repeat(qty - 1) { app.onNodeWithContentDescription("More $name").performClick() }
        }
        app.onNodeWithText("Checkout").performClick()
        app.waitForText("Total due")
    }

    /**
     * salesBefore is the row count taken before the cart was built. The wait ends once a newer row
     * exists, and the last row's doc is returned as the committed sale.
     */
    private fun completeSale(salesBefore: Int): JSONObject {
        val complete = hasText("Complete sale") and isEnabled()
        app.waitUntil(30_000) { app.onAllNodes(complete).fetchSemanticsNodes().isNotEmpty() }
        app.onNode(complete).performClick()
        // Calling waitForIdle inside the condition lets pending UI work run between polls of the
        // server.
        app.waitUntil(20_000) { app.waitForIdle(); env.store!!.rows("hazmy_sales").size > salesBefore }
        return env.store!!.rows("hazmy_sales").last().getJSONObject("doc")
    }

    /**
     * Sums the available counts over every snapshot row for this product whose state is available.
     */
    private fun available(productId: String) =
        env.store!!.rows("hazmy_inventory_snapshot").filter { it.getString("product_id") == productId && it.getString("state") == "available" }.sumOf { it.getInt("available") }

    /**
     * first throws if no inbox entry carries the code.
     */
    private fun remainingKes(code: String) = env.integrations!!.inbox().first { it.getString("mpesaCode") == code }.getInt("remainingKes")

    /**
     * Picks the node that has a sibling showing text, and scrolls it into view before the click.
     */
    private fun inRow(node: SemanticsMatcher, text: String) = app.onNode(node and hasAnySibling(hasText(text))).performScrollTo().performClick()

    @Test
    fun expressPayPushesPollsAndCommitsTheSale() {
        val sales = env.store!!.rows("hazmy_sales").size
        cartOnPos("Sugar 1kg" to 2, "White Bread 400g" to 1)
        app.onNodeWithContentDescription("Expand").performClick()
        app.onNodeWithText("Customer phone").performTextReplacement("0712 345")
        app.onNodeWithText("STK push (Express Pay)").performClick()
        // Seven digits is below the ten required, so the error shows.
        app.waitForText("Enter the customer's phone number (at least 10 digits).")

        app.onNodeWithText("Customer phone").performTextReplacement("0712345678")
        app.onNodeWithText("STK push (Express Pay)").performClick()
        // The status poll waits 2 s between checks on the main looper's clock: move that clock on.
        app.waitUntil(30_000) { ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); app.onAllNodesWithText("Change").fetchSemanticsNodes().isNotEmpty() }
        app.saveScreen("target/screens/checkout-express-pay.png")
        val sale = completeSale(sales)
        app.waitForText("Receipt")

        val pay = sale.getJSONArray("payments").getJSONObject(0)
        assertEquals("mpesa", pay.getString("method"))
        // 2 × 160 + 60 = KSh 380, recorded as 38000.
        assertEquals(38000L, pay.getLong("amount"))
        assertTrue(pay.getString("reference").startsWith("T"))
        // Stock falls by the quantities sold: sugar from 35 by 2, bread from 8 by 1.
        assertEquals(35 - 2, available("prod_sugar_1kg"))
        assertEquals(8 - 1, available("prod_bread_400"))
    }

    @Test
    fun inboxPaymentsForTheBillAreClaimedAndStockIsCheckedFirst() {
        // A bare "remaining" of 1,000,000 or more is minor units: 12500 KES here.
        val live = """{"ok":true,"payments":[{"mpesaCode":"SLX7","amountKes":15000,"remaining":1250000}]}"""
        assertEquals(12500, (app.activity.application as HazmyPosApp).container.integrationsApi.parseConfirmLiveResponse(live).single().remainingKes)
        val sales = env.store!!.rows("hazmy_sales").size
        // 6 × 160 + 4 × 60 + 4 × 450 = 3000, but only 3 rice are in stock.
        cartOnPos("Sugar 1kg" to 6, "White Bread 400g" to 4, "Basmati Rice 2kg" to 4)
        app.waitForText("SLF9LM2S6G")
        val texts = app.screenTexts()
        listOf("SLA4KQ7M2B", "SLB8RT3N5C", "SLC2WX9P4D", "SLE3HJ5R7F").forEach { assertTrue(it, it in texts) }
        assertFalse("SLD6YZ1Q8E" in texts)
        inRow(hasText("Use payment"), "SLF9LM2S6G")
        app.waitForText("Payment was not deducted.")
        assertTrue(app.screenTexts().any { it.startsWith("Not enough stock for Basmati Rice 2kg: 1 short.") })
        // The failed claim leaves this payment's 3000 KES remaining untouched.
        assertEquals(3000, remainingKes("SLF9LM2S6G"))

        app.onNode(hasScrollAction()).performScrollToNode(hasText("Basmati Rice 2kg"))
        inRow(hasContentDescription("Remove"), "Basmati Rice 2kg") // 1200 due now
        app.saveScreen("target/screens/checkout-inbox.png")
        inRow(hasText("Use payment"), "SLA4KQ7M2B")
        val one = completeSale(sales).getJSONArray("payments")
        // A single payment covers the whole 1200 KES bill, so that code is then used up.
        assertEquals("[{\"method\":\"mpesa\",\"amount\":120000,\"reference\":\"SLA4KQ7M2B\"}]", one.toString())
        assertEquals(0, remainingKes("SLA4KQ7M2B"))

        app.waitForText("Receipt")
        app.runOnUiThread { app.activity.onBackPressedDispatcher.onBackPressed() }
        // The second cart, 6 × 160 + 4 × 60 = 1200 KES, is paid with two selected payments.
        cartOnPos("Sugar 1kg" to 6, "White Bread 400g" to 4)
        app.waitForText("SLC2WX9P4D")
        inRow(isToggleable(), "SLB8RT3N5C")
        inRow(isToggleable(), "SLC2WX9P4D")
        app.onNodeWithText("Use selected payments").performScrollTo().performClick()
        val two = completeSale(sales + 1).getJSONArray("payments")
        // 700 + 500 = 1200 KES, the whole bill.
        assertEquals(listOf(70000L, 50000L), (0 until two.length()).map { two.getJSONObject(it).getLong("amount") })
        assertEquals(0, remainingKes("SLB8RT3N5C") + remainingKes("SLC2WX9P4D"))
    }

    @Test
    fun emptyInboxOffersGuidanceAndRefreshOnceLoaded() {
        // The replacement server is stored back in env, so env's teardown stops it too.
        env.integrations!!.stop()
        // The temporary inbox file holds no payments and is removed when the JVM exits.
        val empty = File.createTempFile("inbox", ".json").apply { writeText("""{"payments": []}"""); deleteOnExit() }
        env.integrations = IntegrationsServer(inbox = empty).start()
        cartOnPos("Sugar 1kg" to 1)
        // The store settings, then the live pool, load and come back empty.
        repeat(10) { Thread.sleep(200); app.waitForIdle() }
        app.waitForText("No payments in the last 24 hours.")
        app.onNodeWithText("Refresh").assertExists()
    }

    @Test
    fun cashTenderGivesChangeAndIsRecordedOnTheSale() {
        val sales = env.store!!.rows("hazmy_sales").size
        cartOnPos("Sugar 1kg" to 6, "White Bread 400g" to 4)
        app.waitForText("Cash")
        app.onNodeWithText("Amount tendered (KES)").performTextReplacement("1000")
        // A 1200 KES bill less 1000 tendered leaves 200 due.
        app.waitForText("KSh 200.00 still due")
        app.onNode(hasText("Complete sale") and isNotEnabled()).assertExists()

        // Choosing the KSh 1,500.00 quick tender against the 1200 bill gives 300 change.
        app.onNodeWithText("KSh 1,500.00").performClick()
        app.waitForText("Change KSh 300.00")
        // The amount must come right after the Change label in layout order.
        assertTrue(app.screenTexts().let { it[it.indexOf("Change") + 1] == "KSh 300.00" })
        app.saveScreen("target/screens/checkout-tender.png")
        val sale = completeSale(sales)
        assertEquals("[{\"method\":\"cash\",\"amount\":150000}]", sale.getJSONArray("payments").toString())
        // The 300 KES change is stored as 30000.
        assertEquals(30000L, sale.getLong("changeDue"))
    }

    @Test
    fun committedSaleAlertsEachAdminByWhatsAppThenSms() {
        val sales = env.store!!.rows("hazmy_sales").size
        cartOnPos("Bar Soap 200g" to 3)
        app.onNodeWithText("KSh 400.00").performClick()
        completeSale(sales)
        // Four messages are expected: one per channel for each of two admins.
        app.waitUntil(20_000) { app.waitForIdle(); env.integrations!!.outbox.size >= 4 }
        val out = env.integrations!!.outbox
        // Order matters here: WhatsApp then SMS for the first admin, before either for the second.
        assertEquals(listOf("whatsapp:254700000001", "sms:254700000001", "whatsapp:254700000002", "sms:254700000002"), out.map { "${it.getString("channel")}:${it.getString("to")}" })
        out.forEach {
            val text = it.getString("message")
            assertTrue(text, "1. Bar Soap 200g, qty 3," in text && "Stock left: 4" in text)
        }
    }
}
