/*
 * Records point-of-sale checkouts against one of two backends and keeps a local queue of sales
 * that could not reach the network. recordSale and retryQueued both go through commitTransaction.
 * It uses a Supabase RPC when DataBackend.useSupabase is set and Supabase is configured. Otherwise
 * it runs a Firestore transaction that reserves inventory documents, marks them sold and writes
 * the sale, its checkout intent, a per-day sold list and an activity log. When isOfflineFailure
 * classes a failure as network loss, the sale is serialised with saleToJson into QueuedSaleDao and
 * later rebuilt with saleFromJson for another attempt. Rejections travel as CheckoutError, and the
 * read methods turn Supabase JSON rows or Firestore maps back into Sale or HistoryEntry values.
 */
package welnoRix.pewang.company.data.repository

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Source
import welnoRix.pewang.company.data.BackendService
import welnoRix.pewang.company.data.DataBackend
import welnoRix.pewang.company.data.checkout.CheckoutEngine
import welnoRix.pewang.company.data.checkout.CheckoutError
import welnoRix.pewang.company.data.checkout.Requirement
import welnoRix.pewang.company.data.firestore.Collections
import welnoRix.pewang.company.data.firestore.FirebaseService
import welnoRix.pewang.company.data.local.QueuedSaleDao
import welnoRix.pewang.company.data.local.QueuedSaleEntity
import welnoRix.pewang.company.data.model.PaymentMethod
import welnoRix.pewang.company.data.model.PaymentSplit
import welnoRix.pewang.company.data.model.Product
import welnoRix.pewang.company.data.model.Sale
import welnoRix.pewang.company.data.model.SaleItem
import welnoRix.pewang.company.data.model.SaleStatus
import welnoRix.pewang.company.data.supabase.docFromRow
import welnoRix.pewang.company.data.supabase.SupabaseService
import welnoRix.pewang.company.data.util.Ids
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.time.Instant
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.tasks.await
import org.json.JSONArray
import org.json.JSONObject

/**
 * Checkout transaction + local queue.
 *
 * Commits sales to the configured backend (Supabase RPC or a Firestore transaction).
 * On a network failure the fully-built sale is parked in the local queue and retried
 * through the same commit path later.
 */
class SaleRepository(private val queuedSales: QueuedSaleDao) {

    /**
     * The getter calls the DAO on every access, so each read of this property builds a fresh flow
     * rather than sharing one.
     */
    val pendingCount: Flow<Int> get() = queuedSales.observePendingCount()
    fun observeQueue(): Flow<List<QueuedSaleEntity>> = queuedSales.observeAll()

    /**
     * synced is true only after a backend commit; when the sale was parked offline it is false and
     * lastError carries the message of the failure that caused queueing.
     */
    data class SaleResult(val sale: Sale, val synced: Boolean, val lastError: String? = null)

    /** Commit → mark completed; on an offline failure the sale is queued and marked QueuedOffline. */
    suspend fun recordSale(sale: Sale, products: List<Product>): SaleResult {
        // There are three outcomes: a successful commit, a CheckoutError passed through unchanged,
        // or any other exception, which either becomes SYNC_FAILED or, for network loss, is
        // queued.
        return try {
            val committed = commitTransaction(sale, products)
            // Removes any queue row with this sale's id, so a sale queued earlier that now commits
            // through this path is not retried again.
            queuedSales.delete(sale.id)
            // On the Supabase path the committed sale may be the server's copy; markCompleted
            // stamps status Completed and the current time as syncedAt.
            SaleResult(sale = markCompleted(committed), synced = true)
        } catch (err: CheckoutError) {
            throw err // explicit domain rejection (validation/stock conflict) → surface to checkout UI
        } catch (err: Exception) {
            // Only failures judged as network loss are queued. Anything else, such as a createdAt
            // too short to slice in commitTransaction, surfaces as SYNC_FAILED with the exception
            // message when it is not blank.
            if (!isOfflineFailure(err)) {
                throw CheckoutError(
                    "SYNC_FAILED",
                    err.message?.takeIf { it.isNotBlank() } ?: "Could not sync this sale. Try again.",
                )
            }
            // The queued copy, not the original, is both stored and returned, so callers and the
            // stored payload both carry status QueuedOffline.
            val queued = sale.copy(status = SaleStatus.QueuedOffline)
            enqueue(queued, err.message)
            SaleResult(sale = queued, synced = false, lastError = err.message)
        }
    }

    /** Non-transactional stock check — preflight a sale before recording. */
    suspend fun preflightStock(sale: Sale, products: List<Product>) {
        // Uses the same backend selection as commitTransaction, so the preflight checks the store
        // the sale will later be written to.
        if (!BackendService.isConfigured()) {
            throw CheckoutError("NO_BACKEND", "Server is not configured on this device.")
        }
        if (DataBackend.useSupabase && SupabaseService.isConfigured()) {
            preflightStockSupabase(sale, products)
            return
        }
        if (!FirebaseService.isConfigured()) {
            throw CheckoutError("NO_BACKEND", "Server is not configured on this device.")
        }

        val db = FirebaseService.firestore
        val requirements = CheckoutEngine.buildRequirements(sale, products)
        // These reads run outside any transaction, so the result can go stale before recordSale
        // runs; the commit repeats the check inside its own transaction.
        for (r in requirements) {
            val rows = fetchAvailableRowsForRequirement(db, r)
            // Sums the "available" field of every matching row. A row with no numeric field is one
            // unit, as commitTransaction takes one unit per document.
            val available = rows.sumOf { if (it["available"] is Number) it["available"].asIntOrZero() else 1 }
            // Example: r.qty 3 and two matching available rows with no numeric field gives
            // available 2, so the error detail reads "1 short".
            if (available < r.qty) {
                throw CheckoutError(
                    "INSUFFICIENT_STOCK",
                    "Not enough stock for ${r.sku}.",
                    "${r.qty - available} short",
                )
            }
        }
    }

    /** Fetch a single sale doc by id. */
    suspend fun fetchSaleById(saleDocumentId: String): Sale? {
        // The Supabase row's doc column holds the sale as JSON. A missing row returns null, and
        // saleFromDocJson also yields null when that JSON lacks any field saleFromJson requires.
        if (DataBackend.useSupabase && SupabaseService.isConfigured()) {
            val path = "hazmy_sales?select=id,doc&id=eq.$saleDocumentId"
            val row = SupabaseService.restGetObject(path) ?: return null
            return saleFromDocJson(row.docFromRow())
        }
        // With neither backend usable this returns null rather than throwing, unlike
        // preflightStock and commitTransaction.
        if (!FirebaseService.isConfigured()) return null
        val snap = FirebaseService.firestore.collection(Collections.Sales)
            .document(saleDocumentId).get().await()
        if (!snap.exists()) return null
        val data = snap.data ?: return null
        // Firestore data is parsed leniently by saleFromFirestoreData, which fills gaps with
        // defaults instead of failing.
        return saleFromFirestoreData(data, snap.id)
    }

    /**
     * One row of the sales history list. createdAt is kept as text in whatever form the backend
     * stored it, or converted from a Firestore Timestamp.
     */
    data class HistoryEntry(
        val id: String,
        val receiptNo: String,
        val total: Long,
        val cashierName: String?,
        val customerPhone: String?,
        val createdAt: String,
    )

    /** Sales created on or after [dayPrefix] — fetches up to [limit] matching docs. */
    suspend fun fetchTodaySales(dayPrefix: String, limit: Int = 50): List<HistoryEntry> {
        if (DataBackend.useSupabase && SupabaseService.isConfigured()) {
            // Filters server-side to created_at at or after midnight of dayPrefix, newest first,
            // capped at limit rows; dayPrefix is expected in the yyyy-MM-dd form that precedes the
            // T.
            val path = "hazmy_sales?select=id,doc,receipt_no,total_minor,created_at" +
                "&created_at=gte.${dayPrefix}T00:00:00&order=created_at.desc&limit=$limit"
            val rows = SupabaseService.restGet(path)
            // Entries that are not JSON objects are dropped rather than failing the whole list.
            return (0 until rows.length()).mapNotNull { i ->
                val row = rows.optJSONObject(i) ?: return@mapNotNull null
                val doc = row.docFromRow()
                HistoryEntry(
                    id = row.optString("id", doc.optString("id")),
                    receiptNo = row.optString("receipt_no").ifBlank {
                        doc.optString("receiptNo", row.optString("id"))
                    },
                    total = row.optLong("total_minor", doc.optLong("total", 0)),
                    cashierName = doc.optString("cashierName").takeIf { it.isNotBlank() },
                    customerPhone = doc.optString("customerPhone").takeIf { it.isNotBlank() },
                    createdAt = row.optString("created_at").ifBlank { doc.optString("createdAt") },
                )
            }
        }
        if (!FirebaseService.isConfigured()) return emptyList()
        /**
         * createdAt is compared with dayPrefix as a string, and there is no explicit orderBy,
         * unlike the newest-first Supabase branch.
         */
        val snap = FirebaseService.firestore.collection(Collections.Sales)
            .whereGreaterThanOrEqualTo("createdAt", dayPrefix)
            .limit(limit.toLong())
            .get().await()
        return snap.documents.mapNotNull { doc ->
            val data = doc.data ?: return@mapNotNull null
            // createdAt may be an ISO string or a Firestore Timestamp; a Timestamp becomes an
            // ISO-8601 instant in UTC, and any other type becomes an empty string.
            val createdAt = when (val c = data["createdAt"]) {
                is String -> c
                is Timestamp -> Instant.ofEpochMilli(c.toDate().time).toString()
                else -> ""
            }
            HistoryEntry(
                id = doc.id,
                receiptNo = data["receiptNo"] as? String ?: doc.id,
                total = (data["total"] as? Number)?.toLong() ?: 0L,
                cashierName = data["cashierName"] as? String,
                customerPhone = data["customerPhone"] as? String,
                createdAt = createdAt,
            )
        }
    }

    /** Retry everything parked locally. */
    suspend fun retryQueued(products: List<Product>): List<Sale> {
        // Without a backend nothing is attempted, so every queued row stays untouched and no
        // attempt is recorded.
        if (!BackendService.isConfigured()) return emptyList()
        val synced = mutableListOf<Sale>()
        // Rows are tried one at a time in the order pending() returns them; a failure on one row
        // does not stop the rest.
        for (q in queuedSales.pending()) {
            // A payload that saleFromJson cannot parse is skipped, leaving that row in the queue
            // with no attempt recorded.
            val sale = runCatching { saleFromJson(q.payloadJson) }.getOrNull() ?: continue
            try {
                // The same products list is used for every queued sale, so requirements come from
                // the product data passed to this call, not from when the sale was queued.
                val committed = commitTransaction(sale, products)
                queuedSales.delete(q.id)
                synced.add(markCompleted(committed))
            } catch (err: Exception) {
                // Every failure, including a CheckoutError such as INSUFFICIENT_STOCK, is passed
                // to markAttempt with "pending" and the error message, and the row is not deleted.
                queuedSales.markAttempt(q.id, "pending", err.message)
            }
        }
        return synced
    }

    private suspend fun enqueue(sale: Sale, lastError: String? = null) {
        // The queue row's id is the sale id, which is what recordSale and retryQueued pass to
        // delete after a commit; the full sale travels as saleToJson text in payloadJson.
        queuedSales.upsert(
            QueuedSaleEntity(
                id = sale.id,
                checkoutIntentId = sale.checkoutIntentId,
                createdAt = sale.createdAt,
                cashierId = sale.cashierId,
                totalMinor = sale.total,
                payloadJson = saleToJson(sale).toString(),
                lastError = lastError,
            ),
        )
    }

    /** Core validate → reserve → write chain (runs the Firestore transaction). */
    private suspend fun commitTransaction(sale: Sale, products: List<Product>): Sale {
        // The backend is chosen on every call, so a sale queued under one backend is retried
        // against whichever one is configured at retry time.
        if (!BackendService.isConfigured()) {
            throw CheckoutError("NO_BACKEND", "Server is not configured on this device.")
        }
        if (DataBackend.useSupabase && SupabaseService.isConfigured()) {
            return commitTransactionSupabase(sale, products)
        }
        if (!FirebaseService.isConfigured()) {
            throw CheckoutError("NO_BACKEND", "Server is not configured on this device.")
        }

        val db = FirebaseService.firestore
        // The sale's own createdAt stamps every write, so a retried queued sale keeps its original
        // time.
        val now = sale.createdAt
        // Takes the first ten characters as the day key, the yyyy-MM-dd part of an ISO-8601
        // string. A createdAt shorter than ten characters throws here, and recordSale reports that
        // as SYNC_FAILED.
        val dayId = now.substring(0, 10)
        // A blank intent id falls back to the sale id, so the intent and sale documents then share
        // an id in different collections.
        val intentId = sale.checkoutIntentId.ifBlank { sale.id }
        val requirements = CheckoutEngine.buildRequirements(sale, products)

        // Pre-resolve candidate available inventory doc ids per product.
        val idsByProduct = linkedMapOf<String, List<String>>()
        // Queries run before the transaction because a Firestore transaction can only read
        // documents by reference. The results are only candidates, and each is re-read and
        // rechecked inside it. Requirements sharing a productId reuse one lookup.
        for (r in requirements) {
            if (!idsByProduct.containsKey(r.productId)) {
                idsByProduct[r.productId] = fetchAvailableInventoryDocIds(db, r.productIds)
            }
        }

        // Firestore requires every read in a transaction to come before any write, and may run
        // this lambda again under contention. That is why all gets come first and the working
        // lists are created inside it.
        db.runTransaction { tx ->
            // ── Reads ──────────────────────────────────────────────────────────
            val existingSale = tx.get(db.collection(Collections.Sales).document(sale.id))
            // The lambda ends without writing, and commitTransaction still returns the caller's
            // sale, so a replay of an already-written sale reports success.
            if (existingSale.exists()) return@runTransaction // idempotent replay
            val existingIntent = tx.get(db.collection(Collections.CheckoutIntents).document(intentId))
            // An intent already finalised under another sale id is treated the same way: nothing
            // is written and the sale is returned as if committed.
            if (existingIntent.exists()) return@runTransaction

            // One document per day lists every inventory doc id sold that day. Reading it inside
            // the transaction makes concurrent checkouts on the same day conflict on it, so a
            // retried attempt sees the newer list.
            val soldRef = db.collection("hazmy_sold_day").document(dayId)
            val soldSnap = tx.get(soldRef)
            val existingSoldIds = (soldSnap.get("inventoryDocIds") as? List<*>)?.filterIsInstance<String>()
                ?.toSet() ?: emptySet()

            data class Reservation(val reqSku: String, val item: Pair<DocumentReference, Map<String, Any?>>)

            val reservations = mutableListOf<Reservation>()
            val reservedIds = mutableSetOf<String>()

            for (req in requirements) {
                val candidateIds = idsByProduct[req.productId] ?: emptyList()
                var picked = 0
                for (docId in candidateIds) {
                    // Skips ids already sold today and ids taken by an earlier requirement of this
                    // same sale, so this sale cannot reserve one unit twice.
                    if (existingSoldIds.contains(docId) || reservedIds.contains(docId)) continue
                    val ref = db.collection(Collections.InventorySnapshot).document(docId)
                    val snap = tx.get(ref)
                    // The candidate list can be stale, so existence, state and product are
                    // rechecked on the transactional read.
                    if (!snap.exists()) continue
                    val data = snap.data ?: continue
                    if (data["state"] != "available") continue
                    if (data["productId"] !in req.productIds) continue
                    reservations.add(Reservation(req.sku, ref to data))
                    reservedIds.add(docId)
                    // Example: qty 2 with candidates a, b, c where a is in today's sold list: a is
                    // skipped, b and c are picked, and the loop stops at 2.
                    picked++
                    if (picked >= req.qty) break
                }
                // If only b had been available, picked would be 1 and the error detail would read
                // "1 short"; throwing here aborts the transaction before any write.
                if (picked < req.qty) {
                    throw CheckoutError(
                        "INSUFFICIENT_STOCK",
                        "Not enough stock for ${req.sku}.",
                        "${req.qty - picked} short",
                    )
                }
            }

            // ── Writes ─────────────────────────────────────────────────────────
            for ((_, refSnapPair) in reservations) {
                val (ref, data) = refSnapPair
                // Each reserved document moves to sold with the day key and receipt number, so
                // later queries for available state no longer return it.
                tx.update(
                    ref,
                    mapOf(
                        "state" to "sold",
                        "sellDate" to dayId,
                        "saleReceiptNo" to sale.receiptNo,
                        "updatedAt" to now,
                    ),
                )
                data["productId"]?.let { tx.update(ref, "productId", it) }
            }

            // reservedIds never holds an id already in existingSoldIds because such ids were
            // skipped above, so the merged list has no duplicates and docCount is the distinct
            // count.
            val mergedIds = (existingSoldIds + reservedIds).toList()
            // set replaces the whole day document, so createdAt is copied from the old snapshot to
            // keep the day's first write time.
            tx.set(
                soldRef,
                mapOf(
                    "dayId" to dayId,
                    "createdAt" to if (soldSnap.exists()) soldSnap.get("createdAt") else now,
                    "updatedAt" to now,
                    "inventoryDocIds" to mergedIds,
                    "docCount" to mergedIds.size,
                ),
            )

            // Sale and intent are written in the same transaction, so a later replay finds both
            // and exits through the checks at the top.
            tx.set(db.collection(Collections.Sales).document(sale.id), sale.toFirestoreMap())
            tx.set(
                db.collection(Collections.CheckoutIntents).document(intentId),
                mapOf("finalizedAt" to now, "saleDocumentId" to sale.id),
            )

            // Audit trail.
            tx.set(
                db.collection(Collections.ActivityLogs).document(),
                mapOf(
                    "actorId" to sale.cashierId,
                    "action" to "sale_recorded",
                    "entityType" to "sale",
                    "entityId" to sale.id,
                    "metadata" to """{"receipt":"${sale.receiptNo}","lines":${sale.items.size},"total":${sale.total}}""",
                    "createdAt" to now,
                ),
            )
        }.await()

        // On both success and replay the input sale is returned unchanged; this path does not
        // return a server-side copy.
        return sale
    }

    private suspend fun preflightStockSupabase(sale: Sale, products: List<Product>) {
        // Sends only the requirements, and the server judges stock. A reply without ok true
        // becomes a CheckoutError with the server's code, message and optional details, defaulting
        // to RPC_ERROR.
        val requirements = CheckoutEngine.buildRequirements(sale, products)
        val body = JSONObject()
            .put(
                "payload",
                JSONObject().put("requirements", requirementsToJson(requirements)),
            )
        val result = SupabaseService.rpc("hazmy_preflight_stock", body)
        if (!result.optBoolean("ok", false)) {
            throw CheckoutError(
                result.optString("code", "RPC_ERROR"),
                result.optString("message", "Stock check failed"),
                result.optString("details").ifBlank { null },
            )
        }
    }

    private suspend fun commitTransactionSupabase(sale: Sale, products: List<Product>): Sale {
        // ensureSignedIn returns a Result. A sign-in failure becomes NO_BACKEND, which recordSale
        // passes on to the caller instead of queuing the sale.
        val session = SupabaseService.ensureSignedIn()
        session.getOrElse { err ->
            throw CheckoutError(
                "NO_BACKEND",
                err.message?.takeIf { it.isNotBlank() }
                    ?: "Could not sign in to your store.",
            )
        }

        val requirements = CheckoutEngine.buildRequirements(sale, products)

        // The RPC receives the full sale JSON plus the requirements built here from products, in
        // one payload object.
        val reply = try {
            JSONObject()
                .put(
                    "payload",
                    JSONObject()
                        .put("sale", saleToJson(sale))
                        .put("requirements", requirementsToJson(requirements)),
                )
                .let { json -> SupabaseService.rpc("hazmy_commit_sale", json) }
        } catch (err: CheckoutError) {
            throw err
        } catch (err: Exception) {
            // Network errors are rethrown raw so recordSale can recognise them and queue the sale;
            // every other failure is wrapped as RPC_ERROR, which is not queued.
            if (isOfflineFailure(err)) throw err
            throw CheckoutError(
                "RPC_ERROR",
                err.message?.takeIf { it.isNotBlank() } ?: "Checkout failed on the server.",
            )
        }

        // A reply that lacks ok, or has it false, is a rejection whose code and message pass
        // through to the checkout UI.
        if (!reply.optBoolean("ok", false)) {
            throw CheckoutError(
                reply.optString("code", "RPC_ERROR"),
                reply.optString("message", "Checkout failed"),
                reply.optString("details").ifBlank { null },
            )
        }

        val returned = reply.optJSONObject("sale")
        // The server's copy of the sale is preferred; if it is missing or fails to parse, the sale
        // that was sent is returned.
        return returned?.let { saleFromDocJson(it) } ?: sale
    }

    /**
     * Both preflight and commit send the same shape: productId, the productIds list, sku and qty
     * for each requirement.
     */
    private fun requirementsToJson(requirements: List<Requirement>): JSONArray =
        JSONArray().apply {
            for (r in requirements) {
                put(
                    JSONObject()
                        .put("productId", r.productId)
                        .put("productIds", JSONArray(r.productIds))
                        .put("sku", r.sku)
                        .put("qty", r.qty),
                )
            }
        }

    /**
     * Any missing required field makes saleFromJson throw, and that is turned into null here.
     */
    private fun saleFromDocJson(doc: JSONObject): Sale? =
        runCatching { saleFromJson(doc.toString()) }.getOrNull()

    /**
     * Ints pass through, other numbers are truncated by toInt, and non-numbers count as 0; for
     * example 2.9 becomes 2.
     */
    private fun Any?.asIntOrZero(): Int = when (this) {
        is Int -> this
        is Number -> toInt()
        else -> 0
    }

    private suspend fun fetchAvailableInventoryDocIds(
        db: FirebaseFirestore,
        productIds: List<String>,
    ): List<String> {
        // An empty list returns at once, as Firestore rejects an in filter with no values.
        if (productIds.isEmpty()) return emptyList()
        // linkedSetOf keeps first-seen order and drops an id returned by more than one chunk.
        val ids = linkedSetOf<String>()
        // Splits the ids into groups of at most 30, the limit on values in a Firestore in filter;
        // for example 65 ids make three queries of 30, 30 and 5.
        for (chunk in productIds.chunked(30)) {
            val snap = db.collection(Collections.InventorySnapshot)
                .whereIn("productId", chunk)
                .whereEqualTo("state", "available")
                .get(Source.DEFAULT)
                .await()
            for (doc in snap.documents) ids.add(doc.id)
        }
        return ids.toList()
    }

    private suspend fun fetchAvailableRowsForRequirement(
        db: FirebaseFirestore,
        req: Requirement,
    ): List<Map<String, Any?>> {
        // Runs the same chunked query as fetchAvailableInventoryDocIds but keeps each document's
        // data map so preflightStock can sum quantities; documents with no data are skipped.
        if (req.productIds.isEmpty()) return emptyList()
        val out = mutableListOf<Map<String, Any?>>()
        for (chunk in req.productIds.chunked(30)) {
            val snap = db.collection(Collections.InventorySnapshot)
                .whereIn("productId", chunk)
                .whereEqualTo("state", "available")
                .get(Source.DEFAULT)
                .await()
            for (doc in snap.documents) out.add(doc.data ?: continue)
        }
        return out
    }

    /**
     * syncedAt is the time this device confirmed the commit, not a time returned by the server.
     */
    private fun markCompleted(committed: Sale): Sale =
        committed.copy(status = SaleStatus.Completed, syncedAt = Ids.nowIso())

    // ── Serialisation ──────────────────────────────────────────────────────────

    internal fun Sale.toFirestoreMap(): Map<String, Any?> = mapOf(
        "id" to id,
        "checkoutIntentId" to checkoutIntentId,
        "receiptNo" to receiptNo,
        "cashierId" to cashierId,
        "cashierName" to cashierName,
        "items" to items.map {
            // Each item becomes a nested map; nullable fields such as shelfCode are written as
            // explicit null values rather than left out.
            mapOf(
                "productId" to it.productId,
                "sku" to it.sku,
                "name" to it.name,
                "shelfCode" to it.shelfCode,
                "qty" to it.qty,
                "unitPrice" to it.unitPrice,
                "costPrice" to it.costPrice,
                "discountAmount" to it.discountAmount,
                "total" to it.total,
            )
        },
        "subtotal" to subtotal,
        "discountTotal" to discountTotal,
        "vatAmount" to vatAmount,
        "total" to total,
        "payments" to payments.map {
            // Payment methods and the sale status are stored by their wire strings, which
            // saleFromFirestoreData reads back through fromWire.
            mapOf(
                "method" to it.method.wire,
                "amount" to it.amount,
                "reference" to it.reference,
            )
        },
        "changeDue" to changeDue,
        "status" to status.wire,
        "customerPhone" to customerPhone,
        "customerName" to customerName,
        "notes" to notes,
        "createdAt" to createdAt,
    )

    /**
     * Only Number values convert; a numeric string such as "1200" yields the default.
     */
    private fun anyToLong(v: Any?, default: Long = 0L): Long = when (v) {
        is Number -> v.toLong()
        else -> default
    }

    /**
     * A Timestamp converts through epoch milliseconds to an ISO-8601 UTC instant string; other
     * types give an empty string, which saleFromFirestoreData replaces with the current time.
     */
    private fun coerceIsoTimestamp(v: Any?): String = when (v) {
        is String -> v
        is Timestamp -> Instant.ofEpochMilli(v.toDate().time).toString()
        else -> ""
    }

    private fun saleFromFirestoreData(data: Map<String, Any?>, docId: String): Sale? {
        return try {
            // Without an items list the document is not treated as a sale and null is returned.
            val rawItems = data["items"] as? List<*> ?: return null
            val items = rawItems.mapNotNull { el ->
                val m = el as? Map<*, *> ?: return@mapNotNull null
                // Items lacking a string productId are dropped; other missing item fields default
                // to empty text or 0.
                val productId = m["productId"] as? String ?: return@mapNotNull null
                SaleItem(
                    productId = productId,
                    sku = m["sku"] as? String ?: "",
                    name = m["name"] as? String ?: "",
                    shelfCode = (m["shelfCode"] as? String)?.takeIf { it.isNotBlank() },
                    qty = (m["qty"] as? Number)?.toInt() ?: 0,
                    unitPrice = anyToLong(m["unitPrice"]),
                    costPrice = anyToLong(m["costPrice"]),
                    discountAmount = anyToLong(m["discountAmount"]),
                    total = anyToLong(m["total"]),
                )
            }
            // A sale whose items were all dropped is rejected too.
            if (items.isEmpty()) return null

            val payments = mutableListOf<PaymentSplit>()
            val rawPayments = data["payments"] as? List<*>
            rawPayments?.forEach { p ->
                val m = p as? Map<*, *> ?: return@forEach
                payments.add(
                    PaymentSplit(
                        method = PaymentMethod.fromWire(m["method"] as? String),
                        amount = anyToLong(m["amount"]),
                        reference = (m["reference"] as? String)?.takeIf { it.isNotBlank() },
                    ),
                )
            }

            val total = anyToLong(data["total"])
            val subtotal = anyToLong(data["subtotal"])
            // A document with no payments gets one synthetic cash payment: total 5000 and no
            // payments yields a single Cash split of 5000, while total 0 leaves the list empty.
            if (payments.isEmpty() && total > 0) {
                payments.add(PaymentSplit(PaymentMethod.Cash, total, null))
            }

            // Missing ids fall back to the document id, blank optional texts become null, and
            // syncedAt is left null.
            Sale(
                id = data["id"] as? String ?: docId,
                checkoutIntentId = (data["checkoutIntentId"] as? String)?.takeIf { it.isNotBlank() }
                    ?: docId,
                receiptNo = data["receiptNo"] as? String ?: docId,
                cashierId = data["cashierId"] as? String ?: "",
                cashierName = (data["cashierName"] as? String)?.takeIf { it.isNotBlank() },
                items = items,
                subtotal = subtotal,
                discountTotal = anyToLong(data["discountTotal"]),
                vatAmount = anyToLong(data["vatAmount"]),
                total = total,
                payments = payments,
                changeDue = anyToLong(data["changeDue"]),
                status = SaleStatus.fromWire(data["status"] as? String),
                customerPhone = (data["customerPhone"] as? String)?.takeIf { it.isNotBlank() },
                customerName = (data["customerName"] as? String)?.takeIf { it.isNotBlank() },
                notes = (data["notes"] as? String)?.takeIf { it.isNotBlank() },
                createdAt = coerceIsoTimestamp(data["createdAt"]).ifBlank { Ids.nowIso() },
                syncedAt = null,
            )
        } catch (_: Exception) {
            // Any cast or conversion failure makes the whole document unreadable rather than
            // partly filled.
            null
        }
    }

    /**
     * Walks the exception and its cause chain. The first link that is a known network exception
     * type or carries a network-like message makes the failure count as offline.
     */
    private fun isOfflineFailure(err: Throwable?): Boolean {
        var cur: Throwable? = err
        while (cur != null) {
            // SocketTimeoutException is itself an InterruptedIOException, so the last type check
            // also covers it.
            if (cur is UnknownHostException ||
                cur is ConnectException ||
                cur is SocketTimeoutException ||
                cur is InterruptedIOException
            ) {
                return true
            }
            val m = cur.message.orEmpty()
            // Matching is a case-insensitive substring search, so a wrapped exception whose
            // message contains "Read timeout" counts as offline too.
            if (m.contains("Unable to resolve host", ignoreCase = true) ||
                m.contains("failed to connect", ignoreCase = true) ||
                m.contains("timeout", ignoreCase = true) ||
                m.contains("Network is unreachable", ignoreCase = true)
            ) {
                return true
            }
            cur = cur.cause
        }
        return false
    }

    /**
     * putOpt leaves a key out when its value is null, and saleFromJson maps an absent optional key
     * back to null, so nullable fields round-trip. syncedAt is not written.
     */
    private fun saleToJson(s: Sale): JSONObject = JSONObject().apply {
        put("id", s.id)
        put("checkoutIntentId", s.checkoutIntentId)
        put("receiptNo", s.receiptNo)
        put("cashierId", s.cashierId)
        putOpt("cashierName", s.cashierName)
        put("subtotal", s.subtotal)
        put("discountTotal", s.discountTotal)
        put("vatAmount", s.vatAmount)
        put("total", s.total)
        put("changeDue", s.changeDue)
        put("status", s.status.wire)
        putOpt("customerPhone", s.customerPhone)
        putOpt("customerName", s.customerName)
        putOpt("notes", s.notes)
        put("createdAt", s.createdAt)
        put(
            "items",
            JSONArray().apply {
                s.items.forEach {
                    put(
                        JSONObject().apply {
                            put("productId", it.productId)
                            put("sku", it.sku)
                            put("name", it.name)
                            putOpt("shelfCode", it.shelfCode)
                            put("qty", it.qty)
                            put("unitPrice", it.unitPrice)
                            put("costPrice", it.costPrice)
                            put("discountAmount", it.discountAmount)
                            put("total", it.total)
                        },
                    )
                }
            },
        )
        put(
            "payments",
            JSONArray().apply {
                s.payments.forEach {
                    put(
                        JSONObject().apply {
                            put("method", it.method.wire)
                            put("amount", it.amount)
                            putOpt("reference", it.reference)
                        },
                    )
                }
            },
        )
    }

    /**
     * This is the strict counterpart of saleToJson: getString, getLong and getJSONArray throw on a
     * missing or mistyped required key, and callers catch that with runCatching.
     */
    private fun saleFromJson(json: String): Sale {
        val o = JSONObject(json)
        val items = mutableListOf<SaleItem>()
        val arr = o.getJSONArray("items")
        for (i in 0 until arr.length()) {
            // Only shelfCode and discountAmount are optional per item, and discountAmount defaults
            // to 0.
            val it = arr.getJSONObject(i)
            items.add(
                SaleItem(
                    productId = it.getString("productId"),
                    sku = it.getString("sku"),
                    name = it.getString("name"),
                    shelfCode = it.optString("shelfCode").takeIf { v -> v.isNotEmpty() },
                    qty = it.getInt("qty"),
                    unitPrice = it.getLong("unitPrice"),
                    costPrice = it.getLong("costPrice"),
                    discountAmount = it.optLong("discountAmount", 0),
                    total = it.getLong("total"),
                ),
            )
        }
        val payments = mutableListOf<PaymentSplit>()
        val pr = o.getJSONArray("payments")
        for (i in 0 until pr.length()) {
            val p = pr.getJSONObject(i)
            // An unknown or absent method string is passed to PaymentMethod.fromWire as is.
            payments.add(
                PaymentSplit(
                    method = PaymentMethod.fromWire(p.optString("method")),
                    amount = p.getLong("amount"),
                    reference = p.optString("reference").takeIf { v -> v.isNotEmpty() },
                ),
            )
        }
        // syncedAt is not read, so a restored sale gets whatever default the Sale constructor
        // supplies.
        return Sale(
            id = o.getString("id"),
            checkoutIntentId = o.getString("checkoutIntentId"),
            receiptNo = o.getString("receiptNo"),
            cashierId = o.getString("cashierId"),
            cashierName = o.optString("cashierName").takeIf { it.isNotEmpty() },
            items = items,
            subtotal = o.getLong("subtotal"),
            discountTotal = o.getLong("discountTotal"),
            vatAmount = o.getLong("vatAmount"),
            total = o.getLong("total"),
            payments = payments,
            changeDue = o.getLong("changeDue"),
            status = SaleStatus.fromWire(o.optString("status")),
            customerPhone = o.optString("customerPhone").takeIf { it.isNotEmpty() },
            customerName = o.optString("customerName").takeIf { it.isNotEmpty() },
            notes = o.optString("notes").takeIf { it.isNotEmpty() },
            createdAt = o.getString("createdAt"),
        )
    }
}
