/*
 * Keeps a local product table in step with a remote catalog and turns its rows into Product values
 * for callers. Lookups hit the DAO first, a single miss fetches one remote record and stores it,
 * and a full pull replaces the local rows under a mutex so two pulls never interleave their clear
 * and insert. Remote records arrive either as Firestore maps or as JSON rows, and both are mapped
 * the same way, merging photoUrls with the single photoUrl into one deduplicated JSON string. The
 * row count together with the fetch time stored in CatalogPrefs decides whether a warm-up call
 * must go to the network.
 */
package welnoRix.pewang.company.data.repository

import com.google.firebase.firestore.Source
import welnoRix.pewang.company.data.DataBackend
import welnoRix.pewang.company.data.firestore.Collections
import welnoRix.pewang.company.data.firestore.FirebaseService
import welnoRix.pewang.company.data.local.CachedProductDao
import welnoRix.pewang.company.data.local.CachedProductEntity
import welnoRix.pewang.company.data.local.CatalogPrefs
import welnoRix.pewang.company.data.model.Product
import welnoRix.pewang.company.data.model.ProductStatus
import welnoRix.pewang.company.data.supabase.SupabaseService
import welnoRix.pewang.company.data.supabase.docFromRow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.tasks.await
import org.json.JSONArray
import org.json.JSONObject

/**
 * Local SQLite cache + refresh from cloud backend (Supabase when enabled, Firebase fallback).
 *
 * Single items are read through [observeCachedActive] / [findCachedById] / [findById];
 * the whole catalog is pulled by [warmCatalogIfNeeded] when empty or stale.
 */
class ProductRepository(
    private val cache: CachedProductDao,
    private val catalogPrefs: CatalogPrefs
) {
    /** Serializes full catalog refreshes. */
    private val catalogRefreshMutex = Mutex()

    /**
     * Each list the DAO flow emits is converted row by row with toProduct; which rows are included
     * is decided by the DAO query.
     */
    fun observeCachedActive(): Flow<List<Product>> =
        cache.observeActive().map { rows -> rows.map { it.toProduct() } }

    suspend fun cacheCount(): Int = cache.count()

    suspend fun findCachedById(id: String): Product? = cache.findById(id)?.toProduct()

    /** Fast path SQLite first, then one cloud document read on cache miss. */
    suspend fun findById(id: String): Product? {
        // A cache hit returns at once with no network call.
        findCachedById(id)?.let { return it }
        // The Firestore path is taken when the Supabase flag is off or Supabase lacks
        // configuration.
        if (!DataBackend.useSupabase || !SupabaseService.isConfigured()) {
            // With neither backend configured, a cache miss is simply null.
            if (!FirebaseService.isConfigured()) return null
            val snap = FirebaseService.firestore.collection(Collections.Products).document(id).get().await()
            // A missing document returns null and caches nothing.
            val data = snap.data ?: return null
            val entity = data.toCachedEntity(docId = snap.id)
            // Storing the fetched row lets the next lookup for this id succeed from SQLite.
            cache.upsert(entity)
            return entity.toProduct()
        }
        // Selects the id and doc columns filtered by id equality; no matching row yields null.
        val row = SupabaseService.restGetObject("hazmy_products?select=id,doc&id=eq.${id}") ?: return null
        // If the row has no id column, the requested id is used as the key.
        val entity = row.docFromRow().toCachedEntity(docId = row.optString("id", id))
        cache.upsert(entity)
        return entity.toProduct()
    }

    // --- Browse / Distincts ---
    suspend fun distinctCategories(): List<String> = cache.distinctCategories()

    /**
     * Upsert a product directly into the local cache. No server fetch happened, so the last fetch
     * time is left alone and [warmCatalogIfNeeded] still pulls an empty or stale catalog.
     */
    suspend fun upsertLocal(p: Product) {
        cache.upsert(p.toCachedEntity())
    }

    /** Map domain [Product] (including [Product.photoUrls]) to the SQLite row. */
    private fun Product.toCachedEntity(): CachedProductEntity {
        // A non-empty photoUrls wins outright, and the single photoUrl is used only when the list
        // is empty; for example, photoUrls [] with photoUrl "a" gives ["a"] and primary "a".
        val urls = (photoUrls.ifEmpty { listOfNotNull(photoUrl) }).distinct()
        return CachedProductEntity(
            id = id,
            sku = sku,
            barcode = barcode,
            name = name,
            department = department,
            category = category,
            shelfCode = shelfCode,
            costPrice = costPrice,
            sellingPrice = sellingPrice,
            photoUrl = urls.firstOrNull(),
            photoUrlsJson = urls.encodePhotoUrlsJson(),
            status = status.wire,
            updatedAt = updatedAt
        )
    }

    /**
     * Pull active products from cloud when SQLite is empty OR TTL expired (6h).
     * An empty cache is filled straight from the server; otherwise the default source is used.
     */
    suspend fun warmCatalogIfNeeded(): Result<Int> = runCatching {
        val count = cache.count()
        val last = catalogPrefs.lastServerFetchMillis()
        // A missing timestamp counts as stale; a fetch 5 hours ago passes the 6-hour check and one
        // 7 hours ago fails it.
        val ttlOk = last != null && (System.currentTimeMillis() - last) < CATALOG_TTL_MS
        // A fresh, non-empty cache returns its count with no network call. An empty cache forces
        // Source.SERVER; a stale one uses Source.DEFAULT. Source affects only the Firestore query,
        // and getOrThrow turns a refresh failure into this call's failure.
        if (count > 0 && ttlOk) count
        else refreshFromServer(if (count == 0) Source.SERVER else Source.DEFAULT).getOrThrow()
    }

    /**
     * Full replace: pull active products from the Supabase `hazmy_products` table (or
     * Firebase fallback) and rewrite SQLite. Used by [warmCatalogIfNeeded].
     */
    suspend fun refreshFromServer(source: Source = Source.SERVER): Result<Int> {
        // The lock holds for the whole fetch and rewrite, so concurrent callers run their
        // refreshes one after another.
        return catalogRefreshMutex.withLock {
            try {
                val n = if (DataBackend.useSupabase && SupabaseService.isConfigured()) {
                    refreshFromSupabase()
                } else {
                    // Only documents whose status field equals "active" are read, capped at 2,000.
                    val snap = FirebaseService.firestore.collection(Collections.Products)
                        .whereEqualTo("status", "active")
                        .limit(2_000L)
                        .get(source)
                        .await()
                    // Documents without data are skipped rather than failing the refresh.
                    val entities = snap.documents.mapNotNull { d ->
                        d.data?.toCachedEntity(d.id)
                    }
                    // An empty result leaves the old rows in place, yet the timestamp below is
                    // still updated, so an empty reply counts as a fresh fetch for the TTL.
                    if (entities.isNotEmpty()) {
                        cache.clear()
                        cache.upsertAll(entities)
                    }
                    catalogPrefs.setLastServerFetchMillis(System.currentTimeMillis())
                    entities.size
                }
                Result.success(n)
            } catch (t: Throwable) {
                Result.failure(t)
            }
        }
    }

    /** Pull active rows from Supabase REST `hazmy_products` and mirror into SQLite. */
    private suspend fun refreshFromSupabase(): Int {
        val rows = SupabaseService.restGet(
            "hazmy_products?select=id,doc&status=eq.active&limit=2000"
        )
        // Array entries that are not objects are skipped, and rows whose resolved id is blank are
        // dropped before the cache is touched.
        val entities = (0 until rows.length())
            .mapNotNull { rows.optJSONObject(it) }
            .map { it.docFromRow().toCachedEntity(docId = it.optString("id", "")) }
            .filter { it.id.isNotBlank() }

        if (entities.isNotEmpty()) {
            cache.clear()
            cache.upsertAll(entities)
        }
        catalogPrefs.setLastServerFetchMillis(System.currentTimeMillis())
        return entities.size
    }

    /**
     * Converts a Supabase doc object into a cache row, falling back to defaults for missing fields
     * just as the Firestore map mapper does.
     */
    private fun JSONObject.toCachedEntity(docId: String): CachedProductEntity {
        val arr = optJSONArray("photoUrls")
        val urls = if (arr != null) {
            (0 until arr.length()).mapNotNull { arr.optString(it)?.trim()?.takeIf(String::isNotEmpty) }
        } else emptyList()
        val primary = optString("photoUrl").takeIf { it.isNotBlank() }
        // The list comes first and the primary is appended, then duplicates are removed; photoUrls
        // ["b","a"] with photoUrl "a" gives ["b","a"], while the photoUrl column stays "a".
        val merged = (urls + listOfNotNull(primary)).distinct()
        return CachedProductEntity(
            id = docId.takeIf { it.isNotBlank() } ?: optString("id", docId),
            sku = optString("sku", docId),
            barcode = optString("barcode").takeIf { it.isNotBlank() },
            name = optString("name", "Unnamed item"),
            department = optString("department", ""),
            category = optString("category", ""),
            shelfCode = optString("shelfCode").takeIf { it.isNotBlank() },
            costPrice = optLong("costPrice", 0L),
            sellingPrice = optLong("sellingPrice", 0L),
            photoUrl = primary ?: merged.firstOrNull(),
            photoUrlsJson = merged.encodePhotoUrlsJson(),
            status = optString("status", "active"),
            updatedAt = optString("updatedAt", "")
        )
    }

    // --- Mapping (handles both new list fields and legacy photoUrl-only rows) ---
    private fun CachedProductEntity.toProduct(): Product {
        // Malformed or absent JSON decodes to an empty list, which is handled on the next line.
        val fromJson = photoUrlsJson.decodePhotoUrls()
        val effectivePrimary = photoUrl ?: fromJson.firstOrNull()
        // Rows holding only a single photoUrl still produce a one-element photoUrls list.
        val allUrls = if (fromJson.isEmpty()) listOfNotNull(effectivePrimary) else fromJson
        return Product(
            id = id,
            sku = sku,
            barcode = barcode,
            name = name,
            department = department,
            category = category,
            shelfCode = shelfCode,
            costPrice = costPrice,
            sellingPrice = sellingPrice,
            photoUrl = effectivePrimary,
            photoUrls = allUrls,
            status = ProductStatus.fromWire(status),
            updatedAt = updatedAt
        )
    }

    private fun Map<String, Any?>.toCachedEntity(docId: String): CachedProductEntity {
        // Non-string list entries are dropped. Numeric prices are truncated by toLong, so 12.9
        // becomes 12.
        val listUrls = (this["photoUrls"] as? List<*>)?.filterIsInstance<String>().orEmpty()
        val primary = this["photoUrl"] as? String
        val merged = (listUrls + listOfNotNull(primary)).distinct()
        return CachedProductEntity(
            id = docId,
            sku = this["sku"] as? String ?: docId,
            barcode = this["barcode"] as? String,
            name = this["name"] as? String ?: "Unnamed item",
            department = this["department"] as? String ?: "",
            category = this["category"] as? String ?: "",
            shelfCode = this["shelfCode"] as? String,
            costPrice = (this["costPrice"] as? Number)?.toLong() ?: 0L,
            sellingPrice = (this["sellingPrice"] as? Number)?.toLong() ?: 0L,
            photoUrl = primary ?: merged.firstOrNull(),
            photoUrlsJson = merged.encodePhotoUrlsJson(),
            status = this["status"] as? String ?: "active",
            updatedAt = this["updatedAt"] as? String ?: ""
        )
    }

    companion object {
        /**
         * Six hours expressed in milliseconds: 21,600,000.
         */
        private const val CATALOG_TTL_MS = 6L * 60L * 60L * 1000L

        fun List<String>.encodePhotoUrlsJson(): String? {
            // Entries are trimmed, blanks removed and duplicates dropped; [" a ", "a", ""] encodes
            // as ["a"], and a list with nothing left yields null rather than "[]".
            val clean = map { it.trim() }.filter { it.isNotEmpty() }.distinct()
            if (clean.isEmpty()) return null
            return JSONArray(clean).toString()
        }

        fun String?.decodePhotoUrls(): List<String> {
            if (isNullOrBlank()) return emptyList()
            // Unparseable text yields an empty list instead of throwing, so one bad row cannot
            // break reading the rest.
            return runCatching {
                val arr = JSONArray(this@decodePhotoUrls)
                (0 until arr.length()).mapNotNull { i -> arr.optString(i)?.trim()?.takeIf(String::isNotEmpty) }
            }.getOrDefault(emptyList())
        }
    }
}
