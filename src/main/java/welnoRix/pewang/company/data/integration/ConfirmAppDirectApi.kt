/*
 * Fetches live payment rows from a remote integration service and posts payment claims to it, over
 * HTTP on the IO dispatcher, returning Kotlin Result values instead of throwing. Both calls build
 * a list of base URLs from the primary URL and the optional fallback URL. They fail early when
 * that list is empty or the config is not ready, then try each base in order and return the first
 * success. Each attempt sends trimmed client-code and integration-key headers and uses a new
 * client whose timeouts come from the config. When every base fails, the last attempt's exception
 * is returned.
 */
package welnoRix.pewang.company.data.integration

import welnoRix.pewang.company.data.model.ConfirmAppConfig
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Talks to ConfirmApp endpoints:
 * - GET  /api/integration/live
 * - POST /api/integration/claim
 */
class ConfirmAppDirectApi(
    private val parser: HazmyIntegrationsApi,
) {
    suspend fun getLive(cfg: ConfirmAppConfig, limit: Int = 50): Result<List<ConfirmPaymentRow>> =
        withContext(Dispatchers.IO) {
        val bases =
            listOfNotNull(
                cfg.baseUrl.trimEnd('/'),
                cfg.fallbackBaseUrl?.trimEnd('/'),
            ).distinct()
        if (bases.isEmpty() || !cfg.isReady()) {
            return@withContext Result.failure(Exception("ConfirmApp is not configured on this store."))
        }
        var lastFailure: Exception? = null
        for (base in bases) {
            val client = httpClient(cfg.apiTimeoutMs)
            // The limit is clamped, so 0 is sent as 1 and 500 is sent as 200.
            val url = "$base/api/integration/live?limit=${limit.coerceIn(1, 200)}"
            val req = Request.Builder()
                .url(url)
                .get()
                .addHeader("x-client-code", cfg.clientCode!!.trim())
                .addHeader("x-integration-key", cfg.integrationKey!!.trim())
                .build()
            // Network errors, non-2xx statuses and parser exceptions all become a failed Result,
            // which lets the loop move on to the next base.
            val result = runCatching {
                client.newCall(req).execute().use { resp ->
                    val txt = resp.body?.string().orEmpty()
                    if (!resp.isSuccessful) throw Exception("ConfirmApp live HTTP ${resp.code}")
                    parser.parseConfirmLiveResponse(txt)
                }
            }
            if (result.isSuccess) return@withContext result
            // A Throwable that is not an Exception sets lastFailure to null, so the generic
            // message is used unless a later base records an Exception.
            lastFailure = result.exceptionOrNull() as? Exception
        }
        Result.failure(lastFailure ?: Exception("Could not reach ConfirmApp."))
    }

    suspend fun postClaim(
        cfg: ConfirmAppConfig,
        mpesaCode: String,
        orderNumber: String,
        reference: String,
        claimAmountKes: Int,
    ): Result<Unit> = withContext(Dispatchers.IO) {
        val bases =
            listOfNotNull(
                cfg.baseUrl.trimEnd('/'),
                cfg.fallbackBaseUrl?.trimEnd('/'),
            ).distinct()
        if (bases.isEmpty() || !cfg.isReady()) {
            return@withContext Result.failure(Exception("ConfirmApp is not configured on this store."))
        }
        // The request body is built once and reused for every base URL.
        val payload = JSONObject()
            .put("mpesaCode", mpesaCode)
            .put("orderNumber", orderNumber)
            .put("reference", reference)
            .put("claimAmountKes", claimAmountKes)
            .toString()
            .toRequestBody(jsonMedia)
        var lastFailure: Exception? = null
        for (base in bases) {
            val client = httpClient(cfg.apiTimeoutMs)
            val req = Request.Builder()
                .url("$base/api/integration/claim")
                .post(payload)
                .addHeader("Content-Type", "application/json")
                .addHeader("x-client-code", cfg.clientCode!!.trim())
                .addHeader("x-integration-key", cfg.integrationKey!!.trim())
                .build()
            val result = runCatching {
                client.newCall(req).execute().use { resp ->
                    val txt = resp.body?.string().orEmpty()
                    // An unparseable body becomes an empty object, so the checks below fall back
                    // to their defaults.
                    val j = runCatching { parseApiJsonObject(txt) }.getOrElse { JSONObject() }
                    if (!resp.isSuccessful) {
                        // The server's "error" text is preferred, and a blank value falls back to
                        // a message that carries the HTTP status code.
                        throw Exception(j.optString("error", "").trim().ifEmpty { "Could not claim payment (HTTP ${resp.code})" })
                    }
                    // A 2xx reply counts as a failure only when "ok" is explicitly false and an
                    // "error" key is present, because a missing "ok" defaults to true.
                    if (!j.optBoolean("ok", true) && j.has("error")) {
                        throw Exception(j.optString("error", "Could not claim payment"))
                    }
                }
            }
            if (result.isSuccess) return@withContext result
            lastFailure = result.exceptionOrNull() as? Exception
        }
        Result.failure(lastFailure ?: Exception("Could not reach ConfirmApp to claim."))
    }

    /**
     * The timeouts are clamped, so 500 ms becomes 1,000 for all three, and 60,000 becomes 30,000
     * for connect and write and 45,000 for read.
     */
    private fun httpClient(timeoutMs: Long): OkHttpClient {
        return OkHttpClient.Builder()
            .connectTimeout(timeoutMs.coerceIn(1_000, 30_000), TimeUnit.MILLISECONDS)
            .readTimeout(timeoutMs.coerceIn(1_000, 45_000), TimeUnit.MILLISECONDS)
            .writeTimeout(timeoutMs.coerceIn(1_000, 30_000), TimeUnit.MILLISECONDS)
            .build()
    }

    private companion object {
        /**
         * This media type is attached to the JSON claim body.
         */
        private val jsonMedia = "application/json; charset=utf-8".toMediaType()
    }
}
