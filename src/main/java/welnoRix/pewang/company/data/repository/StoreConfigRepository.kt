/*
 * Loads the store's settings from whichever backend is usable and turns the stored document into a
 * StoreConfig. load tries Supabase, then Firestore, then defaults. Both fetch paths reduce the
 * document to a Map<String, Any?> so that parseStoreConfigMap parses either source the same way.
 * The helper functions accept Boolean or "true" strings, drop blank strings and fill defaults for
 * missing or mistyped fields. Any exception while fetching or parsing yields a default StoreConfig
 * instead of propagating.
 */
package welnoRix.pewang.company.data.repository

import welnoRix.pewang.company.data.DataBackend
import welnoRix.pewang.company.data.firestore.Collections
import welnoRix.pewang.company.data.firestore.FirebaseService
import welnoRix.pewang.company.data.firestore.STORE_CONFIG_DOC_ID
import welnoRix.pewang.company.data.model.ConfirmAppConfig
import welnoRix.pewang.company.data.model.PewangIntegrationConfig
import welnoRix.pewang.company.data.model.StoreConfig
import welnoRix.pewang.company.data.supabase.docFromRow
import welnoRix.pewang.company.data.supabase.SupabaseService
import kotlinx.coroutines.tasks.await
import org.json.JSONArray
import org.json.JSONObject

class StoreConfigRepository {
    /**
     * Supabase wins only when the flag is set and it is configured, so Firestore is still tried
     * when useSupabase is true but Supabase is unconfigured; with neither configured, no network
     * call is made.
     */
    suspend fun load(): StoreConfig =
        if (DataBackend.useSupabase && SupabaseService.isConfigured()) {
            loadFromSupabase()
        } else if (FirebaseService.isConfigured()) {
            loadFromFirestore()
        } else {
            StoreConfig()
        }

    /**
     * A missing row and any thrown error both return StoreConfig().
     */
    private suspend fun loadFromSupabase(): StoreConfig = runCatching {
        val row = SupabaseService.restGetObject("hazmy_settings?select=id,doc&id=eq.store_config")
        if (row == null) StoreConfig() else parseStoreConfig(docFromRow(row))
    }.getOrDefault(StoreConfig())

    /**
     * A missing document, null data or a failure in get/await all collapse to the default config.
     */
    private suspend fun loadFromFirestore(): StoreConfig = runCatching {
        val doc = FirebaseService.firestore.collection(Collections.Settings)
            .document(STORE_CONFIG_DOC_ID).get().await()
        if (!doc.exists()) return@runCatching StoreConfig()
        doc.data?.let { parseStoreConfigMap(it) } ?: StoreConfig()
    }.getOrDefault(StoreConfig())

    private fun parseStoreConfig(doc: JSONObject): StoreConfig {
        return parseStoreConfigMap(doc.toMap())
    }

    /** Nested objects (pewang, confirmApp) become maps too, as the Firestore path hands them. */
    private fun JSONObject.toMap(): Map<String, Any?> = buildMap {
        // Only JSONObject values are converted recursively, and JSONArray values are left as they
        // are, which is why paymentMethods accepts both JSONArray and List.
        keys().forEach { k -> put(k, opt(k).let { v -> if (v is JSONObject) v.toMap() else v }) }
    }

    private fun parseStoreConfigMap(data: Map<String, Any?>): StoreConfig {
        val hazmyBase = ((data["posApiBaseUrl"] as? String)?.trim()?.takeIf { it.isNotEmpty() })
            ?: ((data["hazmyApiBaseUrl"] as? String)?.trim()?.takeIf { it.isNotEmpty() })
        // Fields of the wrong type fall back to their defaults: vatPct stored as the string "16"
        // is not a Number, so it becomes 0.0. lowStockThreshold 7.9 truncates to 7. A null element
        // in a paymentMethods List becomes the string "null".
        return StoreConfig(
            storeName = data["storeName"] as? String ?: "Sample Shop",
            currency = data["currency"] as? String ?: "KES",
            vatPct = (data["vatPct"] as? Number)?.toDouble() ?: 0.0,
            lowStockThreshold = (data["lowStockThreshold"] as? Number)?.toInt() ?: 5,
            receiptFooter = data["receiptFooter"] as? String,
            thermalPaperWidth = parseThermalPaperWidth(data["thermalPaperWidth"]),
            receiptHeaderSubtitle = data["receiptHeaderSubtitle"] as? String,
            receiptReturnPolicy = data["receiptReturnPolicy"] as? String,
            receiptShowProductCodes = boolField(data["receiptShowProductCodes"]),
            storeLocation = data["storeLocation"] as? String,
            whatsappNumber = data["whatsappNumber"] as? String,
            receiptTaxPin = data["receiptTaxPin"] as? String,
            pewang = parsePewang(data["pewang"]),
            posApiBaseUrl = hazmyBase,
            confirmApp = parseConfirmApp(data["confirmApp"], data["pewang"]),
            paymentMethods = when (val v = data["paymentMethods"]) {
                is JSONArray -> (0 until v.length()).map { v.optString(it) }
                is List<*> -> v.map { it.toString() }
                else -> emptyList()
            },
        )
    }

    private fun parsePewang(raw: Any?): PewangIntegrationConfig {
        // If pewang is absent or not a map, every integration setting takes its default.
        val m = raw as? Map<String, Any?> ?: return PewangIntegrationConfig()
        return PewangIntegrationConfig(
            enabled = m.parsePewangBool("enabled"),
            darajaEnabled = m.parsePewangBool("darajaEnabled"),
            expressPayEnabled = m.parsePewangBool("expressPayEnabled"),
            pewangEpayRefCode = m.parsePewangStr("pewangEpayRefCode"),
            supportPhone = m.parsePewangStr("supportPhone"),
            providerMode = m.parsePewangStr("providerMode"),
            defaultChannel = m.parsePewangStr("defaultChannel"),
            fallbackChannel = m.parsePewangStr("fallbackChannel"),
            pewangWhatsappClientId = m.parsePewangStr("pewangWhatsappClientId"),
            pewangSmsSenderId = m.parsePewangStr("pewangSmsSenderId"),
            fikiaEnabled = m.parsePewangBool("fikiaEnabled"),
            fikiaSmsSenderId = m.parsePewangStr("fikiaSmsSenderId"),
        )
    }

    /**
     * Only a Boolean or a case-insensitive "true" string counts as true, so "1", 1 and a missing
     * key all give false.
     */
    private fun Map<String, Any?>.parsePewangBool(key: String): Boolean =
        when (val v = this[key]) {
            is Boolean -> v
            is String -> v.equals("true", ignoreCase = true)
            else -> false
        }

    /**
     * Non-strings and strings that are empty after trimming give null.
     */
    private fun Map<String, Any?>.parsePewangStr(key: String): String? =
        (this[key] as? String)?.trim()?.takeIf { it.isNotEmpty() }

    private fun boolField(v: Any?): Boolean =
        when (v) {
            is Boolean -> v
            is String -> v.equals("true", ignoreCase = true)
            else -> false
        }

    /**
     * Each setting is read from the confirmApp map first, then from the prefixed key in the pewang
     * map. enabled is true if either source says true. fallbackBaseUrl and apiTimeoutMs are read
     * only from confirmApp.
     */
    private fun parseConfirmApp(raw: Any?, pewangRaw: Any?): ConfirmAppConfig {
        val m = raw as? Map<String, Any?> ?: emptyMap()
        val pew = pewangRaw as? Map<String, Any?> ?: emptyMap()
        // Reads from the confirmApp map, or from the pewang map when fromPewang is set.
        fun confirmAppBool(key: String, fromPewang: Boolean = false) =
            (if (fromPewang) pew else m).parsePewangBool(key)
        fun confirmAppStr(key: String, fromPewang: Boolean = false) =
            (if (fromPewang) pew else m).parsePewangStr(key)
        val base = confirmAppStr("baseUrl") ?: confirmAppStr("confirmAppBaseUrl", true)
            ?: "https://confirm.example"
        return ConfirmAppConfig(
            enabled = confirmAppBool("enabled") || confirmAppBool("confirmAppEnabled", true),
            baseUrl = base.trimEnd('/'),
            fallbackBaseUrl = confirmAppStr("fallbackBaseUrl") ?: confirmAppStr("lanBaseUrl"),
            clientCode = confirmAppStr("clientCode") ?: confirmAppStr("confirmAppClientCode", true),
            integrationKey = confirmAppStr("integrationKey") ?: confirmAppStr("confirmAppIntegrationKey", true),
            apiTimeoutMs = m.parseConfirmAppLongMs("apiTimeoutMs") ?: 3_000L,
        )
    }

    /**
     * Numbers truncate, so 2500.9 gives 2500. "0", "-5" and "2.5" give null, and the caller then
     * uses 3000.
     */
    private fun Map<String, Any?>.parseConfirmAppLongMs(key: String): Long? =
        when (val v = this[key]) {
            is Number -> v.toLong().takeIf { it > 0 }
            is String -> v.toLongOrNull()?.takeIf { it > 0 }
            else -> null
        }

    /**
     * A string must be exactly "58" or "80" after trimming, so "80mm" gives null. A number is
     * bucketed by its integer part: 57.9 or 72 gives "58", while 80 or 110 gives "80".
     */
    private fun parseThermalPaperWidth(raw: Any?): String? =
        when (raw) {
            is String -> raw.trim().lowercase().let { if (it == "58" || it == "80") it else null }
            is Number -> if (raw.toInt() < 80) "58" else "80"
            else -> null
        }
}
