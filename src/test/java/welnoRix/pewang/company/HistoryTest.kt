/*
 * Robolectric UI tests for the History screen, run with a signed-in admin and a paired printer.
 * One test makes two sales through checkout, checks how they are listed, reprints the first and
 * sends the second by SMS. The other stores two sales straight through the sale repository around
 * local midnight and checks which one History lists as today's.
 */
package welnoRix.pewang.company

import android.content.Context
import android.os.Looper
import android.widget.Toast
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast
import welnoRix.pewang.company.data.model.PaymentMethod
import welnoRix.pewang.company.data.model.PaymentSplit
import welnoRix.pewang.company.data.model.Sale
import welnoRix.pewang.company.data.model.SaleItem
import welnoRix.pewang.company.ui.CartHolder
import java.time.LocalDate
import java.time.ZoneId
import java.util.TimeZone

/** Today's sales made on POS, listed in History (each receipt printed by itself); reprint to the paired printer; send a receipt to a phone asked for. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h1400dp", shadows = [AnyThreadToast::class])
class HistoryTest {
    private val env = AppEnvironment()
    private val printer = PairedPrinter()
    private val app = createAndroidComposeRule<MainActivity>()
    private val context get() = ApplicationProvider.getApplicationContext<HazmyPosApp>()
    /**
     * The default zone is kept at construction and restored after each test, because
     * todayIsTheDevicesLocalDay changes it for the whole JVM.
     */
    private val zone = TimeZone.getDefault()
    private val signedIn = SignedIn("usr_brian", "Brian Otieno", "admin")

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(env).around(signedIn).around(printer).around(app)

    @After
    fun restoreZone() = TimeZone.setDefault(zone)

    /**
     * The receipt number comes from CartHolder.lastSale, which the finished sale sets. New sale
     * then returns to an empty cart for the next sale.
     */
    private fun sell(product: String, quickTender: String): String {
        app.checkout(product, quickTender)
        app.waitForText("Receipt printed automatically")
        val receiptNo = CartHolder.lastSale!!.receiptNo
        app.onNodeWithText("New sale").performClick()
        app.waitForText("Cart is empty")
        return receiptNo
    }

    /**
     * Polls the latest toast's text until it equals text, for up to 10 s.
     */
    private fun waitForToast(text: String) = app.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() == text }

    @Test
    fun twoSalesListedReprintedAndSentToAPhoneAskedFor() {
        // The KSh 200 tender covers the 160 sugar, and KSh 100 covers the 60 bread.
        val first = sell("Sugar 1kg", "KSh 200.00")
        val second = sell("White Bread 400g", "KSh 100.00")
        app.onNodeWithContentDescription("History").performClick()
        app.waitForText(second)
        val texts = app.screenTexts()
        listOf(first, "KSh 160.00", second, "KSh 60.00").forEach { assertTrue("$it in $texts", it in texts) }
        app.saveScreen("target/screens/history.png")

        assertTrue(printer.printed, first in printer.printed && second in printer.printed)
        // This is the length printed so far, so the substring after it holds only what the reprint
        // adds.
        val reprint = printer.printed.length
        // The first Reprint belongs to the first sale, as the check below requires.
        app.onAllNodesWithText("Reprint")[0].performClick()
        waitForToast("Receipt sent to printer")
        val copy = printer.printed.substring(reprint)
        assertTrue(copy, first in copy && second !in copy)

        // The second SMS button sends the second sale, whose receipt number the message must
        // contain.
        app.onAllNodesWithText("SMS")[1].performClick()
        app.waitForText("Send receipt by SMS")
        app.onNodeWithText("Send").performClick()
        // Sending with no number entered is refused with this prompt.
        app.waitForText("Enter a valid phone number")
        // The number is typed with spaces but reaches the outbox without them, as 0712345678.
        app.onNode(hasSetTextAction()).performTextInput("0712 345 678")
        app.onNodeWithText("Send").performClick()
        waitForToast("Receipt sent via SMS")
        val sent = env.integrations!!.outbox.single { it.getString("to") == "0712345678" }
        assertEquals("sms", sent.getString("channel"))
        assertTrue(sent.getString("message"), second in sent.getString("message"))
    }

    /** "Today" is this device's day: at UTC+3, a sale at 00:30 local (21:30 UTC the day before) is today's; 23:30 the day before is not. */
    @Test
    fun todayIsTheDevicesLocalDay() {
        // Nairobi is UTC+3 with no daylight saving, which fixes the offset the times below depend
        // on.
        TimeZone.setDefault(TimeZone.getTimeZone("Africa/Nairobi"))
        app.waitForText("Sugar 1kg")
        val repo = context.container.saleRepository
        val products = runBlocking { context.container.productRepository.observeCachedActive().first() }
        val sugar = products.single { it.sku == "SUG-1KG" }
        // This is the start of today in the device zone; ±1800 s puts one sale at 00:30 today and
        // one at 23:30 yesterday.
        val midnight = LocalDate.now(ZoneId.systemDefault()).atStartOfDay(ZoneId.systemDefault()).toInstant()
        listOf("R-TODAY" to midnight.plusSeconds(1800), "R-YESTERDAY" to midnight.minusSeconds(1800)).forEach { (no, at) ->
            val item = SaleItem(sugar.id, sugar.sku, sugar.name, qty = 1, unitPrice = 16000, costPrice = 0, total = 16000)
            val sale = Sale(
                id = "sale_$no", checkoutIntentId = "ci_$no", receiptNo = no, cashierId = "usr_brian", items = listOf(item),
                subtotal = 16000, discountTotal = 0, vatAmount = 0, total = 16000, payments = listOf(PaymentSplit(PaymentMethod.Cash, 16000)),
                changeDue = 0, createdAt = at.toString(),
            )
            // Each recorded sale must come back marked synced.
            assertTrue(runBlocking { repo.recordSale(sale, products) }.synced)
        }
        app.onNodeWithContentDescription("History").performClick()
        app.waitForText("R-TODAY")
        assertTrue("R-YESTERDAY" !in app.screenTexts())
    }
}

/**
 * The compose test rule resumes the screen's coroutines on the IO thread that finished the awaited
 * work (on a phone they resume on the main thread), so a Toast is made there without a looper.
 */
@Implements(Toast::class)
class AnyThreadToast : ShadowToast() {
    /**
     * The looper-taking constructor does nothing here, so creating a Toast on the IO thread does
     * not fail.
     */
    @Implementation
    protected fun __constructor__(context: Context, looper: Looper?) = Unit
}
