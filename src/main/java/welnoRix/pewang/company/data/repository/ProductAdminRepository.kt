/*
 * Manages products for the point of sale: it loads a product with its photos and stock, creates or
 * edits products, and sets a product's stock level. Every operation goes to Supabase when
 * `DataBackend.useSupabase` is set and Supabase is configured, and otherwise to Firestore.
 * `saveProduct` checks the input, signs in, and uploads new photos. It then writes the product
 * document, snaps stock to the requested quantity and, on Firestore only, records movement and
 * activity entries. It finishes by updating the local `ProductRepository` cache. Reads start from
 * that cache and overlay live photo fields and stock totals from the server.
 */
package welnoRix.pewang.company.data.repository

import com.google.firebase.FirebaseApp
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageException
import welnoRix.pewang.company.data.BackendService
import welnoRix.pewang.company.data.DataBackend
import welnoRix.pewang.company.data.firestore.Collections
import welnoRix.pewang.company.data.firestore.FirebaseService
import welnoRix.pewang.company.data.model.Product
import welnoRix.pewang.company.data.model.ProductStatus
import welnoRix.pewang.company.data.supabase.SupabaseService
import welnoRix.pewang.company.data.supabase.docFromRow
import welnoRix.pewang.company.data.util.Ids
import kotlinx.coroutines.tasks.await
import org.json.JSONArray
import org.json.JSONObject

/** Product admin used by POS: create/edit products and load stock by product id. */
class ProductAdminRepository(
    private val productRepository: ProductRepository,
    private val authRepository: AuthRepository,
) {
    /** Stock totals keyed by product id. */
    suspend fun fetchStockMap(productIds: List<String>): Map<String, Int> {
        // Empty input returns an empty map without querying. Products with no available snapshot
        // rows are absent from the result, so callers must default a missing key to zero.
        if (productIds.isEmpty()) return emptyMap()
        val stock = mutableMapOf<String, Int>()
        if (DataBackend.useSupabase && SupabaseService.isConfigured()) {
            // Ids are queried in groups of at most 30, so 65 ids make three requests of 30, 30 and
            // 5. The ids go into the `in.(...)` filter joined by commas without quoting.
            productIds.chunked(30).forEach { ids ->
                val encoded = ids.joinToString(",")
                val rows = SupabaseService.restGet(
                    "hazmy_inventory_snapshot?select=product_id,available,state&product_id=in.($encoded)&state=eq.available",
                )
                for (i in 0 until rows.length()) {
                    val row = rows.optJSONObject(i) ?: continue
                    val productId = row.optString("product_id")
                    // A product can have one available row per shelf, so rows are summed. For
                    // example, MAIN 4 and B 2 give 6.
                    stock[productId] = (stock[productId] ?: 0) + row.optInt("available", 0)
                }
            }
            // The Supabase result is returned even when Firebase is also configured; the Firestore
            // query below is never reached.
            return stock
        }
        // With neither backend configured, no stock is reported and every product reads as absent.
        if (!FirebaseService.isConfigured()) return emptyMap()
        val db = FirebaseService.firestore
        // Firestore's `whereIn` accepts a limited number of values, so ids are batched the same
        // way as on Supabase.
        productIds.chunked(30).forEach { ids ->
            val snap = db.collection(Collections.InventorySnapshot)
                .whereIn("productId", ids)
                .whereEqualTo("state", "available")
                .get()
                .await()
            snap.documents.forEach { doc ->
                val productId = doc.data?.get("productId") as? String ?: return@forEach
                val available = (doc.data?.get("available") as? Number)?.toInt() ?: 0
                stock[productId] = (stock[productId] ?: 0) + available
            }
        }
        return stock
    }

    /** Load one product with its live photos and stock. */
    suspend fun loadProduct(productId: String): ProductAdminRow? {
        // Only products already in the local cache can be loaded. An unknown id returns null
        // without asking the server.
        var cached = productRepository.findById(productId) ?: return null
        if (DataBackend.useSupabase && SupabaseService.isConfigured()) {
            // Only the photo fields are taken from the live row; all other product fields stay as
            // cached.
            val row = SupabaseService.restGetObject("hazmy_products?select=id,doc&id=eq.$productId")
            if (row != null) {
                val doc = docFromRow(row)
                val liveUrls = doc.optJSONArray("photoUrls")?.let { arr ->
                    (0 until arr.length()).mapNotNull { arr.optString(it).trim().takeIf { s -> s.isNotEmpty() } }
                } ?: emptyList()
                val livePhoto = doc.optString("photoUrl").takeIf { it.isNotBlank() }
                // The main photo prefers the live `photoUrl`, then the first live list entry, then
                // the cached photo.
                val hero = livePhoto ?: liveUrls.firstOrNull() ?: cached.photoUrl
                // The live list plus the live main photo, de-duplicated. For example, `photoUrls`
                // [a, b] with `photoUrl` c give hero c and list [a, b, c]. If both are empty, the
                // list falls back to the cached main photo alone.
                val merged = (liveUrls + listOfNotNull(livePhoto)).distinct().ifEmpty { listOfNotNull(cached.photoUrl) }
                cached = cached.copy(photoUrl = hero, photoUrls = merged)
            }
        } else if (FirebaseService.isConfigured()) {
            val data = FirebaseService.firestore.collection(Collections.Products)
                .document(productId)
                .get()
                .await()
                .data
            if (data != null) {
                // Non-string entries are dropped; unlike the Supabase branch, entries are not
                // trimmed or checked for blanks.
                val liveUrls = (data["photoUrls"] as? List<*>)?.filterIsInstance<String>() ?: emptyList()
                val livePhoto = data["photoUrl"] as? String
                val hero = livePhoto ?: liveUrls.firstOrNull() ?: cached.photoUrl
                val merged = (liveUrls + listOfNotNull(livePhoto))
                    .distinct()
                    .ifEmpty { listOfNotNull(cached.photoUrl) }
                cached = cached.copy(
                    photoUrl = hero,
                    photoUrls = merged,
                )
            }
        }
        // A product with no available stock rows gets quantity 0.
        val stock = fetchStockMap(listOf(productId))[productId] ?: 0
        return ProductAdminRow(
            product = cached,
            quantity = stock,
        )
    }

    /** Create or update a product; returns the saved product. */
    suspend fun saveProduct(
        existingProductId: String?,
        input: ProductAdminInput,
        retainedPhotoUrls: List<String>,
        newPhotoBytes: List<ByteArray>,
        actorId: String,
        actorName: String?,
    ): Result<Product> = runCatching {
        // Failed `require` and `check` calls throw inside `runCatching`, so they surface as a
        // failed `Result` carrying the message shown here.
        require(input.name.isNotBlank()) { "Product name is required." }
        require(input.category.isNotBlank()) { "Category is required." }
        require(input.sellingPriceMinor >= 0) { "Selling price cannot be negative." }
        require(input.costPriceMinor >= 0) { "Buying price cannot be negative." }
        require(input.quantity >= 0) { "Quantity cannot be negative." }
        check(BackendService.isConfigured()) { "Server is not configured on this device." }
        // A sign-in failure is rethrown so it ends the save as a failed `Result`.
        authRepository.ensureSignedIn().getOrElse { throw it }

        if (DataBackend.useSupabase && SupabaseService.isConfigured()) {
            // The Supabase path runs inside the same `runCatching`, so its failures also pass
            // through the message mapping at the end.
            return@runCatching saveProductSupabase(
                existingProductId = existingProductId,
                input = input,
                retainedPhotoUrls = retainedPhotoUrls,
                newPhotoBytes = newPhotoBytes,
                actorId = actorId,
                actorName = actorName,
            )
        }

        check(FirebaseService.isConfigured()) { "Server is not configured on this device." }
        val db = FirebaseService.firestore
        val now = Ids.nowIso()
        // A null or blank id means a create with a freshly generated `prod` id.
        val isEdit = !existingProductId.isNullOrBlank()
        val productId = existingProductId?.takeIf { it.isNotBlank() } ?: Ids.makeId("prod")
        // SKU, shelf and `createdAt` come from the cached product. An edit of a product missing
        // from the cache therefore gets a new SKU and the default shelf.
        val existing = if (isEdit) productRepository.findCachedById(productId) else null
        val sku = existing?.sku ?: generateSku()
        val shelfCode = existing?.shelfCode?.takeIf { it.isNotBlank() } ?: DEFAULT_SHELF

        // Retained URLs keep their order and come first, followed by new uploads in order. Empty
        // byte arrays are skipped. For example, 7 retained and 2 new give 9 URLs, and the cap of 8
        // keeps the retained 7 plus the first new one.
        val photoUrls = buildList {
            addAll(retainedPhotoUrls.map { it.trim() }.filter { it.isNotEmpty() })
            newPhotoBytes.forEachIndexed { index, bytes ->
                if (bytes.isNotEmpty()) add(uploadPhoto(productId, bytes, index))
            }
        }.distinct().take(MAX_PHOTOS)
        // The first kept URL becomes the main photo.
        val primaryPhotoUrl = photoUrls.firstOrNull()

        // Persisted category/department uses the POS category name directly.
        val department = input.category.trim()

        // Prices are stored as the minor-unit integers given in the input. Every save marks the
        // product active and resets the reorder level to 0.
        val data = hashMapOf<String, Any>(
            "sku" to sku,
            "name" to input.name.trim(),
            "category" to department,
            "department" to department,
            "shelfCode" to shelfCode,
            "costPrice" to input.costPriceMinor,
            "sellingPrice" to input.sellingPriceMinor,
            "reorderLevel" to 0,
            "status" to ProductStatus.Active.wire,
            "updatedAt" to now,
        )
        // With merge writes, omitting a field would keep its old value. An edit that removes all
        // photos must therefore delete the fields explicitly; a create simply leaves them out.
        if (primaryPhotoUrl != null) {
            data["photoUrl"] = primaryPhotoUrl
            data["photoUrls"] = photoUrls
        } else if (isEdit) {
            data["photoUrl"] = FieldValue.delete()
            data["photoUrls"] = FieldValue.delete()
        }
        // `createdAt` is written only on create, so a merge on edit keeps the original value.
        if (!isEdit) data["createdAt"] = now

        // The product write, stock snap, movement and log are separate awaited writes, not one
        // transaction. A failure part-way leaves the earlier writes in place.
        db.collection(Collections.Products)
            .document(productId)
            .set(data, SetOptions.merge())
            .await()

        // Edits also snap stock to the entered quantity, replacing whatever total was on the
        // server.
        setProductStockTotal(
            db = db,
            productId = productId,
            sku = sku,
            shelfCode = shelfCode,
            targetQty = input.quantity,
            now = now,
        )

        // A receive movement is recorded only for initial stock on create. Edit-time quantity
        // changes leave no movement entry.
        if (!isEdit && input.quantity > 0) {
            db.collection(Collections.InventoryMovements)
                .document(Ids.makeId("mov"))
                .set(
                    mapOf(
                        "productId" to productId,
                        "sku" to sku,
                        "shelfCode" to shelfCode,
                        "type" to "receive",
                        "quantity" to input.quantity,
                        "reason" to "Initial stock from POS",
                        "userId" to actorId,
                        "userName" to actorName,
                        "createdAt" to now,
                    ),
                ).await()
        }

        val description = if (isEdit) {
            "Updated ${input.name.trim()} ($sku) from POS"
        } else {
            "Added ${input.name.trim()} ($sku) from POS"
        }
        db.collection(Collections.ActivityLogs)
            .document(Ids.makeId("act"))
            .set(
                mapOf(
                    "action" to if (isEdit) "product.update" else "product.create",
                    "userId" to actorId,
                    "userName" to actorName,
                    "targetType" to "product",
                    "targetId" to productId,
                    "description" to description,
                    "createdAt" to now,
                ),
            ).await()

        // The returned and cached product mirror what was written. For an edit with no cached
        // `createdAt`, that field is an empty string.
        val product = Product(
            id = productId,
            sku = sku,
            name = input.name.trim(),
            category = department,
            department = department,
            shelfCode = shelfCode,
            costPrice = input.costPriceMinor,
            sellingPrice = input.sellingPriceMinor,
            photoUrl = primaryPhotoUrl,
            photoUrls = photoUrls,
            status = ProductStatus.Active,
            updatedAt = now,
            createdAt = if (isEdit) existing?.createdAt ?: "" else now,
        )
        // The local cache is updated only after all remote writes succeed.
        productRepository.upsertLocal(product)
        product
    }.recoverCatching { ex ->
        val msg = ex.message.orEmpty()
        // Server errors are recognised by text in the message. Permission errors and network
        // errors get user-facing explanations with the original as cause; anything else passes
        // through unchanged. The `Result` stays a failure either way.
        throw when {
            msg.contains("PERMISSION_DENIED", ignoreCase = true) ->
                IllegalStateException(
                    "Firebase denied access. Enable Anonymous sign-in in Firebase Auth and ensure this device is signed in.",
                    ex,
                )
            msg.contains("UNAVAILABLE", ignoreCase = true) || msg.contains("network", ignoreCase = true) ->
                IllegalStateException("No network — connect to the internet to save products.", ex)
            else -> ex
        }
    }

    /** Save product through Supabase backend. */
    private suspend fun saveProductSupabase(
        existingProductId: String?,
        input: ProductAdminInput,
        retainedPhotoUrls: List<String>,
        newPhotoBytes: List<ByteArray>,
        actorId: String,
        actorName: String?,
    ): Product {
        // Mirrors the Firestore save: same id, SKU, shelf and photo rules, but the product is
        // stored as a JSON `doc` inside a `hazmy_products` row.
        val now = Ids.nowIso()
        val isEdit = !existingProductId.isNullOrBlank()
        val productId = existingProductId?.takeIf { it.isNotBlank() } ?: Ids.makeId("prod")
        val existing = if (isEdit) productRepository.findCachedById(productId) else null
        val sku = existing?.sku ?: generateSku()
        val shelfCode = existing?.shelfCode?.takeIf { it.isNotBlank() } ?: DEFAULT_SHELF
        val photoUrls = buildList {
            addAll(retainedPhotoUrls.map { it.trim() }.filter { it.isNotEmpty() })
            newPhotoBytes.forEachIndexed { index, bytes ->
                if (bytes.isNotEmpty()) add(uploadPhotoSupabase(productId, bytes, index))
            }
        }.distinct().take(MAX_PHOTOS)
        val primaryPhotoUrl = photoUrls.firstOrNull()
        val department = input.category.trim()
        val doc = JSONObject()
            .put("id", productId)
            .put("sku", sku)
            .put("name", input.name.trim())
            .put("category", department)
            .put("department", department)
            .put("shelfCode", shelfCode)
            .put("costPrice", input.costPriceMinor)
            .put("sellingPrice", input.sellingPriceMinor)
            .put("reorderLevel", 0)
            .put("status", ProductStatus.Active.wire)
            .put("updatedAt", now)
        // With no photos, the photo keys are simply absent from `doc`; no explicit delete is sent
        // on edit.
        if (!isEdit) doc.put("createdAt", now)
        if (primaryPhotoUrl != null) {
            doc.put("photoUrl", primaryPhotoUrl)
            doc.put("photoUrls", JSONArray(photoUrls))
        }
        // For an edit without a cached `createdAt`, `put` receives null, which makes org.json drop
        // the `created_at` key from the row.
        SupabaseService.upsert(
            "hazmy_products",
            JSONArray().put(
                JSONObject()
                    .put("id", productId)
                    .put("sku", sku)
                    .put("status", ProductStatus.Active.wire)
                    .put("doc", doc)
                    .put("created_at", if (isEdit) existing?.createdAt?.ifBlank { null } else now)
                    .put("updated_at", now),
            ),
        )
        // Stock is snapped to exactly input.quantity across all shelves, as on Firebase: every other
        // available row for the product is zeroed, then this shelf's row is set.
        val targetRowId = "${productId}_$shelfCode"
        // Fetches the product's available rows on every shelf except the target one, excluding the
        // target by its `productId_shelf` id.
        val otherShelves = SupabaseService.restGet(
            "hazmy_inventory_snapshot?select=id,product_id,sku,shelf_code,state&product_id=eq.$productId&state=eq.available&id=neq.$targetRowId",
        )
        // Each fetched row is reused with `available` set to 0, keeping its id, SKU, shelf and
        // state so the upsert matches the existing row.
        val zeroed = JSONArray()
        for (i in 0 until otherShelves.length()) {
            otherShelves.optJSONObject(i)?.let { zeroed.put(it.put("available", 0).put("updated_at", now)) }
        }
        // Zeroing and setting the target row are two separate requests, not one atomic write.
        if (zeroed.length() > 0) SupabaseService.upsert("hazmy_inventory_snapshot", zeroed)
        SupabaseService.upsert(
            "hazmy_inventory_snapshot",
            JSONArray().put(
                JSONObject()
                    .put("id", targetRowId)
                    .put("product_id", productId)
                    .put("sku", sku)
                    .put("shelf_code", shelfCode)
                    .put("available", input.quantity)
                    .put("reserved", 0)
                    .put("damaged", 0)
                    .put("state", "available")
                    .put("updated_at", now),
            ),
        )
        // Built and cached the same way as on the Firestore path.
        val product = Product(
            id = productId,
            sku = sku,
            name = input.name.trim(),
            category = department,
            department = department,
            shelfCode = shelfCode,
            costPrice = input.costPriceMinor,
            sellingPrice = input.sellingPriceMinor,
            photoUrl = primaryPhotoUrl,
            photoUrls = photoUrls,
            status = ProductStatus.Active,
            updatedAt = now,
            createdAt = if (isEdit) existing?.createdAt ?: "" else now,
        )
        productRepository.upsertLocal(product)
        return product
    }

    /**
     * Signs in before uploading and returns whatever URL string `SupabaseService.uploadStorage`
     * gives back for the object.
     */
    private suspend fun uploadPhotoSupabase(productId: String, bytes: ByteArray, index: Int): String {
        authRepository.ensureSignedIn().getOrElse { throw it }
        // The timestamp plus index keeps names distinct between photos of the same save and across
        // saves.
        val fileName = "photo_${System.currentTimeMillis()}_$index.jpg"
        val objectPath = "products/$productId/$fileName"
        return SupabaseService.uploadStorage(objectPath, bytes)
    }

    /** Snap stock to exactly targetQty on the given shelf for the product. */
    private suspend fun setProductStockTotal(
        db: FirebaseFirestore,
        productId: String,
        sku: String,
        shelfCode: String,
        targetQty: Int,
        now: String,
    ) {
        // Reads every available row of the product across all shelves.
        val rows = db.collection(Collections.InventorySnapshot)
            .whereEqualTo("productId", productId)
            .whereEqualTo("state", "available")
            .get()
            .await()

        // The target row id combines product id and shelf, so each product has one row per shelf.
        val targetDocId = "${productId}_$shelfCode"
        // All stock writes go into one batch, so zeroing and setting commit together or not at
        // all.
        val batch = db.batch()
        // For example, rows MAIN 5 and B 3 with target MAIN and quantity 10 give B 0 and MAIN 10,
        // a total of 10.
        rows.documents.forEach { doc ->
            if (doc.id != targetDocId) {
                batch.set(
                    doc.reference,
                    mapOf(
                        "available" to 0,
                        "updatedAt" to now,
                    ),
                    SetOptions.merge(),
                )
            }
        }
        // Merge on the target keeps any fields not listed here, while quantity, state and counters
        // are overwritten.
        batch.set(
            db.collection(Collections.InventorySnapshot).document(targetDocId),
            mapOf(
                "productId" to productId,
                "sku" to sku,
                "shelfCode" to shelfCode,
                "available" to targetQty,
                "reserved" to 0,
                "damaged" to 0,
                "state" to "available",
                "updatedAt" to now,
            ),
            SetOptions.merge(),
        )
        batch.commit().await()
    }

    /**
     * Uploads one photo under `hazmy/products/<productId>/` and returns its download URL, turning
     * Storage authorisation failures into a setup explanation.
     */
    private suspend fun uploadPhoto(productId: String, bytes: ByteArray, index: Int): String {
        authRepository.ensureSignedIn().getOrElse { throw it }
        val ts = System.currentTimeMillis()
        val storage = FirebaseStorage.getInstance(FirebaseApp.getInstance())
        val ref = storage.reference
            .child(STORAGE_PRODUCTS_PREFIX)
            .child(productId)
            .child("photo_${ts}_$index.jpg")
        return try {
            // The download URL is requested only after the upload completes.
            ref.putBytes(bytes).await()
            ref.downloadUrl.await().toString()
        } catch (ex: StorageException) {
            // Only the two authorisation codes are rewritten; every other Storage error is
            // rethrown unchanged.
            when (ex.errorCode) {
                StorageException.ERROR_NOT_AUTHORIZED, StorageException.ERROR_NOT_AUTHENTICATED ->
                    throw IllegalStateException(
                        "Could not upload the product photo (Firebase Storage denied access). On the Firebase console for project example-project: enable Anonymous sign-in, deploy storage.rules (hazmy/products must allow write when signed in), and if App Check enforcement is on for Storage, register this Android app or turn enforcement off for Storage.",
                        ex,
                    )
                else -> throw ex
            }
        }
    }

    /**
     * The SKU is built from the current millis in uppercase base 36 plus a random three-digit
     * suffix. For example, millis 1000 gives "RS", so a SKU looks like `SKU-RS-457`. Uniqueness is
     * not checked against existing products.
     */
    private fun generateSku(): String {
        val suffix = (100..999).random()
        val stamp = System.currentTimeMillis().toString(36).uppercase()
        return "SKU-$stamp-$suffix"
    }

    companion object {
        /**
         * Shelf used when a product has no cached or non-blank shelf code.
         */
        const val DEFAULT_SHELF = "MAIN"
        /**
         * Maximum number of photo URLs kept per product after de-duplication.
         */
        const val MAX_PHOTOS = 8

        private const val STORAGE_PRODUCTS_PREFIX = "hazmy/products"

        /** Whether the normalized role is one of the privileged admin roles. */
        fun isAdminRole(role: String?): Boolean {
            // Null becomes an empty string, and case, surrounding spaces, inner spaces and hyphens
            // are normalised. "Super Admin" and "super-admin" both become "super_admin" and match,
            // while null matches nothing.
            val normalized = role.orEmpty().trim().lowercase().replace(' ', '_').replace('-', '_')
            return normalized in setOf(
                "admin",
                "administrator",
                "owner",
                "manager",
                "super_admin",
                "super-admin",
                "superadmin",
            )
        }
    }
}
