/*
 * Wraps the backend integrations routes: the ConfirmApp status flag, the live payment inbox and
 * claims, starting an STK express payment and polling its status, and sending messages. Each call
 * builds a request, runs the blocking OkHttp call on Dispatchers.IO with a Bearer token (callers
 * can get one from bearerTokenForApiCalls), then parses the body leniently. Most calls return
 * Result, the status check returns false on any failure, and postStkStatus turns every failure
 * into a StkPollResult. Private helpers search several key spellings and nesting levels, so inbox
 * rows and STK fields are found in differently shaped replies.
 */
package welnoRix.pewang.company.data.integration

import android.util.Log
import welnoRix.pewang.company.data.model.PewangIntegrationConfig
import welnoRix.pewang.company.data.repository.AuthRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * Calls to the backend `/api/integrations/` routes.
 */
class HazmyIntegrationsApi(
    private val authRepository: AuthRepository,
) {
    /**
     * One client per instance, with a 45 s read timeout against 30 s for connect and write. The
     * calls below use execute(), which blocks, so each one runs inside
     * withContext(Dispatchers.IO).
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(45, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * Media type for every POST body below, marking it as UTF-8 JSON text.
     */
    private val jsonMedia = "application/json; charset=utf-8".toMediaType()

    /**
     * Passes forceRefresh straight to AuthRepository and returns its token, or null when it has
     * none.
     */
    suspend fun bearerTokenOrNull(forceRefresh: Boolean = false): String? =
        authRepository.accessToken(forceRefresh)

    /**
     * Asks without forcing first and calls again with forceRefresh = true only when that gives
     * null, so a non-null first token is returned without any refresh attempt.
     */
    suspend fun bearerTokenForApiCalls(): String? =
        bearerTokenOrNull(false) ?: bearerTokenOrNull(true)

    /**
     * The Authorization header is added only for a non-blank bearer, so the check can also run
     * anonymously. The HTTP status is not consulted. Example: {"enabled":true} gives true,
     * {"enabled":true,"ok":false} gives false, and a network error gives false.
     */
    suspend fun getConfirmAppEnabled(baseUrl: String, bearer: String? = null): Boolean =
        withContext(Dispatchers.IO) {
            val url = join(baseUrl, "/api/integrations/confirmapp/status")
            val rb = Request.Builder().url(url).get()
            if (!bearer.isNullOrBlank()) {
                rb.addHeader("Authorization", "Bearer $bearer")
            }
            val req = rb.build()
            runCatching {
                http.newCall(req).execute().use { resp ->
                    val t = resp.body?.string() ?: ""
                    // A body that fails to parse becomes an empty object, so "enabled" reads false
                    // instead of throwing.
                    val j = runCatching { parseApiJsonObject(t) }.getOrDefault(JSONObject())
                    val enabled = j.optBoolean("enabled", false)
                    enabled && (!j.has("ok") || j.optBoolean("ok", false))
                }
            }.getOrDefault(false)
        }

    /** Live payment inbox from ConfirmApp. */
    suspend fun postConfirmLive(baseUrl: String, bearer: String, limit: Int = 50): Result<Pair<List<ConfirmPaymentRow>, String?>> =
        withContext(Dispatchers.IO) {
            val url = join(baseUrl, "/api/integrations/confirmapp/live")
            // The limit is clamped before sending: 0 becomes 1, and 250 becomes 100.
            val body = JSONObject().put("limit", limit.coerceIn(1, 100))
            val req = Request.Builder()
                .url(url).addHeader("Authorization", "Bearer $bearer")
                .addHeader("Content-Type", "application/json")
                .post(body.toString().toRequestBody(jsonMedia)).build()
            runCatching {
                http.newCall(req).execute().use { resp ->
                    val t = resp.body?.string() ?: ""
                    // JSON is parsed before the status is checked, so a non-JSON reply of any
                    // status still fails with a message from formatInboxFetchError built from the
                    // code, the body and the parse error.
                    val j = runCatching { parseApiJsonObject(t) }.getOrElse { e ->
                        val snip = httpBodySnippet(t)
                        Log.w(TAG, "confirmapp/live non-JSON HTTP ${resp.code}: $snip")
                        throw Exception(formatInboxFetchError(resp.code, t, e.message))
                    }
                    // For a JSON error reply, the server's non-blank "error" text is preferred; a
                    // blank or missing one falls back to formatInboxFetchError.
                    if (!resp.isSuccessful) {
                        Log.w(TAG, "confirmapp/live HTTP ${resp.code}: ${httpBodySnippet(t)}")
                        val err = j.optString("error", "").trim().takeIf { it.isNotEmpty() }
                            ?: formatInboxFetchError(resp.code, t)
                        throw Exception(err)
                    }
                    // Even a 2xx reply fails unless "ok" is true.
                    if (!j.optBoolean("ok", false)) throw Exception(j.optString("error", "Could not load inbox"))
                    // Rows are looked for under "data" first, and only when that yields none is
                    // the whole root searched. Any exception from the parsing helpers is rethrown
                    // with a readable prefix.
                    val rows = runCatching {
                        extractPayments(j.opt("data")).ifEmpty { extractPayments(j) }
                    }.getOrElse { e ->
                        throw Exception("Could not read payment inbox: ${e.message ?: e.javaClass.simpleName}")
                    }
                    // The second element of the pair is always null on this path.
                    rows to null
                }
            }
        }

    /** Parses `{ ok, data: [...] }` body for `POST /confirmapp/live`. */
    fun parseConfirmLiveResponse(body: String): List<ConfirmPaymentRow> {
        // A body that fails to parse becomes an empty object and so yields an empty list instead
        // of an exception. The lookup order (data, then root) matches postConfirmLive.
        val j = runCatching { parseApiJsonObject(body) }.getOrDefault(JSONObject())
        return extractPayments(j.opt("data")).ifEmpty { extractPayments(j) }
    }

    /**
     * Success depends only on "ok" in the body, not on the HTTP status; a non-JSON body fails with
     * "Invalid JSON from claim". A null reference is passed to JSONObject.put, which leaves the
     * key out of the body.
     */
    suspend fun postConfirmClaim(
        baseUrl: String,
        bearer: String,
        mpesaCode: String,
        orderNumber: String,
        reference: String?,
        claimAmountKes: Int,
    ): Result<Unit> = withContext(Dispatchers.IO) {
        val url = join(baseUrl, "/api/integrations/confirmapp/claim")
        val body = JSONObject()
            .put("mpesaCode", mpesaCode)
            .put("orderNumber", orderNumber)
            .put("reference", reference)
            .put("claimAmountKes", claimAmountKes)
        val req = Request.Builder()
            .url(url).addHeader("Authorization", "Bearer $bearer")
            .addHeader("Content-Type", "application/json")
            .post(body.toString().toRequestBody(jsonMedia)).build()
        // Anything thrown inside, including the "ok" check, ends up as Result.failure.
        runCatching {
            http.newCall(req).execute().use { resp ->
                val t = resp.body?.string() ?: ""
                val j = runCatching { parseApiJsonObject(t) }.getOrElse { e -> throw Exception("Invalid JSON from claim: ${e.message}") }
                if (!j.optBoolean("ok", false)) throw Exception(j.optString("error", "Could not claim payment"))
            }
        }
    }

    /** Starts STK; returns the checkout request id for polling. */
    suspend fun postExpressPay(
        baseUrl: String,
        bearer: String,
        pewang: PewangIntegrationConfig,
        phoneDigits: String,
        amountKes: Int,
        accountReference: String?,
        transactionDesc: String?,
    ): Result<String?> = withContext(Dispatchers.IO) {
        // The integration config is serialized into every request body. Account reference and
        // description are added only when non-blank.
        val url = join(baseUrl, "/api/integrations/payment/express-pay")
        val cfg = pewangToJson(pewang)
        val body = JSONObject()
            .put("config", cfg)
            .put("phone", phoneDigits)
            .put("amountKes", amountKes)
        if (!accountReference.isNullOrBlank()) body.put("accountReference", accountReference)
        if (!transactionDesc.isNullOrBlank()) body.put("transactionDesc", transactionDesc)
        val req = Request.Builder()
            .url(url).addHeader("Authorization", "Bearer $bearer")
            .addHeader("Content-Type", "application/json")
            .post(body.toString().toRequestBody(jsonMedia)).build()
        runCatching {
            http.newCall(req).execute().use { resp ->
                val t = resp.body?.string() ?: ""
                val j = runCatching { parseApiJsonObject(t) }.getOrElse { e ->
                    throw Exception("Invalid JSON from Express Pay: ${e.message}")
                }
                // The failure text joins error and hint: error "X" with hint "Y" gives "X — Y",
                // while a blank hint leaves just "X".
                if (!j.optBoolean("ok", false)) {
                    val msg = j.optString("error", "Express Pay failed")
                    val hint = j.optString("hint", "")
                    throw Exception(if (hint.isNotBlank()) "$msg — $hint" else msg)
                }
                // The id is searched in this order: the nested data.data checkout id in camel and
                // Pascal spelling, then the same keys on data, then data's merchant request ids,
                // and last the root checkoutRequestId. When none is found, the call still succeeds
                // with null.
                val data = j.optJSONObjectOrString("data") ?: JSONObject()
                val nestedData = data.optJSONObjectOrString("data")
                nestedData?.optString("checkoutRequestId", "")?.takeIf { it.isNotBlank() }
                    ?: nestedData?.optString("CheckoutRequestID", "")?.takeIf { it.isNotBlank() }
                    ?: data.optString("checkoutRequestId", "").takeIf { it.isNotBlank() }
                    ?: data.optString("CheckoutRequestID", "").takeIf { it.isNotBlank() }
                    ?: data.optString("merchantRequestId", "").takeIf { it.isNotBlank() }
                    ?: data.optString("MerchantRequestID", "").takeIf { it.isNotBlank() }
                    ?: j.optString("checkoutRequestId", "").takeIf { it.isNotBlank() }
            }
        }
    }

    /** Pewang WhatsApp / SMS via `POST /api/integrations/message/send`. */
    suspend fun postIntegrationMessageSend(
        baseUrl: String,
        bearer: String,
        pewang: PewangIntegrationConfig,
        channel: String,
        toDigits: String,
        message: String,
    ): Result<Unit> = withContext(Dispatchers.IO) {
        // The recipient is reduced to digits, so "+1 (23) 45" is sent as "12345", and the message
        // is trimmed. The channel is passed unchanged.
        val url = join(baseUrl, "/api/integrations/message/send")
        val body = JSONObject()
            .put("config", pewangToJson(pewang))
            .put("channel", channel)
            .put("to", toDigits.filter { it.isDigit() })
            .put("message", message.trim())
        val req = Request.Builder()
            .url(url).addHeader("Authorization", "Bearer $bearer")
            .addHeader("Content-Type", "application/json")
            .post(body.toString().toRequestBody(jsonMedia)).build()
        runCatching {
            http.newCall(req).execute().use { resp ->
                val t = resp.body?.string() ?: ""
                // An unparseable body is not an error by itself here; it just counts as okJson
                // false.
                val j = runCatching { parseApiJsonObject(t) }.getOrNull()
                val okJson = j != null && j.optBoolean("ok", false)
                // The call fails when the status is not 2xx or "ok" is not true. The message is
                // the server's non-blank "error", else "HTTP <code>" for a failed status, else
                // "Message send failed".
                if (!resp.isSuccessful || !okJson) {
                    val msg = j?.optString("error", "")?.trim()?.takeIf { it.isNotEmpty() }
                        ?: if (!resp.isSuccessful) "HTTP ${resp.code}" else "Message send failed"
                    throw Exception(msg)
                }
            }
        }
    }

    /**
     * Failures never escape as exceptions. Invalid JSON, "ok" false, and network or other
     * exceptions each return a StkPollResult with false as its first argument and the error text,
     * plus the server hint where one exists. On success, it carries the overall status, receipt,
     * amount and pending status and description.
     */
    suspend fun postStkStatus(
        baseUrl: String,
        bearer: String,
        pewang: PewangIntegrationConfig,
        checkoutRequestId: String,
        expectedAmountKes: Int,
    ): StkPollResult = withContext(Dispatchers.IO) {
        val url = join(baseUrl, "/api/integrations/payment/stk-status")
        val body = JSONObject()
            .put("config", pewangToJson(pewang))
            .put("checkoutRequestId", checkoutRequestId)
            .put("expectedAmountKes", expectedAmountKes)

        val req = Request.Builder()
            .url(url).addHeader("Authorization", "Bearer $bearer")
            .addHeader("Content-Type", "application/json")
            .post(body.toString().toRequestBody(jsonMedia)).build()

        runCatching {
            http.newCall(req).execute().use { resp ->
                val t = resp.body?.string() ?: ""
                // return@use leaves the use block with this value, and the response is still
                // closed.
                val j = runCatching { parseApiJsonObject(t) }.getOrElse { e ->
                    return@use StkPollResult(false, null, null, null, null, null, e.message ?: "Invalid JSON", null)
                }
                if (!j.optBoolean("ok", false)) {
                    return@use StkPollResult(
                        false, null, null, null, null, null,
                        j.optString("error", "Status check failed"),
                        j.optString("hint", ""),
                    )
                }

                // data may be null; each helper below accepts that and reads from the root j.
                val data = j.optJSONObjectOrString("data")
                val tx = stkTransactionObject(j, data)
                // "pending" is looked up at the root first, then inside data.
                val pending = j.optJSONObjectIgnoreCase("pending")
                    ?: data?.optJSONObjectIgnoreCase("pending")

                val mpesa = stkMpesaReceipt(tx, j, data)
                val paidAmount = stkAmountKes(tx, j, data)
                val dataStatus = stkOverallStatus(j, data)

                // Each pending field accepts a lower-camel or capitalised key; a blank value
                // becomes null.
                val pendStatus = pending?.let { it.optString("status", "").takeIf { s -> s.isNotBlank() } ?: it.optString("Status", "").takeIf { s -> s.isNotBlank() } }
                val pendDesc = pending?.let { it.optString("resultDesc", "").takeIf { s -> s.isNotBlank() } ?: it.optString("ResultDesc", "").takeIf { s -> s.isNotBlank() } }
                StkPollResult(true, dataStatus, mpesa, paidAmount, pendStatus, pendDesc, null, null)
            }
        }.getOrElse { e ->
            StkPollResult(false, null, null, null, null, null, e.message ?: "Network error", null)
        }
    }

    /**
     * A root "transaction" object wins over one inside data; the two are never merged.
     */
    private fun stkTransactionObject(j: JSONObject, data: JSONObject?): JSONObject? {
        val topTx = j.optJSONObjectIgnoreCase("transaction")
        val dataTx = data?.optJSONObjectIgnoreCase("transaction")
        return topTx ?: dataTx
    }

    /** Prefer nested transaction, then root, then data receipt keys. */
    private fun stkMpesaReceipt(tx: JSONObject?, j: JSONObject, data: JSONObject?): String? =
        tx?.let {
            // The transaction object is checked against the widest key list, including "receiptNo"
            // and "mpesaReceipt". The root and data lists are shorter, so a root "receiptNo" is
            // not read.
            firstString(
                it,
                "mpesaReceiptNumber",
                "MpesaReceiptNumber",
                "receiptNumber",
                "receiptNo",
                "TransID",
                "transId",
                "mpesaReceipt",
            )
        }
            ?: firstString(
                j,
                "mpesaReceiptNumber",
                "MpesaReceiptNumber",
                "receiptNumber",
                "TransID",
                "transId",
            )
            ?: data?.let {
                firstString(
                    it,
                    "mpesaReceiptNumber",
                    "MpesaReceiptNumber",
                    "receiptNumber",
                    "TransID",
                )
            }

    /**
     * Same transaction, root, data order as the receipt. Only the transaction object is checked
     * for "amountMajor".
     */
    private fun stkAmountKes(tx: JSONObject?, j: JSONObject, data: JSONObject?): Int? =
        tx?.let { firstIntKes(it, "amountKes", "Amount", "amount", "amountMajor") }
            ?: firstIntKes(j, "amountKes", "Amount", "amount")
            ?: data?.let { firstIntKes(it, "amountKes", "Amount", "amount") }

    /**
     * The status at the root wins over data's; the transaction object is not consulted.
     */
    private fun stkOverallStatus(j: JSONObject, data: JSONObject?): String? =
        firstString(j, "status", "Status")
            ?: data?.let { firstString(it, "status", "Status") }

    /**
     * The four boolean flags are always sent. Each optional string is added only when non-blank,
     * so the server sees a missing key rather than an empty string.
     */
    private fun pewangToJson(p: PewangIntegrationConfig): JSONObject {
        val o = JSONObject().put("enabled", p.enabled).put("darajaEnabled", p.darajaEnabled)
            .put("expressPayEnabled", p.expressPayEnabled).put("fikiaEnabled", p.fikiaEnabled)
        if (!p.pewangEpayRefCode.isNullOrBlank()) o.put("pewangEpayRefCode", p.pewangEpayRefCode)
        if (!p.supportPhone.isNullOrBlank()) o.put("supportPhone", p.supportPhone)
        if (!p.providerMode.isNullOrBlank()) o.put("providerMode", p.providerMode)
        if (!p.defaultChannel.isNullOrBlank()) o.put("defaultChannel", p.defaultChannel)
        if (!p.fallbackChannel.isNullOrBlank()) o.put("fallbackChannel", p.fallbackChannel)
        if (!p.pewangWhatsappClientId.isNullOrBlank()) o.put("pewangWhatsappClientId", p.pewangWhatsappClientId)
        if (!p.pewangSmsSenderId.isNullOrBlank()) o.put("pewangSmsSenderId", p.pewangSmsSenderId)
        if (!p.fikiaSmsSenderId.isNullOrBlank()) o.put("fikiaSmsSenderId", p.fikiaSmsSenderId)
        return o
    }

    /**
     * Only an array or object from parseJsonTree yields rows; null or any other result gives an
     * empty list.
     */
    private fun extractPayments(data: Any?): List<ConfirmPaymentRow> {
        val root = parseJsonTree(data) ?: return emptyList()
        return when (root) {
            is JSONArray -> parsePaymentArray(root)
            is JSONObject -> extractPaymentsFromObject(root)
            else -> emptyList()
        }
    }

    /**
     * Keys are tried in this order, and the first key that yields at least one row wins. For each
     * key, optJSONArrayOrString is tried first, then the raw value by type: an array is parsed, an
     * object is searched recursively, and a string is parsed again as JSON.
     */
    private fun extractPaymentsFromObject(data: JSONObject): List<ConfirmPaymentRow> {
        for (k in arrayOf(
            "payments",
            "rows",
            "items",
            "recentPayments",
            "live",
            "inbox",
            "results",
            "transactions",
            "data",
        )) {
            data.optJSONArrayOrString(k)?.let { arr ->
                parsePaymentArray(arr).takeIf { it.isNotEmpty() }?.let { return it }
            }
            when (val inner = data.opt(k)) {
                is JSONArray -> parsePaymentArray(inner).takeIf { it.isNotEmpty() }?.let { return it }
                is JSONObject ->
                    extractPayments(inner).takeIf { it.isNotEmpty() }?.let { return it }
                        ?: run {
                            // A nested object with no inner list can still count as a single
                            // payment when it has a code-like key and gives a non-blank mpesaCode.
                            if (inner.has("mpesaCode") || inner.has("mpesa_code") || inner.has("code")) {
                                val row = parsePaymentObject(inner)
                                if (!row.mpesaCode.isNullOrBlank()) return listOf(row)
                            }
                        }
                is String ->
                    parseJsonTree(inner)?.let { parsed ->
                        when (parsed) {
                            is JSONArray -> parsePaymentArray(parsed).takeIf { it.isNotEmpty() }?.let { return it }
                            is JSONObject -> extractPayments(parsed).takeIf { it.isNotEmpty() }?.let { return it }
                        }
                    }
            }
        }
        // As a last resort, the object itself is read as one payment. As in parsePaymentArray, a
        // row without a code is dropped.
        if (data.has("mpesaCode") || data.has("mpesa_code") || data.has("code")) {
            val row = parsePaymentObject(data)
            if (!row.mpesaCode.isNullOrBlank()) return listOf(row)
        }
        return emptyList()
    }

    /**
     * The bases are the object itself, then nested payment, transaction, mpesa, data and details.
     * Each field comes from the first base that supplies it, so top-level values shadow nested
     * ones.
     */
    private fun parsePaymentObject(o: JSONObject): ConfirmPaymentRow {
        val bases = buildList {
            add(o)
            o.optJSONObjectOrString("payment")?.let { add(it) }
            o.optJSONObjectOrString("transaction")?.let { add(it) }
            o.optJSONObjectOrString("mpesa")?.let { add(it) }
            o.optJSONObjectOrString("data")?.let { add(it) }
            o.optJSONObjectOrString("details")?.let { add(it) }
        }
        fun firstMinorPortion(vararg keys: String): Long? =
            bases.firstNotNullOfOrNull { firstLongMinor(it, *keys) }
        fun firstIntPortion(vararg keys: String): Int? =
            bases.firstNotNullOfOrNull { firstIntKes(it, *keys) }

        val amountMinor = firstMinorPortion(
            "amountMinor",
            "amount_minor",
            "totalMinor",
            "minorAmount",
            "amountCents",
            "centAmount",
        )
        // Minor units are converted by rint(x / 100), which rounds half to even. 12345 gives 123,
        // and 250 gives 2. 40 gives 0, which takeIf drops, so the next source is tried.
        val amountKesFromMinor = amountMinor?.let { kotlin.math.max(0, Math.rint(it / 100.0).toInt()) }?.takeIf { it > 0 }
        val amountKesDirect = firstIntPortion(
            "amountKes",
            "amount_kes",
            "transAmount",
            "TransAmount",
            "paidAmount",
            "PaidAmount",
            "value",
            "Value",
            "debitAmount",
            "DebitAmount",
        )
        // A bare amount/total is used only when it is at least 1,000,000, and is then read as
        // minor units: 1,500,000 gives 15,000 KES, floored at 1. Smaller bare values are not used
        // in amountKes.
        val ambiguousAmountInt =
            bases.asSequence().mapNotNull { firstIntKes(it, "amount", "Amount", "total", "Total") }.firstOrNull { it >= 1_000_000 }
        val ambiguousAmount = ambiguousAmountInt?.let { kotlin.math.max(1, Math.rint(it / 100.0).toInt()) }
        // Precedence: explicit minor units, then explicit KES keys, then a large bare amount, then
        // a rounded "amountKes".
        val amountKes =
            amountKesFromMinor
                ?: amountKesDirect
                ?: ambiguousAmount
                ?: bases.firstNotNullOfOrNull { roundKes(it.opt("amountKes")) }

        // Unlike the amount, a minor remaining that rounds to 0 is kept, so it takes precedence
        // over every later source.
        val remainingKesFromMinor = firstMinorPortion(
            "remainingMinor",
            "remaining_minor",
            "unclaimedMinor",
        )?.let { kotlin.math.max(0, Math.rint(it / 100.0).toInt()) }
        val remainingKesInt = firstIntPortion("remainingKes", "remaining_kes", "unclaimedKes", "balanceKes", "balance")
        val ambiguousRemInt =
            bases.asSequence().mapNotNull { firstIntKes(it, "remaining", "Remaining") }.firstOrNull { it >= 1_000_000 }
        val ambiguousRem = ambiguousRemInt?.let { kotlin.math.max(0, Math.rint(it / 100.0).toInt()) }
        // Same precedence as amountKes. Explicit minor units come first. A bare "remaining" read
        // as minor units needs at least 1,000,000; a smaller one is read as KES last.
        val remainingKes =
            remainingKesFromMinor
                ?: remainingKesInt
                ?: ambiguousRem
                ?: if (bases.any { b -> b.has("remainingKes") || b.has("remaining_kes") || b.has("remaining") || b.has("Remaining") }) {
                    // This last step runs only when some base has one of these keys; a direct
                    // integer read is tried before rounding "remainingKes".
                    bases.firstNotNullOfOrNull { b -> firstIntKes(b, "remainingKes", "remaining_kes", "remaining", "Remaining") }
                        ?: bases.firstNotNullOfOrNull { roundKes(it.opt("remainingKes")) }
                } else {
                    null
                }

        // mpesaCode may be null here; both list builders drop such rows.
        return ConfirmPaymentRow(
            mpesaCode = bases.firstNotNullOfOrNull { base -> mpesaCodeFromRow(base) },
            amountKes = amountKes,
            remainingKes = remainingKes,
            senderName = bases.firstNotNullOfOrNull { firstString(it, "senderName", "sender_name", "payerName", "name", "debitPartyName") },
            senderPhone = bases.firstNotNullOfOrNull { firstString(it, "senderPhone", "sender_phone", "phone", "msisdn", "MSISDN", "debitPartyPhone") },
            status = bases.firstNotNullOfOrNull { firstString(it, "status", "state") },
            receivedAt = bases.firstNotNullOfOrNull { firstString(it, "receivedAt", "received_at", "createdAt", "timestamp", "date") },
        )
    }

    /**
     * The first key in this order that firstString resolves supplies the code.
     */
    private fun mpesaCodeFromRow(o: JSONObject): String? =
        firstString(o, "mpesaCode", "mpesa_code", "code", "transactionId", "transId", "TransID", "MpesaReceiptNumber")

    /**
     * Capacity is preallocated to the input size. Entries that do not parse to an object are
     * skipped, and rows without a code are dropped, so the list can be shorter than the array.
     */
    private fun parsePaymentArray(arr: JSONArray): List<ConfirmPaymentRow> {
        val out = ArrayList<ConfirmPaymentRow>(arr.length())
        for (i in 0 until arr.length()) {
            when (val row = parseJsonTree(arr.opt(i))) {
                is JSONObject -> {
                    val p = parsePaymentObject(row)
                    if (!p.mpesaCode.isNullOrBlank()) out.add(p)
                }
                else -> Unit
            }
        }
        return out
    }

    /**
     * Numbers and numeric strings are rounded half to even: 12.5 gives 12 and "13.5" gives 14.
     * Non-numeric strings and other types give null.
     */
    private fun roundKes(v: Any?): Int? = when (v) {
        null -> null
        is Number -> Math.rint(v.toDouble()).toInt()
        is String -> v.toDoubleOrNull()?.let { Math.rint(it).toInt() }
        else -> null
    }

    /**
     * Every trailing slash is stripped from the base and exactly one leading slash is ensured on
     * the path, so a base ending in "/" joined with "api/x" gives base + "/api/x".
     */
    private fun join(base: String, path: String): String {
        val b = base.trimEnd('/')
        val p = if (path.startsWith("/")) path else "/$path"
        return "$b$p"
    }

    private companion object {
        /**
         * Log tag for the inbox warnings in postConfirmLive.
         */
        const val TAG = "HazmyIntegrations"
    }
}
