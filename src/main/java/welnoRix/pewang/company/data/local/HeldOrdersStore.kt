/*
 * Keeps parked carts ("held orders") in a Preferences DataStore as a single JSON string, newest
 * first and capped in size. hold and remove each decode the stored string, change the list and
 * re-encode it inside one edit call. heldOrdersFlow decodes the string again on every emission.
 * Decoding is lenient: it skips unreadable entries, fills defaults for missing fields, and yields
 * an empty list when the JSON cannot be parsed at all.
 */
package welnoRix.pewang.company.data.local

import android.content.Context

import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore

import welnoRix.pewang.company.data.model.CartLine
import welnoRix.pewang.company.data.model.CartState
import welnoRix.pewang.company.data.model.HeldOrder
import welnoRix.pewang.company.data.model.Product
import welnoRix.pewang.company.data.model.ProductStatus

import java.time.Instant
import java.util.UUID

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

import org.json.JSONArray
import org.json.JSONObject

/**
 * The preferencesDataStore delegate is declared once at top level so that only one DataStore
 * instance exists for this file name.
 */
private val Context.heldOrdersDataStore by preferencesDataStore(name = "hazmypos_held_orders")

class HeldOrdersStore(private val context: Context) {
    private val heldOrdersKey = stringPreferencesKey("held_orders_json")

    // A missing key or unparseable JSON emits an empty list rather than an error.
    val heldOrdersFlow: Flow<List<HeldOrder>> = context.heldOrdersDataStore.data.map { prefs ->
        decodeHeldOrders(prefs[heldOrdersKey])
    }

    suspend fun hold(cart: CartState): HeldOrder {
        val order = HeldOrder(
            id = UUID.randomUUID().toString(),
            createdAt = Instant.now().toString(),
            cart = cart
        )
        // The read-modify-write runs inside edit, so concurrent hold and remove calls are applied
        // one after another and neither overwrites the other's change.
        context.heldOrdersDataStore.edit { prefs ->
            val current = decodeHeldOrders(prefs[heldOrdersKey]).toMutableList()
            current.add(0, order)
            // The new order is at index 0, so take keeps it and drops the oldest: with 80 already
            // stored, the 80th-newest falls off.
            prefs[heldOrdersKey] = encodeHeldOrders(current.take(MAX_HELD_ORDERS))
        }
        return order
    }

    suspend fun remove(id: String) {
        // An unknown id leaves the list unchanged, but it is still rewritten, so entries the
        // decoder skipped are removed from storage here and in hold.
        context.heldOrdersDataStore.edit { prefs ->
            val updated = decodeHeldOrders(prefs[heldOrdersKey]).filterNot { it.id == id }
            prefs[heldOrdersKey] = encodeHeldOrders(updated)
        }
    }

    // Keys written here must match those read in decodeHeldOrders. Nullable fields are written as
    // JSONObject.NULL so that isNull reads them back as null.
    private fun encodeHeldOrders(items: List<HeldOrder>): String {
        val array = JSONArray()
        items.forEach { held ->
            val o = JSONObject()
            o.put("id", held.id)
            o.put("createdAt", held.createdAt)
            o.put("customerName", held.cart.customerName ?: JSONObject.NULL)
            o.put("customerPhone", held.cart.customerPhone ?: JSONObject.NULL)
            o.put("notes", held.cart.notes ?: JSONObject.NULL)
            val lines = JSONArray()
            held.cart.lines.forEach { line ->
                val l = JSONObject()
                l.put("qty", line.qty)
                l.put("discount", line.discount)
                l.put("unitPriceOverride", line.unitPriceOverride ?: JSONObject.NULL)
                val p = JSONObject()
                p.put("id", line.product.id)
                p.put("sku", line.product.sku)
                p.put("barcode", line.product.barcode ?: JSONObject.NULL)
                p.put("name", line.product.name)
                p.put("department", line.product.department)
                p.put("category", line.product.category)
                p.put("shelfCode", line.product.shelfCode ?: JSONObject.NULL)
                p.put("costPrice", line.product.costPrice)
                p.put("sellingPrice", line.product.sellingPrice)
                p.put("photoUrl", line.product.photoUrl ?: JSONObject.NULL)
                p.put("status", line.product.status.wire)
                p.put("updatedAt", line.product.updatedAt)
                l.put("product", p)
                lines.put(l)
            }
            o.put("lines", lines)
            array.put(o)
        }
        return array.toString()
    }

    private fun decodeHeldOrders(raw: String?): List<HeldOrder> {
        if (raw.isNullOrBlank()) return emptyList()
        // Any exception while parsing discards the whole list, not just the bad entry.
        return runCatching {
            val array = JSONArray(raw)
            val out = mutableListOf<HeldOrder>()
            for (i in 0 until array.length()) {
                val o = array.optJSONObject(i) ?: continue
                val id = o.optString("id").trim()
                if (id.isEmpty()) continue
                // A missing createdAt is replaced by the time of decoding, so it can differ on
                // every read until the list is rewritten.
                val createdAt = o.optString("createdAt").ifBlank { Instant.now().toString() }
                val linesArray = o.optJSONArray("lines") ?: JSONArray()
                val lines = mutableListOf<CartLine>()
                for (j in 0 until linesArray.length()) {
                    val line = linesArray.optJSONObject(j) ?: continue
                    val p = line.optJSONObject("product") ?: continue
                    val pid = p.optString("id").trim()
                    // Lines whose product has no id are dropped. Other product fields fall back:
                    // sku to the id, and name to a placeholder.
                    if (pid.isEmpty()) continue
                    val product = Product(
                        id = pid,
                        sku = p.optString("sku").ifBlank { pid },
                        barcode = p.optNullableString("barcode"),
                        name = p.optString("name").ifBlank { "Unnamed item" },
                        department = p.optString("department"),
                        category = p.optString("category"),
                        shelfCode = p.optNullableString("shelfCode"),
                        costPrice = p.optLong("costPrice", 0L),
                        sellingPrice = p.optLong("sellingPrice", 0L),
                        photoUrl = p.optNullableString("photoUrl"),
                        status = ProductStatus.fromWire(p.optString("status")),
                        updatedAt = p.optString("updatedAt")
                    )
                    // qty is raised to at least 1 (0 or -3 become 1) and a negative discount
                    // becomes 0.
                    lines += CartLine(
                        product = product,
                        qty = line.optInt("qty", 1).coerceAtLeast(1),
                        unitPriceOverride = line.optNullableLong("unitPriceOverride"),
                        discount = line.optLong("discount", 0L).coerceAtLeast(0L)
                    )
                }
                // An order with no readable lines is dropped entirely.
                if (lines.isEmpty()) continue
                out += HeldOrder(
                    id = id,
                    createdAt = createdAt,
                    cart = CartState(
                        lines = lines,
                        customerName = o.optNullableString("customerName"),
                        customerPhone = o.optNullableString("customerPhone"),
                        notes = o.optNullableString("notes")
                    )
                )
            }
            out
        }.getOrDefault(emptyList())
    }

    // Blank strings also read as null, so an empty note is read back as null.
    private fun JSONObject.optNullableString(name: String): String? =
        if (isNull(name)) null else optString(name).takeIf { it.isNotBlank() }

    // A value that is not numeric comes back as 0 from optLong, not null.
    private fun JSONObject.optNullableLong(name: String): Long? =
        if (isNull(name)) null else optLong(name)

    companion object {
        private const val MAX_HELD_ORDERS = 80
    }
}
