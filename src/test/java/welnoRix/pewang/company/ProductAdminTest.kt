/*
 * Works through Settings → Products as an admin, then checks both the screen and the server's rows
 * in `env.store`. The `sell` helper records sales straight through the app's `SaleRepository`, so
 * stock changes can be checked without going through checkout. Stock shown on the list is the sum
 * of a product's available shelf rows, and an edit replaces that total with the quantity entered.
 * The second test adds a product with a photo chosen through a simulated picker result, edits it,
 * and sells it from POS.
 */
package welnoRix.pewang.company

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import welnoRix.pewang.company.data.local.CatalogPrefs
import welnoRix.pewang.company.data.model.PaymentMethod
import welnoRix.pewang.company.data.model.PaymentSplit
import welnoRix.pewang.company.data.model.Product
import welnoRix.pewang.company.data.model.Sale
import welnoRix.pewang.company.data.model.SaleItem
import welnoRix.pewang.company.data.util.Ids
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.net.URL

/** Signed in as the admin: Settings → Products, the list with stock, add and edit a product. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ProductAdminTest {
    private val env = AppEnvironment()
    private val app = createAndroidComposeRule<MainActivity>()
    private val admin = SignedIn("usr_brian", "Brian Otieno", "admin")

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(env).around(admin).around(app)

    /**
     * A getter, because `app.activity` exists only after the compose rule has launched it.
     */
    private val container get() = (app.activity.application as HazmyPosApp).container

    private fun click(text: String) {
        // Waits for idle first, so a click never hits a node that is still being recomposed.
        app.waitForIdle()
        app.onNodeWithText(text).performClick()
    }

    /** Scrolls the edit form to its photos. */
    private fun toEnd() = app.onAllNodes(hasScrollAction())[0].performSemanticsAction(SemanticsActions.ScrollBy) { it(0f, 1e6f) }

    private fun openProducts() {
        app.waitForText("Bar Soap 200g")
        app.onNodeWithContentDescription("Settings").performClick()
        app.waitForText("Manage products")
        // The first "Open" entry in Settings is Manage products.
        app.onAllNodesWithText("Open")[0].performClick()
        app.waitForText("Search name, SKU or category")
    }

    /** A sale committed through the app's SaleRepository, as checkout records it. */
    private fun sell(p: Product, qty: Int) = runBlocking {
        // Cash for the full amount, with total = selling price × quantity, as checkout would
        // record it.
        val total = p.sellingPrice * qty
        val id = Ids.makeId("sale")
        val item = SaleItem(p.id, p.sku, p.name, p.shelfCode, qty, p.sellingPrice, p.costPrice, total = total)
        val sale = Sale(
            id, id, id, "usr_brian", "Brian Otieno", listOf(item), total, 0, 0, total,
            listOf(PaymentSplit(PaymentMethod.Cash, total)), 0, createdAt = Ids.nowIso(),
        )
        // `synced` must be true, so the server stock below already reflects this sale.
        assertTrue(container.saleRepository.recordSale(sale, listOf(p)).synced)
    }

    private fun stockOnServer(productId: String) =
        env.store!!.rows("hazmy_inventory_snapshot").filter { it.optString("product_id") == productId }.sumOf { it.optInt("available") }

    @Test
    fun listShowsStockSummedOverShelvesSearchNarrowsRefreshShowsSale() {
        openProducts()
        app.waitForText("Stock: 18")
        app.saveScreen("target/screens/product-admin-list.png")
        val t = app.screenTexts()
        // A row reads name, SKU · category, price, stock; stock sums the shelves' available rows (milk's damaged row left out).
        mapOf("Bar Soap 200g" to "Stock: 7", "Basmati Rice 2kg" to "Stock: 3", "Fresh Milk 500ml" to "Stock: 18")
            .forEach { (name, stock) -> assertEquals(t.toString(), stock, t.getOrNull(t.indexOf(name) + 3)) }

        app.onNodeWithText("Search name, SKU or category").performTextInput("dairy")
        app.waitForIdle()
        val dairy = app.screenTexts()
        assertTrue(dairy.toString(), "Fresh Milk 500ml" in dairy)
        assertFalse(dairy.toString(), "Bar Soap 200g" in dairy)

        app.onNodeWithText("dairy").performTextReplacement("SUG-1")
        app.waitForText("Stock: 35")
        // 35 − 4 = 31 once the list is refreshed from the server.
        sell(runBlocking { container.productRepository.findCachedById("prod_sugar_1kg")!! }, 4)
        app.onNodeWithContentDescription("Refresh stock").performClick()
        app.waitForText("Stock: 31")

        // An edit sets the stock to the quantity entered, the other shelf (STORE) emptied.
        click("Sugar 1kg")
        app.waitForText("Edit product")
        app.waitForText("31")
        // The field showing the current 31 is replaced with 12.
        app.onNodeWithText("31").performTextReplacement("12")
        click("Save")
        app.waitForText("Stock: 12")
        // The server's summed shelves equal exactly 12, which holds only if the other shelf was
        // set to zero.
        assertEquals(12, stockOnServer("prod_sugar_1kg"))

        // A product saved into an empty, stale cache leaves the whole catalog to be pulled.
        runBlocking {
            val sugar = container.productRepository.findCachedById("prod_sugar_1kg")!!
            container.database.cachedProducts().clear()
            // A zero last-fetch time marks the cache as stale.
            CatalogPrefs(app.activity).setLastServerFetchMillis(0L)
            // A single upserted product does not make the cache count as warm; the full pull still
            // returns all five active products.
            container.productRepository.upsertLocal(sugar)
            assertEquals(5, container.productRepository.warmCatalogIfNeeded().getOrThrow()) // the active products
        }
    }

    @Test
    fun newProductWithPhotoSavesIsSoldAndEdits() {
        openProducts()
        app.onNodeWithText("Add product", useUnmergedTree = true).performClick()
        app.waitForText("SKU: Auto-generated when saved")
        // Saving a blank form stops at the name check first.
        click("Save")
        app.waitForText("Enter the product name.")

        app.onNodeWithText("Name").performTextInput("Mango Juice 1L")
        click("Groceries") // one of the existing categories offered
        app.onNodeWithText("Buying price (KSh)").performTextInput("80")
        // A non-numeric selling price is refused at save.
        app.onNodeWithText("Selling price (KSh)").performTextInput("abc")
        app.onNodeWithText("Quantity in stock").performTextInput("7")
        click("Save")
        app.waitForText("Enter a valid selling price.")
        app.onNodeWithText("abc").performTextReplacement("120")

        // The device's picker answers with an image the content resolver serves.
        val photo = ByteArrayOutputStream().also {
            // A solid 64×64 PNG, so the bytes served back later can be compared exactly.
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(240, 140, 20)) }
                .compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        val picked = Uri.parse("content://media/external/images/media/42")
        // The content resolver will serve these bytes for the picked URI, as a real gallery would.
        shadowOf(app.activity.contentResolver).registerInputStream(picked, ByteArrayInputStream(photo))
        // The leading space is part of the button's text as matched.
        click(" Add photo")
        // The app launched the picker; the test answers that same request with the image URI.
        val request = shadowOf(app.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        shadowOf(app.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(picked))
        // A photo tagged "New" shows that the picked image was loaded into the form.
        app.waitUntil(10_000) { app.onAllNodesWithText("New").fetchSemanticsNodes().isNotEmpty() }
        toEnd()
        app.saveScreen("target/screens/product-edit.png")

        click("Save")
        app.waitForText("Search name, SKU or category")
        app.onNodeWithText("Search name, SKU or category").performTextInput("mango")
        app.waitForText("Stock: 7")
        val row = env.store!!.rows("hazmy_products").single { it.getJSONObject("doc").optString("name") == "Mango Juice 1L" }
        val id = row.getString("id")
        val doc = row.getJSONObject("doc")
        // Prices are kept in hundredths, so KSh 120 is stored as 12000.
        assertEquals(12000L, doc.getLong("sellingPrice"))
        assertEquals("Groceries", doc.getString("category"))
        assertEquals(7, stockOnServer(id))
        // Fetching the stored `photoUrl` returns exactly the picked bytes, so the photo was
        // uploaded unaltered.
        assertArrayEquals(photo, URL(doc.getString("photoUrl")).readBytes())

        click("Mango Juice 1L")
        app.waitForText("Edit product")
        // Reopening shows the price as 120.00, and the photo now shows as "Saved".
        app.waitForText("120.00")
        app.waitForText("Saved")
        toEnd()
        app.saveScreen("target/screens/product-edit-saved.png")
        app.onNodeWithText("120.00").performTextReplacement("130")
        app.onNodeWithText("7").performTextReplacement("5")
        click("Save")
        app.waitForText("Stock: 5")
        val edited = env.store!!.rows("hazmy_products").single { it.getString("id") == id }
        assertEquals(13000L, edited.getJSONObject("doc").getLong("sellingPrice"))
        // `created_at` stays as it was, so an edit updates the row rather than replacing it.
        assertEquals(row.getString("created_at"), edited.getString("created_at"))
        // Saving without touching the photo keeps its URL.
        assertEquals(doc.getString("photoUrl"), edited.getJSONObject("doc").getString("photoUrl"))
        assertEquals(5, stockOnServer(id))

        app.onNodeWithContentDescription("Back").performClick()
        app.waitForText("Manage products")
        click("Back")
        app.waitForText("Search products")
        app.onNodeWithText("Search products").performTextInput("Mango")
        click("Mango Juice 1L")
        // A tap on the new product in POS adds it to the cart like a seeded one.
        app.waitForText("Cart · 1 item(s)")
        sell(runBlocking { container.productRepository.findCachedById(id)!! }, 2)
        // Stock 5 − 2 sold = 3 on the server.
        assertEquals(3, stockOnServer(id))
    }
}
