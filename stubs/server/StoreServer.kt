// Stand-in for the Supabase store server used by the app's tests and start command.
// It serves what SupabaseService calls: anonymous sign-up and token refresh (/auth/v1), the
// PostgREST subset the repositories send (/rest/v1/<table>), the two checkout RPCs
// (/rest/v1/rpc/...) and storage upload plus public download (/storage/v1/object/...).
// State lives in memory, loaded from the seed file (stubs/seed/store.json) at construction.
// Uses only the JDK's HttpServer and org.json (Android's org.json under Robolectric).
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import java.io.File
import java.math.BigDecimal
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class StoreServer(val port: Int = 54321, seed: File = File("stubs/seed/store.json")) {

    companion object {
        const val ANON_KEY = "local-anon-key"
        const val BUCKET = "hazmy"

        /** Columns of each table, as the repositories write and read them. */
        val SCHEMA: Map<String, List<String>> = mapOf(
            "hazmy_settings" to listOf("id", "doc", "updated_at"),
            "hazmy_users" to listOf("id", "doc", "created_at", "updated_at"),
            "hazmy_products" to listOf("id", "sku", "status", "doc", "created_at", "updated_at"),
            "hazmy_inventory_snapshot" to listOf(
                "id", "product_id", "sku", "shelf_code", "available", "reserved", "damaged", "state", "updated_at",
            ),
            "hazmy_sales" to listOf(
                "id", "doc", "receipt_no", "total_minor", "created_at", "cashier_id", "status", "checkout_intent_id",
            ),
        )

        /** Runs the server on its own: `StoreServer [port] [seed.json]`. */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = StoreServer(
                args.getOrNull(0)?.toInt() ?: 54321,
                File(args.getOrNull(1) ?: "stubs/seed/store.json"),
            )
            server.log = { System.err.println(it) }
            server.start()
            System.err.println("store server on http://127.0.0.1:${server.boundPort}")
        }
    }

    /** Seconds an access token lives; tests may shorten it to exercise the refresh path. */
    @Volatile var tokenTtlSeconds: Long = 3600L

    /** Optional request log, one line per request. */
    @Volatile var log: ((String) -> Unit)? = null

    private class StoredObject(val contentType: String, val bytes: ByteArray)
    private class Session(val userId: String, val expiresAtMs: Long)
    private class Reply(val status: Int, val body: ByteArray?, val type: String = JSON_TYPE, val headers: Map<String, String> = emptyMap())
    private class Fail(val status: Int, val json: JSONObject) : Exception(json.toString())
    private class RpcFail(val code: String, message: String, val details: String? = null) : Exception(message)
    private class Req(val productId: String, val productIds: List<String>, val sku: String, val qty: Int)

    private val lock = Any()
    private val tables: Map<String, LinkedHashMap<String, JSONObject>> = SCHEMA.keys.associateWith { LinkedHashMap() }
    private val intents = HashMap<String, String>() // checkout intent id -> sale id
    private val users = LinkedHashMap<String, JSONObject>()
    private val sessions = HashMap<String, Session>() // access token -> session
    private val refreshTokens = HashMap<String, String>() // refresh token -> user id
    private val objects = HashMap<String, StoredObject>() // object path inside the bucket -> object
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    init {
        loadSeed(seed)
    }

    // ── Lifecycle and test access ────────────────────────────────────────────

    fun start(): StoreServer {
        check(server == null) { "StoreServer already started" }
        val pool = Executors.newFixedThreadPool(8) { r -> Thread(r, "store-server").apply { isDaemon = true } }
        val http = HttpServer.create(InetSocketAddress(InetAddress.getByAddress(byteArrayOf(127, 0, 0, 1)), port), 0)
        http.createContext("/") { ex -> handle(ex) }
        http.executor = pool
        http.start()
        server = http
        executor = pool
        return this
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    /** The port actually bound (differs from [port] only when 0 was asked for). */
    val boundPort: Int get() = server?.address?.port ?: port

    /** Live rows of [table] (copies), in insertion order. */
    fun rows(table: String): List<JSONObject> = synchronized(lock) {
        val t = tables[table] ?: throw IllegalArgumentException("No table $table")
        t.values.map { copy(it) }
    }

    /** A stored object of the `hazmy` bucket: its content type and bytes, or null. */
    fun storageObject(path: String): Pair<String, ByteArray>? = synchronized(lock) {
        objects[path.trimStart('/')]?.let { it.contentType to it.bytes.copyOf() }
    }

    /** The user id behind a live access token, or null (for the other stand-ins in this JVM). */
    fun userIdForToken(token: String): String? = synchronized(lock) { liveSession(token)?.userId }

    // ── HTTP plumbing ────────────────────────────────────────────────────────

    private fun handle(ex: HttpExchange) {
        val reply = try {
            route(ex)
        } catch (f: Fail) {
            Reply(f.status, f.json.toString().toByteArray())
        } catch (e: Exception) {
            Reply(500, err("XX000", e.toString()).toString().toByteArray())
        }
        try {
            reply.headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
            val body = reply.body
            if (body == null || body.isEmpty()) {
                ex.sendResponseHeaders(reply.status, -1)
            } else {
                ex.responseHeaders.set("Content-Type", reply.type)
                ex.sendResponseHeaders(reply.status, body.size.toLong())
                ex.responseBody.use { it.write(body) }
            }
        } finally {
            ex.close()
        }
        log?.invoke("${ex.requestMethod} ${ex.requestURI} -> ${reply.status}")
    }

    private fun route(ex: HttpExchange): Reply {
        val path = ex.requestURI.rawPath
        val method = ex.requestMethod.uppercase()
        val query = params(ex.requestURI.rawQuery)
        // Public objects are served without any key, as a browser or image loader fetches them.
        if (method == "GET" && path.startsWith("/storage/v1/object/public/")) {
            return publicObject(path.removePrefix("/storage/v1/object/public/"))
        }
        val apiKey = ex.requestHeaders.getFirst("apikey")
        if (apiKey.isNullOrEmpty()) throw Fail(401, JSONObject().put("message", "No API key found in request"))
        if (apiKey != ANON_KEY) throw Fail(401, JSONObject().put("message", "Invalid API key"))
        return when {
            path == "/auth/v1/signup" && method == "POST" -> signUp(readJson(ex, allowEmpty = true) as? JSONObject ?: JSONObject())
            path == "/auth/v1/token" && method == "POST" -> token(query, readJson(ex, allowEmpty = true) as? JSONObject ?: JSONObject())
            path.startsWith("/auth/v1/") -> throw authFail(404, "not_found", "Not found")
            path.startsWith("/rest/v1/rpc/") && method == "POST" -> {
                requireSession(ex)
                rpc(path.removePrefix("/rest/v1/rpc/"), readJson(ex, allowEmpty = true))
            }
            path.startsWith("/rest/v1/") -> {
                requireSession(ex)
                val table = path.removePrefix("/rest/v1/").trimEnd('/')
                if (table !in SCHEMA) {
                    throw Fail(404, err("PGRST205", "Could not find the table 'public.$table' in the schema cache"))
                }
                // Only GET and POST reach a table, whereas PostgREST also serves PATCH, PUT and
                // DELETE, which get 405 in this stub.
                when (method) {
                    "GET" -> select(table, query)
                    "POST" -> insert(table, preferTokens(ex), readJson(ex, allowEmpty = false))
                    else -> throw Fail(405, err("PGRST117", "Unsupported HTTP method: $method"))
                }
            }
            // Uploads are accepted only by POST, whereas Supabase Storage also replaces an object
            // through PUT, which finds no route in this stub.
            path.startsWith("/storage/v1/object/") && method == "POST" -> {
                requireSession(ex)
                upload(path.removePrefix("/storage/v1/object/"), ex)
            }
            else -> throw Fail(404, JSONObject().put("message", "no Route matched with those values"))
        }
    }

    private fun json(status: Int, value: Any, headers: Map<String, String> = emptyMap()) =
        Reply(status, value.toString().toByteArray(), JSON_TYPE, headers)

    private fun err(code: String, message: String, details: String? = null): JSONObject =
        JSONObject().put("code", code).put("message", message)
            .put("details", details ?: JSONObject.NULL).put("hint", JSONObject.NULL)

    private fun authFail(status: Int, code: String, msg: String) =
        Fail(status, JSONObject().put("code", status).put("error_code", code).put("msg", msg))

    private fun storageFail(status: Int, error: String, message: String) =
        Fail(status, JSONObject().put("statusCode", status.toString()).put("error", error).put("message", message))

    private fun readJson(ex: HttpExchange, allowEmpty: Boolean): Any? {
        val text = ex.requestBody.use { String(it.readBytes(), Charsets.UTF_8) }.trim()
        if (text.isEmpty()) {
            if (allowEmpty) return null
            throw Fail(400, err("PGRST102", "Empty or invalid json"))
        }
        return try {
            JSONTokener(text).nextValue()
        } catch (e: Exception) {
            throw Fail(400, err("PGRST102", "Empty or invalid json", e.message))
        }
    }

    private fun preferTokens(ex: HttpExchange): Set<String> =
        ex.requestHeaders["Prefer"].orEmpty().flatMap { it.split(',') }.map { it.trim() }.toSet()

    /** Query parameters in order, percent-decoded (a literal '+' stays '+', e.g. in a time offset). */
    private fun params(raw: String?): List<Pair<String, String>> =
        raw.orEmpty().split('&').filter { it.isNotEmpty() }.map { p ->
            val i = p.indexOf('=')
            if (i < 0) decode(p) to "" else decode(p.substring(0, i)) to decode(p.substring(i + 1))
        }

    private fun decode(s: String): String = URLDecoder.decode(s.replace("+", "%2B"), Charsets.UTF_8.name())

    // ── Auth (/auth/v1) ──────────────────────────────────────────────────────

    private fun signUp(body: JSONObject): Reply = synchronized(lock) {
        // Any email, phone or password is refused with 422, so only anonymous users exist in this
        // stub, whereas Supabase Auth also creates email and phone users when those providers are
        // enabled.
        if (listOf("email", "phone", "password").any { body.str(it).isNotBlank() }) {
            throw authFail(422, "email_provider_disabled", "Only anonymous sign-ups are enabled on this server")
        }
        val now = nowIso()
        val id = UUID.randomUUID().toString()
        users[id] = JSONObject()
            .put("id", id).put("aud", "authenticated").put("role", "authenticated")
            .put("email", "").put("phone", "").put("is_anonymous", true)
            .put("app_metadata", JSONObject().put("provider", "anonymous").put("providers", JSONArray().put("anonymous")))
            .put("user_metadata", body.optJSONObject("data") ?: JSONObject())
            .put("identities", JSONArray()).put("created_at", now).put("updated_at", now)
        json(200, issueSession(id))
    }

    private fun token(query: List<Pair<String, String>>, body: JSONObject): Reply = synchronized(lock) {
        val grant = query.lastOrNull { it.first == "grant_type" }?.second
        // Only the refresh_token grant is served, whereas Supabase Auth also accepts other grants
        // such as password, which get 400 here.
        if (grant != "refresh_token") throw authFail(400, "validation_failed", "Unsupported grant type: ${grant ?: "(none)"}")
        // Refresh tokens are single use: the old one is spent and a new pair is issued.
        val userId = refreshTokens.remove(body.str("refresh_token").trim())
            ?: throw authFail(400, "refresh_token_not_found", "Invalid Refresh Token: Refresh Token Not Found")
        json(200, issueSession(userId))
    }

    private fun issueSession(userId: String): JSONObject {
        // Access tokens are random opaque strings looked up in the in-memory session map, whereas
        // Supabase issues signed JWTs that clients can decode for the user id and expiry.
        val access = "sat_" + UUID.randomUUID().toString().replace("-", "")
        val refresh = "srt_" + UUID.randomUUID().toString().replace("-", "")
        val ttl = tokenTtlSeconds
        val expiresAt = System.currentTimeMillis() + ttl * 1000L
        sessions[access] = Session(userId, expiresAt)
        refreshTokens[refresh] = userId
        return JSONObject()
            .put("access_token", access).put("token_type", "bearer")
            .put("expires_in", ttl).put("expires_at", expiresAt / 1000L)
            .put("refresh_token", refresh).put("user", copy(users.getValue(userId)))
    }

    private fun liveSession(token: String): Session? {
        val s = sessions[token] ?: return null
        if (s.expiresAtMs <= System.currentTimeMillis()) {
            sessions.remove(token)
            return null
        }
        return s
    }

    /** Refuses requests without a live session token, as PostgREST refuses a bad JWT. */
    private fun requireSession(ex: HttpExchange): String {
        // Table, RPC and upload requests all need a live session token here, while PostgREST under
        // Supabase treats a missing bearer or the anon key as the anon role and lets row-level
        // policies decide.
        val header = ex.requestHeaders.getFirst("Authorization").orEmpty()
        val token = header.removePrefix("Bearer ").removePrefix("bearer ").trim()
        return synchronized(lock) {
            val known = sessions.containsKey(token)
            liveSession(token)?.userId ?: throw Fail(401, err("PGRST301", if (known) "JWT expired" else "invalid JWT"))
        }
    }

    // ── PostgREST tables (/rest/v1/<table>) ─────────────────────────────────

    private fun column(table: String, name: String): String {
        if (name !in SCHEMA.getValue(table)) throw Fail(400, err("42703", "column $table.$name does not exist"))
        return name
    }

    private fun select(table: String, query: List<Pair<String, String>>): Reply {
        var cols = SCHEMA.getValue(table)
        var limit = Int.MAX_VALUE
        val orders = mutableListOf<Pair<String, Boolean>>() // column to descending
        val filters = mutableListOf<(JSONObject) -> Boolean>()
        // Any parameter other than select, order and limit is read as a filter, so offset fails
        // here as an unknown column, whereas PostgREST would skip that many rows.
        for ((key, value) in query) {
            when (key) {
                "select" -> if (value.isNotBlank() && value.trim() != "*") {
                    // Each listed name must be a plain column, so aliases, casts, JSON paths and
                    // embedded resources fail here with 42703, whereas PostgREST accepts them in
                    // select.
                    cols = value.split(',').map { column(table, it.trim()) }
                }
                "order" -> value.split(',').forEach { term ->
                    val parts = term.trim().split('.')
                    // Only a desc second part is read, so PostgREST's nullsfirst and nullslast
                    // modifiers are ignored and NULLs keep their default place.
                    orders += column(table, parts[0]) to (parts.getOrNull(1) == "desc")
                }
                "limit" -> limit = value.toIntOrNull()?.takeIf { it >= 0 }
                    ?: throw Fail(400, err("PGRST100", "\"failed to parse limit ($value)\""))
                else -> filters += filter(table, key, value)
            }
        }
        val matched = synchronized(lock) {
            tables.getValue(table).values.filter { row -> filters.all { it(row) } }.map { copy(it) }
        }
        val sorted = orders.reversed().fold(matched) { acc, (col, desc) ->
            val c = Comparator<JSONObject> { a, b -> sortCompare(a.opt(col), b.opt(col)) }
            acc.sortedWith(if (desc) c.reversed() else c)
        }
        val page = sorted.take(limit)
        val out = JSONArray()
        page.forEach { row -> out.put(JSONObject().apply { cols.forEach { put(it, row.opt(it) ?: JSONObject.NULL) } }) }
        val range = if (page.isEmpty()) "*/*" else "0-${page.size - 1}/*"
        return json(200, out, mapOf("Content-Range" to range))
    }

    private fun filter(table: String, col: String, expr: String): (JSONObject) -> Boolean {
        column(table, col)
        val dot = expr.indexOf('.')
        val op = if (dot < 0) "" else expr.substring(0, dot)
        val arg = expr.substring(dot + 1)
        val bad = Fail(400, err("PGRST100", "\"failed to parse filter ($expr)\""))
        // Only in, eq, neq, gt, gte, lt and lte are understood, whereas PostgREST also accepts
        // operators such as is, like, ilike and the not. prefix, which give a 400 parse error
        // here.
        when (op) {
            "in" -> {
                val values = arg.trim().removePrefix("(").removeSuffix(")").split(',')
                    .map { it.trim().removeSurrounding("\"") }.filter { it.isNotEmpty() }
                return { row -> values.any { compareLiteral(row.opt(col), it) == 0 } }
            }
            "eq", "neq", "gt", "gte", "lt", "lte" -> return { row ->
                val c = compareLiteral(row.opt(col), arg)
                c != null && when (op) {
                    "eq" -> c == 0
                    "neq" -> c != 0
                    "gt" -> c > 0
                    "gte" -> c >= 0
                    "lt" -> c < 0
                    else -> c <= 0
                }
            }
            else -> throw bad
        }
    }

    /** POST insert; with `resolution=merge-duplicates` an upsert merging on `id`. */
    private fun insert(table: String, prefer: Set<String>, body: Any?): Reply {
        val input = when (body) {
            is JSONObject -> listOf(body)
            is JSONArray -> (0 until body.length()).map {
                body.optJSONObject(it) ?: throw Fail(400, err("PGRST102", "All array elements must be objects"))
            }
            else -> throw Fail(400, err("PGRST102", "Empty or invalid json"))
        }
        val merge = "resolution=merge-duplicates" in prefer
        val written = synchronized(lock) {
            val rows = tables.getValue(table)
            // Check every row before writing any, so a bad request changes nothing.
            input.forEach { obj ->
                obj.keys().forEach { k ->
                    if (k !in SCHEMA.getValue(table)) {
                        throw Fail(400, err("PGRST204", "Could not find the '$k' column of '$table' in the schema cache"))
                    }
                }
                val id = obj.opt("id")
                if (isNull(id) || id.toString().isBlank()) {
                    throw Fail(400, err("23502", "null value in column \"id\" of relation \"$table\" violates not-null constraint"))
                }
                if (!merge && rows.containsKey(id.toString())) {
                    throw Fail(409, err("23505", "duplicate key value violates unique constraint \"${table}_pkey\"", "Key (id)=($id) already exists."))
                }
            }
            val now = nowIso()
            input.map { obj ->
                val id = obj.get("id").toString()
                val row = rows.getOrPut(id) {
                    // A new row: columns the request leaves out are NULL, timestamps default to now.
                    JSONObject().apply {
                        SCHEMA.getValue(table).forEach { c -> put(c, if (c.endsWith("_at")) now else JSONObject.NULL) }
                    }
                }
                obj.keys().forEach { row.put(it, obj.get(it)) }
                copy(row.put("id", id))
            }
        }
        return if ("return=representation" in prefer) json(201, JSONArray(written)) else Reply(201, null)
    }

    // ── RPCs (/rest/v1/rpc/<name>) ───────────────────────────────────────────

    private fun rpc(name: String, body: Any?): Reply {
        if (name != "hazmy_preflight_stock" && name != "hazmy_commit_sale") {
            throw Fail(404, err("PGRST202", "Could not find the function public.$name in the schema cache"))
        }
        val args = body as? JSONObject
        val payload = args?.optJSONObject("payload")
        if (args == null || payload == null || args.length() != 1) {
            throw Fail(404, err("PGRST202", "Could not find the function public.$name(payload) in the schema cache"))
        }
        val result = try {
            synchronized(lock) { if (name == "hazmy_commit_sale") commitSale(payload) else preflight(payload) }
        } catch (f: RpcFail) {
            JSONObject().put("ok", false).put("code", f.code).put("message", f.message)
                .put("details", f.details ?: JSONObject.NULL)
        }
        return json(200, result)
    }

    /** `{payload:{requirements:[...]}}` → `{ok:true}` or `{ok:false, code, message, details}`. */
    private fun preflight(payload: JSONObject): JSONObject {
        val reqs = requirements(payload, null)
        planStock(reqs) // throws INSUFFICIENT_STOCK
        return JSONObject().put("ok", true).put("code", "OK")
    }

    /** `{payload:{sale:{...}, requirements:[...]}}` → `{ok:true, sale:{...}, duplicate}` or a failure. */
    private fun commitSale(payload: JSONObject): JSONObject {
        val sale = payload.optJSONObject("sale") ?: throw RpcFail("INVALID_SALE", "The sale is missing.")
        val saleId = sale.str("id").trim()
        if (saleId.isEmpty()) throw RpcFail("INVALID_SALE", "The sale has no id.")
        val intentId = sale.str("checkoutIntentId").trim().ifEmpty { saleId }
        val sales = tables.getValue("hazmy_sales")
        // Idempotent: a sale id or checkout intent seen before answers with the stored sale.
        val earlier = sales[saleId] ?: intents[intentId]?.let { sales[it] }
        if (earlier != null) return committed(earlier, duplicate = true)
        val items = sale.optJSONArray("items")
        if (items == null || items.length() == 0) throw RpcFail("INVALID_SALE", "A sale needs at least one item.")
        val plan = planStock(requirements(payload, sale))
        val now = nowIso()
        val inventory = tables.getValue("hazmy_inventory_snapshot")
        plan.forEach { (rowId, left) -> inventory.getValue(rowId).put("available", left).put("updated_at", now) }
        val doc = copy(sale)
        if (doc.str("createdAt").isBlank()) doc.put("createdAt", now)
        if (doc.str("checkoutIntentId").isBlank()) doc.put("checkoutIntentId", intentId)
        val row = JSONObject()
            .put("id", saleId)
            .put("doc", doc)
            .put("receipt_no", doc.str("receiptNo").ifBlank { saleId })
            .put("total_minor", doc.optLong("total", 0L))
            .put("created_at", doc.getString("createdAt"))
            .put("cashier_id", doc.str("cashierId").ifBlank { null } ?: JSONObject.NULL)
            .put("status", doc.str("status").ifBlank { "completed" })
            .put("checkout_intent_id", intentId)
        sales[saleId] = row
        intents[intentId] = saleId
        return committed(row, duplicate = false)
    }

    private fun committed(row: JSONObject, duplicate: Boolean): JSONObject =
        JSONObject().put("ok", true).put("code", "OK").put("duplicate", duplicate)
            .put("saleId", row.getString("id")).put("receiptNo", row.opt("receipt_no"))
            .put("sale", copy(row.getJSONObject("doc")))

    /** The payload's requirements; when absent, one per sale line. */
    private fun requirements(payload: JSONObject, sale: JSONObject?): List<Req> {
        val arr = payload.optJSONArray("requirements")
        val raw: List<JSONObject> = when {
            arr != null -> (0 until arr.length()).map {
                arr.optJSONObject(it) ?: throw RpcFail("INVALID_PAYLOAD", "Requirement ${it + 1} is not an object.")
            }
            sale != null -> sale.optJSONArray("items")?.let { items -> (0 until items.length()).mapNotNull { items.optJSONObject(it) } }.orEmpty()
            else -> throw RpcFail("INVALID_PAYLOAD", "The stock requirements are missing.")
        }
        val reqs = raw.map { o ->
            val productId = o.str("productId").trim()
            if (productId.isEmpty()) throw RpcFail("INVALID_PAYLOAD", "A requirement has no productId.")
            val ids = o.optJSONArray("productIds")?.let { a -> (0 until a.length()).map { a.opt(it).let { v -> if (isNull(v)) "" else v.toString().trim() } }.filter { it.isNotEmpty() } }
            Req(productId, listOf(productId) + ids.orEmpty().filter { it != productId }, o.str("sku"), o.optInt("qty", 0))
        }
        val products = tables.getValue("hazmy_products")
        for (r in reqs) {
            if (r.qty <= 0) throw RpcFail("INVALID_QTY", "Each cart line must have quantity above zero.", r.sku.ifBlank { r.productId })
            val status = products[r.productId]?.let { it.optJSONObject("doc")?.str("status")?.ifBlank { null } ?: it.str("status").ifBlank { "active" } }
            if (status != "active") {
                throw RpcFail("INVALID_PRODUCT", "One or more products are unavailable.", r.sku.ifBlank { r.productId })
            }
        }
        return reqs
    }

    /**
     * Plans taking stock for [reqs], fullest sellable rows first, with later requirements seeing
     * what earlier ones took. Returns row id → available left for each touched row, or throws
     * INSUFFICIENT_STOCK naming every short product. Changes nothing.
     */
    private fun planStock(reqs: List<Req>): Map<String, Int> {
        val inventory = tables.getValue("hazmy_inventory_snapshot").values
        val working = LinkedHashMap<String, Int>()
        val short = mutableListOf<Pair<Req, Int>>()
        for (r in reqs) {
            val rows = inventory.filter { row ->
                row.str("product_id") in r.productIds &&
                    (isNull(row.opt("state")) || row.str("state") == "available")
            }.map { row -> row.getString("id").let { id -> id to (working[id] ?: intOf(row.opt("available"))) } }
                .filter { it.second > 0 }
                .sortedByDescending { it.second }
            val total = rows.sumOf { it.second }
            if (total < r.qty) {
                short += r to (r.qty - total)
                continue
            }
            var remaining = r.qty
            for ((id, available) in rows) {
                if (remaining <= 0) break
                val taken = minOf(remaining, available)
                working[id] = available - taken
                remaining -= taken
            }
        }
        if (short.isNotEmpty()) {
            val products = tables.getValue("hazmy_products")
            val message = short.joinToString("; ") { (r, n) ->
                val name = products[r.productId]?.optJSONObject("doc")?.str("name")?.ifBlank { null }
                    ?: r.sku.ifBlank { r.productId }
                "$name: $n short"
            }
            throw RpcFail("INSUFFICIENT_STOCK", "Not enough stock for $message.", short.joinToString(", ") { it.first.sku.ifBlank { it.first.productId } })
        }
        return working
    }

    // ── Storage (/storage/v1/object/...) ─────────────────────────────────────

    private fun objectPath(rawBucketPath: String): String {
        val segments = rawBucketPath.split('/').filter { it.isNotEmpty() }.map { decode(it) }
        if (segments.firstOrNull() != BUCKET) {
            throw storageFail(404, "Bucket not found", "Bucket not found")
        }
        val path = segments.drop(1).joinToString("/")
        if (path.isEmpty()) throw storageFail(400, "InvalidKey", "Missing object name")
        return path
    }

    private fun upload(rawBucketPath: String, ex: HttpExchange): Reply {
        val path = objectPath(rawBucketPath)
        val bytes = ex.requestBody.use { it.readBytes() }
        val type = ex.requestHeaders.getFirst("Content-Type")?.takeIf { it.isNotBlank() } ?: "application/octet-stream"
        val upsert = ex.requestHeaders.getFirst("x-upsert").equals("true", ignoreCase = true)
        synchronized(lock) {
            if (!upsert && objects.containsKey(path)) {
                throw storageFail(409, "Duplicate", "The resource already exists")
            }
            objects[path] = StoredObject(type, bytes)
        }
        return json(200, JSONObject().put("Key", "$BUCKET/$path").put("Id", UUID.nameUUIDFromBytes(path.toByteArray()).toString()))
    }

    private fun publicObject(rawBucketPath: String): Reply {
        // Any stored object is served without checking whether its bucket is public, whereas
        // Supabase Storage serves this path only for public buckets.
        val path = objectPath(rawBucketPath)
        val obj = synchronized(lock) { objects[path] }
            ?: throw storageFail(404, "not_found", "Object not found")
        return Reply(200, obj.bytes, obj.contentType, mapOf("Cache-Control" to "max-age=3600"))
    }

    // ── Values ───────────────────────────────────────────────────────────────

    private fun loadSeed(file: File) {
        require(file.isFile) { "Store seed not found: ${file.absolutePath}" }
        val root = JSONObject(file.readText())
        synchronized(lock) {
            root.keys().forEach { table ->
                if (table.startsWith("_")) return@forEach
                val rows = tables[table] ?: error("Seed names unknown table $table")
                val arr = root.getJSONArray(table)
                for (i in 0 until arr.length()) {
                    val src = arr.getJSONObject(i)
                    val row = JSONObject()
                    SCHEMA.getValue(table).forEach { c -> row.put(c, src.opt(c) ?: JSONObject.NULL) }
                    src.keys().forEach { k -> require(k in SCHEMA.getValue(table)) { "Seed $table row $i has unknown column $k" } }
                    val id = src.getString("id")
                    rows[id] = row
                    if (table == "hazmy_sales") intents[src.str("checkout_intent_id").ifBlank { id }] = id
                }
            }
        }
    }

    private fun copy(o: JSONObject) = JSONObject(o.toString())

    private fun isNull(v: Any?) = v == null || v == JSONObject.NULL

    /** The text of a field, "" when absent or JSON null (Android's optString gives "null" then). */
    private fun JSONObject.str(key: String): String = opt(key).let { if (isNull(it)) "" else it.toString() }

    private fun intOf(v: Any?): Int = (v as? Number)?.toInt() ?: v?.toString()?.toIntOrNull() ?: 0

    /** Compares a stored value with a filter literal; null when the stored value is SQL NULL. */
    private fun compareLiteral(value: Any?, literal: String): Int? = when {
        isNull(value) -> null
        value is Number -> literal.toBigDecimalOrNull()?.let { BigDecimal(value.toString()).compareTo(it) }
            ?: value.toString().compareTo(literal)
        value is Boolean -> value.toString().compareTo(literal.lowercase())
        value is String -> {
            val a = instantOf(value)
            val b = instantOf(literal)
            if (a != null && b != null) a.compareTo(b) else value.compareTo(literal)
        }
        else -> value.toString().compareTo(literal)
    }

    /** Ordering as Postgres does it: NULLs sort after every value. */
    private fun sortCompare(a: Any?, b: Any?): Int = when {
        isNull(a) && isNull(b) -> 0
        isNull(a) -> 1
        isNull(b) -> -1
        a is Number && b is Number -> BigDecimal(a.toString()).compareTo(BigDecimal(b.toString()))
        else -> compareLiteral(a, b.toString()) ?: 0
    }

    /** Parses an ISO date or timestamp (no zone means UTC), or null when the text is not one. */
    private fun instantOf(s: String): Instant? {
        if (s.length < 10 || s[4] != '-' || s[7] != '-') return null
        val t = s.trim().replace(' ', 'T')
        return runCatching { OffsetDateTime.parse(t).toInstant() }.getOrNull()
            ?: runCatching { LocalDateTime.parse(t).toInstant(ZoneOffset.UTC) }.getOrNull()
            ?: runCatching { LocalDate.parse(t).atStartOfDay().toInstant(ZoneOffset.UTC) }.getOrNull()
    }

    private fun nowIso(): String =
        DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
            .format(Instant.now().truncatedTo(ChronoUnit.MILLIS).atOffset(ZoneOffset.UTC))
}

private const val JSON_TYPE = "application/json; charset=utf-8"
