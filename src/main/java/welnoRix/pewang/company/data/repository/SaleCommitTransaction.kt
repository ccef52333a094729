/*
 * Commits one checkout as a single Firestore transaction. It rejects a repeated intent or sale,
 * takes each required quantity from that product's inventory rows, and folds the sale into the
 * day's summary. It then writes the sale, stock changes, movements, activity log and intent record
 * together. All reads (intent, sale, inventory rows, summary) come before any write, as Firestore
 * transactions require. Any CheckoutError thrown in apply aborts the transaction, so nothing is
 * written.
 */
package welnoRix.pewang.company.data.repository

import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.google.firebase.firestore.Transaction
import welnoRix.pewang.company.data.checkout.CheckoutError
import welnoRix.pewang.company.data.checkout.Requirement
import welnoRix.pewang.company.data.firestore.Collections
import welnoRix.pewang.company.data.model.Sale
import welnoRix.pewang.company.data.util.Ids

/**
 * docIdsByProduct maps a product id to the inventory row ids that may supply it. now is stamped on
 * the inventory, movement, activity and intent documents.
 */
internal class SaleCommitTransaction(
    private val db: FirebaseFirestore,
    private val intentId: String,
    private val sale: Sale,
    private val dayId: String,
    private val docIdsByProduct: Map<String, List<String>>,
    private val requirements: List<Requirement>,
    private val now: String,
    private val repository: SaleRepository
) : Transaction.Function<Void?> {
    override fun apply(tx: Transaction): Void? {
        val intentRef = db.collection(Collections.CheckoutIntents).document(intentId)
        val saleRef = db.collection(Collections.Sales).document(sale.id)
        val summaryRef = db.collection(Collections.DailySalesSummary).document(dayId)

        // The intent document is written at the end, so its existence marks a checkout that has
        // already committed; re-running the same intentId fails here.
        if (tx.get(intentRef).exists()) {
            throw CheckoutError("DUPLICATE_CHECKOUT", "Checkout already submitted.")
        }
        if (tx.get(saleRef).exists()) {
            throw CheckoutError("DUPLICATE_SALE", "Sale already exists.")
        }

        // Rows shared by several products are fetched only once. Rows whose document does not
        // exist become null and are dropped from existingRows, so they never supply stock.
        val allInventoryIds = docIdsByProduct.values.flatten().toSet()
        val inventoryRefs = allInventoryIds.associateWith { id ->
            db.collection(Collections.InventorySnapshot).document(id)
        }
        val inventorySnaps: Map<String, DocumentSnapshot?> =
            inventoryRefs.mapValues { (_, ref) -> tx.get(ref).takeIf { it.exists() } }

        val existingRows = inventorySnaps.mapNotNull { (key, snap) ->
            snap?.data?.let { key to it }
        }.toMap()

        // A missing or non-numeric available counts as 0. This map, not the snapshot, holds the
        // running balance across all requirements, so two requirements drawing on one row see each
        // other's deductions.
        val workingQty = existingRows
            .mapValues { (_, data) ->
                (data["available"] as? Number)?.toInt() ?: 0
            }
            .toMutableMap()

        val plannedUpdates = mutableMapOf<String, Map<String, Any?>>()
        val plannedMovements = mutableListOf<Map<String, Any?>>()

        requirements.forEach { requirement ->
            val ids = docIdsByProduct[requirement.productId].orEmpty()
            // Take stock from the fullest available rows first
            val available = ids.mapNotNull { id ->
                val data = existingRows[id] ?: return@mapNotNull null
                val qty = workingQty[id] ?: 0
                // A row with no state is treated as available; any other state, or a zero balance,
                // excludes it.
                val state = data["state"] as? String ?: "available"
                if (state == "available" && qty > 0) Triple(id, data, qty) else null
            }.sortedByDescending { it.third }

            val totalAvailable = available.sumOf { it.third }
            // Example: needing 6 with 4 available throws with detail "2 short"; this check runs
            // before any deduction for the requirement.
            if (totalAvailable < requirement.qty) {
                throw CheckoutError(
                    "INSUFFICIENT_STOCK",
                    "Not enough stock for ${requirement.sku}.",
                    "${requirement.qty - totalAvailable} short"
                )
            }

            var remaining = requirement.qty
            // Example: with rows holding 5 and 3 and 6 required, 5 comes from the first row
            // (leaving 0) and 1 from the second (leaving 2), giving two movements of -5 and -1.
            for ((id, data, avail) in available) {
                if (remaining <= 0) break
                val taken = minOf(remaining, avail)
                val nextAvail = avail - taken
                workingQty[id] = nextAvail
                remaining -= taken

                // The original row is copied with the new balance. A later requirement on the same
                // row overwrites this entry, using the lower balance from workingQty.
                val nextDoc = data.toMutableMap().apply {
                    set("available", nextAvail)
                    set("updatedAt", now)
                }
                plannedUpdates[id] = nextDoc
                plannedMovements += mapOf(
                    "id" to Ids.makeId("mvm"),
                    "productId" to requirement.productId,
                    "sku" to requirement.sku,
                    "shelfCode" to (data["shelfCode"] ?: ""),
                    "type" to "sale",
                    "quantity" to -taken,
                    "referenceId" to sale.id,
                    "userId" to sale.cashierId,
                    "createdAt" to now
                )
            }
        }

        // A new day starts from zeroed counters. byDepartment, returnCount and returnAmount are
        // only seeded here; this transaction never changes them.
        val summarySnap = tx.get(summaryRef)
        val summaryDoc = if (summarySnap.exists()) {
            summarySnap.data.orEmpty().toMutableMap()
        } else {
            mutableMapOf(
                "id" to dayId,
                "date" to dayId,
                "txnCount" to 0L,
                "itemsSold" to 0L,
                "gross" to 0L,
                "discount" to 0L,
                "vat" to 0L,
                "net" to 0L,
                "profit" to 0L,
                "byPayment" to mutableMapOf<String, Any>(),
                "byDepartment" to mutableMapOf<String, Any>(),
                "byHour" to mutableMapOf<String, Any>(),
                "byCashier" to mutableMapOf<String, Any>(),
                "returnCount" to 0L,
                "returnAmount" to 0L
            )
        }

        val totalItems = sale.items.sumOf { it.qty.toLong() }
        // Example: one item sold at 150 with cost 100 and qty 2 adds 100.
        val totalProfit = sale.items.sumOf { (it.unitPrice - it.costPrice) * it.qty }

        // Each counter treats a missing or non-numeric stored value as 0 before adding.
        summaryDoc["txnCount"] = ((summaryDoc["txnCount"] as? Number)?.toLong() ?: 0L) + 1L
        summaryDoc["itemsSold"] = ((summaryDoc["itemsSold"] as? Number)?.toLong() ?: 0L) + totalItems
        summaryDoc["gross"] = ((summaryDoc["gross"] as? Number)?.toLong() ?: 0L) + sale.subtotal
        summaryDoc["discount"] = ((summaryDoc["discount"] as? Number)?.toLong() ?: 0L) + sale.discountTotal
        summaryDoc["vat"] = ((summaryDoc["vat"] as? Number)?.toLong() ?: 0L) + sale.vatAmount
        summaryDoc["net"] = ((summaryDoc["net"] as? Number)?.toLong() ?: 0L) + sale.total
        summaryDoc["profit"] = ((summaryDoc["profit"] as? Number)?.toLong() ?: 0L) + totalProfit

        val byPayment = (summaryDoc["byPayment"] as? Map<String, Any?>)?.toMutableMap() ?: mutableMapOf()
        sale.payments.forEach { payment ->
            val key = payment.method.wire
            // Several payments with the same method add into one key.
            byPayment[key] = ((byPayment[key] as? Number)?.toLong() ?: 0L) + payment.amount
        }
        summaryDoc["byPayment"] = byPayment

        val byHour = (summaryDoc["byHour"] as? Map<String, Any?>)?.toMutableMap() ?: mutableMapOf()
        // Characters 11–12 of createdAt give the hour with leading zeros stripped, so "09" becomes
        // "9" and "00" becomes "0". createdAt must be at least 13 characters long.
        val hour = sale.createdAt.substring(11, 13).trimStart('0').ifEmpty { "0" }
        byHour[hour] = ((byHour[hour] as? Number)?.toLong() ?: 0L) + sale.total
        summaryDoc["byHour"] = byHour

        val byCashier = (summaryDoc["byCashier"] as? Map<String, Any?>)?.toMutableMap() ?: mutableMapOf()
        // A cashier's first sale of the day starts from a zeroed row.
        val row = (byCashier[sale.cashierId] as? Map<String, Any?>)?.toMutableMap() ?: mutableMapOf<String, Any?>(
            "revenue" to 0L,
            "txns" to 0L,
            "itemsSold" to 0L,
            "discount" to 0L
        )
        row["revenue"] = ((row["revenue"] as? Number)?.toLong() ?: 0L) + sale.total
        row["txns"] = ((row["txns"] as? Number)?.toLong() ?: 0L) + 1L
        row["itemsSold"] = ((row["itemsSold"] as? Number)?.toLong() ?: 0L) + totalItems
        row["discount"] = ((row["discount"] as? Number)?.toLong() ?: 0L) + sale.discountTotal
        byCashier[sale.cashierId] = row
        summaryDoc["byCashier"] = byCashier

        // Merge leaves in place any stored fields missing from the copied map.
        plannedUpdates.forEach { (id, data) ->
            tx.set(db.collection(Collections.InventorySnapshot).document(id), data, SetOptions.merge())
        }
        // Each movement is a new document keyed by its generated id.
        plannedMovements.forEach { movement ->
            tx.set(db.collection(Collections.InventoryMovements).document(movement["id"] as String), movement)
        }
        // toFirestoreMap is an extension declared inside repository, hence the with scope.
        tx.set(saleRef, with(repository) { sale.toFirestoreMap() }, SetOptions.merge())
        tx.set(summaryRef, summaryDoc, SetOptions.merge())
        // The description uses "item" only when totalItems is 1, and "items" otherwise.
        tx.set(
            db.collection(Collections.ActivityLogs).document(Ids.makeId("act")),
            mapOf(
                "action" to "sale.completed",
                "userId" to sale.cashierId,
                "userName" to (sale.cashierName ?: sale.cashierId),
                "targetType" to "sale",
                "targetId" to sale.id,
                "description" to "Sale ${sale.receiptNo} - $totalItems item${if (totalItems == 1L) "" else "s"}",
                "amount" to sale.total,
                "createdAt" to now
            )
        )
        // Written without merge; this is the document the duplicate check at the start looks for.
        tx.set(
            intentRef,
            mapOf(
                "id" to intentId,
                "saleId" to sale.id,
                "receiptNo" to sale.receiptNo,
                "createdAt" to now
            )
        )
        // Transaction.Function needs a return value; nothing is produced, so null is returned.
        return null
    }
}
