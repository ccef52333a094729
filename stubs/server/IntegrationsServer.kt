// Stand-in for the POS integrations API (the store settings' posApiBaseUrl), used by the app's tests
// and its start command: M-Pesa Express Pay (STK push and its status), the ConfirmApp payment inbox
// as the POS API relays it (status, live, claim) and SMS / WhatsApp sending into an outbox.
// It keeps its pushes, seeded inbox payments and sent messages in memory.
package stubs

import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.random.Random

class IntegrationsServer(
    val port: Int = 54322,
    inbox: File = File("stubs/seed/inbox.json"),
) : IntegrationStubHttp(port) {
    private class StkPush(val id: String, val phone: String, val amountKes: Int, var receipt: String? = null, var paidAt: Instant? = null)

    private val payments = SeededPaymentInbox(inbox)
    private val pushes = LinkedHashMap<String, StkPush>()
    private val sent = ArrayList<JSONObject>()

    /** Messages accepted by `/message/send`, oldest first: `channel`, `to`, `message`. */
    val outbox: List<JSONObject> get() = synchronized(this) { sent.map { JSONObject(it.toString()) } }

    /** The payment inbox as it stands (remaining amounts after claims). */
    fun inbox(): List<JSONObject> = synchronized(this) { payments.rows() }

    fun start(): IntegrationsServer = apply { startServer() }

    override val routes: Map<String, (Call) -> Reply> = mapOf(
        "GET /api/integrations/confirmapp/status" to { _ -> Reply(200, JSONObject().put("ok", true).put("enabled", true)) },
        "POST /api/integrations/confirmapp/live" to authed { c ->
            val limit = (wholeNumber(c.body.opt("limit")) ?: 50).coerceIn(1, 100)
            ok(payments.live(limit))
        },
        "POST /api/integrations/confirmapp/claim" to authed { c -> payments.claim(c.body, ::ok, ::fail) },
        "POST /api/integrations/payment/express-pay" to authed(::expressPay),
        "POST /api/integrations/payment/stk-status" to authed(::stkStatus),
        "POST /api/integrations/message/send" to authed(::sendMessage),
    )

    /** Every route but status needs `Authorization: Bearer <token>`; any non-empty token passes. */
    private fun authed(handler: (Call) -> Reply): (Call) -> Reply = { c ->
        val auth = c.headers.getFirst("Authorization").orEmpty().trim()
        val token = if (auth.startsWith("Bearer ", ignoreCase = true)) auth.substring(7).trim() else ""
        if (token.isEmpty()) fail(401, "Missing bearer token", "Sign in again") else handler(c)
    }

    private fun expressPay(c: Call): Reply {
        val phone = kenyanMsisdn(text(c.body, "phone"))
            ?: return fail(400, "Invalid phone number", "Use 07XXXXXXXX, 01XXXXXXXX or 2547XXXXXXXX")
        val amount = wholeNumber(c.body.opt("amountKes"))?.takeIf { it >= 1 }
            ?: return fail(400, "amountKes must be a whole number of KES, at least 1")
        val n = pushes.size + 1
        val id = "ws_CO_" + DateTimeFormatter.ofPattern("ddMMyyyyHHmmss").withZone(ZoneOffset.UTC).format(Instant.now()) + "%06d".format(n)
        pushes[id] = StkPush(id, phone, amount)
        return ok(
            JSONObject().put("checkoutRequestId", id).put("merchantRequestId", "MR-%06d".format(n))
                .put("responseCode", "0").put("customerMessage", "Success. Request accepted for processing"),
        )
    }

    /** The customer's phone is a device: the first poll finds the push paid in full, as requested. */
    private fun stkStatus(c: Call): Reply {
        val id = text(c.body, "checkoutRequestId") ?: return fail(400, "checkoutRequestId is required")
        val push = pushes[id] ?: return fail(404, "Unknown checkoutRequestId", "Start Express Pay again")
        // A real M-Pesa STK push can also end cancelled by the customer or timed out. This stub
        // has no such outcome: every poll of a known id reports either success or amount_mismatch.
        if (push.receipt == null) {
            push.receipt = newReceiptNumber()
            push.paidAt = Instant.now().truncatedTo(ChronoUnit.SECONDS)
        }
        val tx = JSONObject().put("mpesaReceiptNumber", push.receipt).put("amountKes", push.amountKes)
            .put("phone", push.phone).put("transactionDate", push.paidAt.toString())
        val expected = wholeNumber(c.body.opt("expectedAmountKes")) ?: 0
        val data = JSONObject().put("checkoutRequestId", id).put("transaction", tx)
        if (expected > push.amountKes) {
            val desc = "Paid ${push.amountKes} KES, expected $expected KES"
            data.put("status", "amount_mismatch").put("pending", JSONObject().put("status", "amount_mismatch").put("resultDesc", desc))
        } else {
            data.put("status", "success").put("resultCode", "0").put("resultDesc", "The service request is processed successfully.")
        }
        return ok(data)
    }

    private fun sendMessage(c: Call): Reply {
        val channel = text(c.body, "channel")?.lowercase()
        if (channel != "sms" && channel != "whatsapp") return fail(400, "channel must be sms or whatsapp")
        val to = text(c.body, "to").orEmpty().filter(Char::isDigit)
        if (to.isEmpty()) return fail(400, "Recipient number is required")
        if (to.length < 9) return fail(400, "Invalid recipient number: $to")
        val message = text(c.body, "message") ?: return fail(400, "Message is empty")
        sent += JSONObject().put("channel", channel).put("to", to).put("message", message)
        return ok(JSONObject().put("messageId", "MSG-%06d".format(sent.size)).put("channel", channel).put("to", to).put("status", "sent"))
    }

    private fun newReceiptNumber(): String {
        val alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ0123456789"
        while (true) {
            val code = "T" + (1..9).map { alphabet[Random.nextInt(alphabet.length)] }.joinToString("")
            if (pushes.values.none { it.receipt == code } && !payments.has(code)) return code
        }
    }

    /** 07XXXXXXXX, 01XXXXXXXX, 7XXXXXXXX or 2547XXXXXXXX (any punctuation) to 254XXXXXXXXX, else null. */
    private fun kenyanMsisdn(raw: String?): String? {
        val d = raw.orEmpty().filter(Char::isDigit)
        val nine = when {
            d.length == 12 && d.startsWith("254") -> d.drop(3)
            d.length == 10 && d.startsWith("0") -> d.drop(1)
            d.length == 9 -> d
            else -> return null
        }
        return if (nine[0] == '7' || nine[0] == '1') "254$nine" else null
    }
}

/**
 * A payment inbox loaded from the seed file, with remaining amounts that claims lower. Seed rows:
 * `mpesaCode`, `amountKes`, `remainingKes` (defaults to the amount), `senderPhone`, `senderName`,
 * `minutesAgo` (received that long before the load). Amounts are whole KES, as the client sends and reads them.
 */
internal class SeededPaymentInbox(seed: File) {
    private class Payment(
        val code: String, val amountKes: Int, var remainingKes: Int,
        val senderPhone: String?, val senderName: String?, val receivedAt: String,
        val claims: MutableList<JSONObject> = ArrayList(),
    )

    private val payments: List<Payment> = run {
        val now = Instant.now().truncatedTo(ChronoUnit.SECONDS)
        val arr = JSONObject(seed.readText()).getJSONArray("payments")
        (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            val amount = o.getInt("amountKes")
            Payment(
                code = o.getString("mpesaCode").trim().uppercase(),
                amountKes = amount,
                remainingKes = if (o.has("remainingKes")) o.getInt("remainingKes") else amount,
                senderPhone = o.optString("senderPhone", "").ifBlank { null },
                senderName = o.optString("senderName", "").ifBlank { null },
                receivedAt = now.minus(o.optLong("minutesAgo", 0), ChronoUnit.MINUTES).toString(),
            )
        }
    }

    fun has(code: String) = payments.any { it.code == code }

    fun rows(): List<JSONObject> = payments.map(::row)

    /** Newest first, at most [limit] rows; fully used payments are listed too, with status "claimed". */
    fun live(limit: Int): JSONArray = JSONArray().also { out ->
        payments.sortedByDescending { it.receivedAt }.take(limit).forEach { out.put(row(it)) }
    }

    /** Body `{ mpesaCode, orderNumber, reference, claimAmountKes }`; lowers the remaining amount. */
    fun <R> claim(body: JSONObject, ok: (Any?) -> R, fail: (Int, String, String?) -> R): R {
        val code = IntegrationStubHttp.text(body, "mpesaCode")?.uppercase() ?: return fail(400, "mpesaCode is required", null)
        val amount = IntegrationStubHttp.wholeNumber(body.opt("claimAmountKes"))?.takeIf { it >= 1 }
            ?: return fail(400, "claimAmountKes must be a whole number of KES, at least 1", null)
        val p = payments.firstOrNull { it.code == code } ?: return fail(404, "Payment $code not found", null)
        if (p.remainingKes <= 0 || amount > p.remainingKes) {
            return fail(409, "Payment $code already fully claimed", "Remaining ${p.remainingKes} KES, requested $amount KES")
        }
        p.remainingKes -= amount
        p.claims += JSONObject().put("amountKes", amount)
            .put("orderNumber", IntegrationStubHttp.text(body, "orderNumber"))
            .put("reference", IntegrationStubHttp.text(body, "reference"))
            .put("claimedAt", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString())
        return ok(row(p).put("claimedKes", amount))
    }

    private fun row(p: Payment) = JSONObject()
        .put("mpesaCode", p.code).put("amountKes", p.amountKes).put("remainingKes", p.remainingKes)
        .put("senderName", p.senderName).put("senderPhone", p.senderPhone)
        .put("status", if (p.remainingKes <= 0) "claimed" else if (p.remainingKes < p.amountKes) "partial" else "unclaimed")
        .put("receivedAt", p.receivedAt)
        .put("claims", JSONArray().also { a -> p.claims.forEach { a.put(JSONObject(it.toString())) } })
}

/** A tiny JSON-over-HTTP server on the loopback address: exact "METHOD /path" routes, one request at a time. */
abstract class IntegrationStubHttp(private val requestedPort: Int) {
    protected class Call(val query: Map<String, String>, val headers: Headers, val body: JSONObject)
    protected class Reply(val status: Int, val json: JSONObject)

    protected abstract val routes: Map<String, (Call) -> Reply>
    private var server: HttpServer? = null
    private var pool: ExecutorService? = null

    /** The port actually bound (differs from the requested one when that is 0). */
    val boundPort: Int get() = server?.address?.port ?: requestedPort
    val baseUrl: String get() = "http://127.0.0.1:$boundPort"

    protected fun startServer() = synchronized(this) {
        if (server != null) return
        val threads = Executors.newFixedThreadPool(4) { r -> Thread(r, javaClass.simpleName).apply { isDaemon = true } }
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0).apply {
            createContext("/") { ex -> try { respond(ex, dispatch(ex)) } finally { ex.close() } }
            executor = threads
            start()
        }
        pool = threads
    }

    fun stop() = synchronized(this) {
        server?.stop(0)
        pool?.shutdownNow()
        server = null
        pool = null
    }

    private fun dispatch(ex: HttpExchange): Reply = try {
        val path = ex.requestURI.path
        val route = routes["${ex.requestMethod} $path"]
        when {
            route != null -> {
                val raw = ex.requestBody.readBytes().toString(Charsets.UTF_8).trim()
                val body = if (raw.isEmpty()) JSONObject() else runCatching { JSONObject(raw) }.getOrNull()
                if (body == null) fail(400, "Request body is not a JSON object")
                else synchronized(this) { route(Call(query(ex.requestURI.rawQuery), ex.requestHeaders, body)) }
            }
            routes.keys.any { it.substringAfter(' ') == path } -> fail(405, "Method ${ex.requestMethod} not allowed on $path")
            else -> fail(404, "No such route: $path")
        }
    } catch (e: Exception) {
        fail(500, "Stand-in server error: ${e.message ?: e.javaClass.simpleName}")
    }

    private fun respond(ex: HttpExchange, reply: Reply) {
        val bytes = reply.json.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(reply.status, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun query(raw: String?): Map<String, String> =
        raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate { kv ->
            val (k, v) = (kv.split('=', limit = 2) + "").take(2)
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }

    protected fun ok(data: Any?) = Reply(200, JSONObject().put("ok", true).put("data", data))

    protected fun fail(status: Int, error: String, hint: String? = null) =
        Reply(status, JSONObject().put("ok", false).put("error", error).apply { if (hint != null) put("hint", hint) })

    companion object {
        /** A trimmed non-blank string (numbers allowed), else null; JSON null counts as absent. */
        fun text(o: JSONObject, key: String): String? = when (val v = o.opt(key)) {
            is String -> v.trim().ifEmpty { null }
            is Number -> v.toString()
            else -> null
        }

        /** A whole number given as a JSON number or numeric string, else null (12.5 is refused). */
        fun wholeNumber(v: Any?): Int? {
            val d = when (v) {
                is Number -> v.toDouble()
                is String -> v.trim().toDoubleOrNull()
                else -> null
            } ?: return null
            return if (d % 1.0 == 0.0 && kotlin.math.abs(d) < Int.MAX_VALUE) d.toInt() else null
        }
    }
}
