/*
 * Drives the app through network outages to show that sales and M-Pesa claims made offline are
 * queued, then sent exactly once when connectivity returns. The rule chain starts the environment
 * and sign-in before MainActivity launches, so the scheduled work and seeded data exist from the
 * first frame. Each test cuts a server with `stop()`, acts through the UI or the app container,
 * then calls `start()`. `networkReturnsAndRuns` then stands in for the network coming back by
 * firing the connectivity callbacks and releasing the named unique work through the WorkManager
 * test driver. Assertions read the server side through `env.store` and `env.integrations`, and the
 * device side through `CartHolder` and the container's repositories and database.
 */
package welnoRix.pewang.company

import android.net.ConnectivityManager
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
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
import org.robolectric.shadows.ShadowSystemClock
import welnoRix.pewang.company.data.model.ConfirmAppConfig
import welnoRix.pewang.company.ui.CartHolder
import java.time.Duration

/** A sale (or M-Pesa claim) made while its server is down is queued and sent by the worker when the network returns; a stock refusal is not queued. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h1400dp")
class OfflineSyncTest {
    /**
     * Outermost rule in the chain, so its servers are up before sign-in and launch, and they are
     * torn down last.
     */
    private val env = AppEnvironment()
    private val app = createAndroidComposeRule<MainActivity>()
    /**
     * A getter, so each use reads the application object that is live at call time rather than one
     * captured at construction.
     */
    private val context get() = ApplicationProvider.getApplicationContext<HazmyPosApp>()
    private val signedIn = SignedIn("usr_amina", "Amina Wanjiru")

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(env).around(signedIn).around(app)

    /**
     * Stock is kept per shelf, so the product's `available` values are summed over all its
     * snapshot rows; with the seeded 35, one sale leaves 34.
     */
    private fun sugarLeft() = env.store!!.rows("hazmy_inventory_snapshot")
        .filter { it.getString("product_id") == "prod_sugar_1kg" }.sumOf { it.getInt("available") }

    /**
     * Reads the server's remaining amount for a payment; `first` throws if the inbox has no entry
     * with that code.
     */
    private fun remainingKes(code: String) = env.integrations!!.inbox().first { it.getString("mpesaCode") == code }.getInt("remainingKes")

    /** The default network comes back (more than 12 s after boot); the resume work [name] then meets its constraint. */
    private fun networkReturnsAndRuns(name: String) {
        // Moves the clock 13 s so that more than 12 s have passed since boot, which the class
        // comment names as the condition for the network to count as back.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(13))
        val cm = context.getSystemService(ConnectivityManager::class.java)!!
        // Every registered callback is told the active network is available, so whichever listener
        // the app installed sees the return.
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(cm.activeNetwork!!) }
        // `single()` fails the test unless exactly one work item exists under that unique name,
        // which checks that the app scheduled the resume work only once.
        val id = WorkManager.getInstance(context).getWorkInfosForUniqueWork(name).get().single().id
        WorkManagerTestInitHelper.getTestDriver(context)!!.setAllConstraintsMet(id)
    }

    @Test
    fun saleQueuedWhileStoreIsDownSyncsOnceWhenTheNetworkReturns() {
        // The sales count is taken only after the first sync reports done, so the final `sales +
        // 1` compares against a settled baseline.
        val work = WorkManager.getInstance(context)
        // MainActivity scheduled both periodic syncs.
        assertEquals(1, work.getWorkInfosForUniqueWork("hazmy_sale_sync").get().size)
        assertEquals(1, work.getWorkInfosForUniqueWork("hazmy_claim_sync").get().size)
        app.waitForText("All sales synced")
        val sales = env.store!!.rows("hazmy_sales").size

        // With the store down, the checkout below cannot reach the server and the sale is kept on
        // the device as unsynced.
        env.store!!.stop()
        app.checkout("Sugar 1kg", "KSh 200.00")
        app.waitForText("Not yet synced")
        // Saved so the server row added later can be matched to this exact receipt.
        val receiptNo = CartHolder.lastSale!!.receiptNo
        app.saveScreen("target/screens/receipt-offline.png")
        app.onNodeWithText("New sale").performClick()
        app.waitForText("1 sale(s) waiting to sync")
        app.onNodeWithContentDescription("History").performClick()
        app.waitForText("Waiting to sync")
        // Backs out of History to the screen that shows the sync banner awaited below.
        app.runOnUiThread { app.activity.onBackPressedDispatcher.onBackPressed() }

        env.store!!.start()
        networkReturnsAndRuns("hazmy_sale_sync_resume")
        app.waitForText("All sales synced")

        // A later periodic run finds nothing left to send.
        val periodic = work.getWorkInfosForUniqueWork("hazmy_sale_sync").get().single().id
        val driver = WorkManagerTestInitHelper.getTestDriver(context)!!
        driver.setAllConstraintsMet(periodic)
        driver.setPeriodDelayMet(periodic)
        app.waitForIdle()
        val stored = env.store!!.rows("hazmy_sales")
        // Exactly one new server row shows the sale went up once, even though both the resume and
        // the periodic work ran.
        assertEquals(sales + 1, stored.size)
        assertEquals(receiptNo, stored.last().getString("receipt_no"))
        assertEquals(35 - 1, sugarLeft())
    }

    @Test
    fun saleRefusedForStockIsNotQueuedAndCheckoutSaysWhy() {
        app.waitForText("Basmati Rice 2kg")
        app.onNodeWithText("Basmati Rice 2kg").performClick()
        // One more than the 3 in stock.
        repeat(3) { app.onNodeWithContentDescription("More Basmati Rice 2kg").performClick() }
        app.onNodeWithText("Checkout").performClick()
        app.waitForText("KSh 2,000.00")
        app.onNodeWithText("KSh 2,000.00").performClick()
        // The matcher requires the button to be enabled, so the click fails if the tender chosen
        // above has not enabled it.
        app.onNode(hasText("Complete sale") and isEnabled()).performClick()
        app.waitForText("Not enough stock")
        // No receipt appeared, so the refused sale went no further than checkout.
        assertTrue("Receipt" !in app.screenTexts())
        app.runOnUiThread { app.activity.onBackPressedDispatcher.onBackPressed() }
        // The banner still reads all synced, showing the refusal put nothing in the offline queue.
        app.waitForText("All sales synced")
    }

    @Test
    fun claimQueuedWhileTheInboxIsUnreachableIsSentWhenTheNetworkReturns() {
        app.waitForText("All sales synced")
        val container = context.container
        // Config and bearer are loaded once while online and reused for every call below,
        // including those made while the servers are down.
        val config = runBlocking { container.storeConfigRepository.load() }
        val bearer = runBlocking { container.integrationsApi.bearerTokenForApiCalls() }
        // What the pool shows as left of a payment (live, or cached when offline).
        fun shownKes(code: String) = runBlocking {
            container.mpesaPoolRepository.fetchLive(config, bearer).rows.firstOrNull { it.mpesaCode == code }?.remainingKes
        }
        assertEquals(1200, shownKes("SLA4KQ7M2B"))
        // Both endpoints are stopped so that neither path for the claim can reach a server.
        env.integrations!!.stop()
        env.confirmApp!!.stop()
        runBlocking {
            // A 200 KES claim on the 1200 KES payment; success while both servers are down means
            // the claim was queued, not sent.
            val queued = container.mpesaPoolRepository.postClaim(config, bearer, "SLA4KQ7M2B", "R1", "R1", 200, "intent_offline")
            assertTrue(queued.isSuccess)
        }
        // The server was never reached, so it still holds the full 1200.
        assertEquals(1200, remainingKes("SLA4KQ7M2B"))
        // The queued claim comes off once: from the cache offline, from the server's amount online.
        assertEquals(1000, shownKes("SLA4KQ7M2B"))
        env.integrations!!.start()
        env.confirmApp!!.start()
        // Online, the server still says 1200, and the pending 200 is subtracted once from it: 1200
        // − 200 = 1000, not 800.
        assertEquals(1000, shownKes("SLA4KQ7M2B"))
        networkReturnsAndRuns("hazmy_claim_sync_resume")
        // The worker is done once the server has the claim and the queue is empty.
        app.waitUntil(20_000) {
            // Polls both sides: the server must show 1000 and the local queue must be empty before
            // the claim counts as delivered.
            remainingKes("SLA4KQ7M2B") == 1000 && runBlocking { container.database.queuedMpesaClaims().pending().isEmpty() }
        }
        // Once sent, it still counts once, in the cache and in the server's amount.
        env.integrations!!.stop()
        env.confirmApp!!.stop()
        assertEquals(1000, shownKes("SLA4KQ7M2B"))
        env.integrations!!.start()
        env.confirmApp!!.start()
        assertEquals(1000, shownKes("SLA4KQ7M2B"))

        // A payment the relay reports as fully claimed is refused, not queued as if offline.
        val noDirect = config.copy(confirmApp = ConfirmAppConfig())
        // With `confirmApp` set to a default `ConfirmAppConfig`, a claim on SLD6YZ1Q8E must come
        // back as a failure rather than the success a queued claim returns.
        assertTrue(runBlocking { container.mpesaPoolRepository.postClaim(noDirect, bearer, "SLD6YZ1Q8E", "R2", "R2", 100, "intent_used") }.isFailure)
    }
}
