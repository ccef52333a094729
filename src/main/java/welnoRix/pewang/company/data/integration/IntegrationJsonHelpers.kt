package welnoRix.pewang.company.data.integration

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

fun JSONObject.optJSONArrayOrString(key: String): JSONArray? {
    if (!has(key)) return null
    // Accepts the array as stored or as a JSON string; a missing key, an object or unparsable text
    // gives null.
    return when (val tree = parseJsonTree(opt(key))) {
        is JSONArray -> tree
        else -> null
    }
}

/**
 * Recursively unwrap string-encoded trees (up to [maxPasses]) until [JSONObject] or [JSONArray].
 * Loop-safe: stops when a parse step returns the same non-JSON value (e.g. plain [String]).
 */
fun jsonTokenerRoot(body: String): Any? {
    var cur: Any? = runCatching {
        // A leading byte-order mark is removed; an empty body or a parse error gives null.
        val s = body.trim().removePrefix("\uFEFF")
        if (s.isEmpty()) null else JSONTokener(s).nextValue()
    }.getOrNull() ?: return null
    val maxPasses = 8
    var pass = 0
    while (pass < maxPasses) {
        when (cur) {
            is JSONObject, is JSONArray -> return cur
            is String -> {
                val s = cur.trim().removePrefix("\uFEFF")
                if (s.isEmpty()) return null
                val next = runCatching { JSONTokener(s).nextValue() }.getOrNull() ?: return null
                // A bare word parses back to the same string, so the loop stops here instead of
                // repeating. Example: "\"{\\\"a\\\":1}\"" unwraps to a string, then to a
                // JSONObject.
                if (next == cur) return null
                cur = next
                pass++
            }
            else -> return null
        }
    }
    // Reached only after 8 string unwraps; parseApiJsonObject then rejects the leftover string.
    return cur
}

/**
 * Root parse with unwrap of string-encoded JSON before [JSONObject] methods are used; a top-level
 * array is wrapped as `{"ok": true, "data": [...]}`.
 */
@Throws(JSONException::class)
fun parseApiJsonObject(body: String): JSONObject =
    when (val r = jsonTokenerRoot(body)) {
        is JSONObject -> r
        is JSONArray -> JSONObject().put("ok", true).put("data", r)
        else -> throw JSONException("Response is not a JSON object or array")
    }

/** First non-blank trimmed string among [keys], or null. */
fun firstString(o: JSONObject, vararg keys: String): String? =
    keys.firstNotNullOfOrNull { k -> o.optString(k, "").trim().takeIf { it.isNotEmpty() } }

/** KES display amounts (major units) as JSON number or numeric string; rounded to whole KES. */
fun firstIntKes(o: JSONObject, vararg keys: String): Int? =
    keys.firstNotNullOfOrNull { k ->
        if (!o.has(k)) return@firstNotNullOfOrNull null
        // rint rounds half to even, so 12.5 gives 12 and 13.5 gives 14. A non-numeric value skips
        // to the next key.
        when (val v = o.opt(k)) {
            is Number -> Math.rint(v.toDouble()).toInt()
            is String -> v.toDoubleOrNull()?.let { Math.rint(it).toInt() }
            else -> null
        }
    }

/** Minor units (cents) as JSON number or numeric string; any fraction is truncated. */
fun firstLongMinor(o: JSONObject, vararg keys: String): Long? =
    keys.firstNotNullOfOrNull { k ->
        if (!o.has(k)) return@firstNotNullOfOrNull null
        // Truncates toward zero, so 199.9 gives 199 and -1.5 gives -1.
        when (val v = o.opt(k)) {
            is Number -> v.toDouble().toLong()
            is String -> v.toDoubleOrNull()?.toLong()
            else -> null
        }
    }

/** Parse embedded JSON returned as a string. */
fun parseJsonTree(raw: Any?): Any? =
    when (raw) {
        null -> null
        is JSONObject, is JSONArray -> raw
        is String -> raw.trim().let { s ->
            if (s.isEmpty()) return@let null
            // Only text starting with "{" or "[" is parsed; malformed JSON gives null instead of
            // throwing.
            runCatching {
                when {
                    s.startsWith("{") -> JSONObject(s)
                    s.startsWith("[") -> JSONArray(s)
                    else -> null
                }
            }.getOrNull()
        }
        else -> null
    }

fun JSONObject.optJSONObjectOrString(key: String): JSONObject? {
    if (!has(key)) return null
    return parseJsonTree(opt(key)) as? JSONObject
}

/** If [key] is absent, try case-insensitive match. */
fun JSONObject.optJSONObjectIgnoreCase(key: String): JSONObject? {
    if (has(key)) return optJSONObjectOrString(key)
    val keyIterator = keys()
    while (keyIterator.hasNext()) {
        val k = keyIterator.next()
        // If several keys differ only in case, whichever keys() yields first wins.
        if (k.equals(key, ignoreCase = true)) return optJSONObjectOrString(k)
    }
    return null
}

/** Short preview of a response body (first [maxLen] chars, single line). */
fun httpBodySnippet(body: String, maxLen: Int = 200): String {
    val s = body.trim().replace('\n', ' ').replace('\r', ' ')
    // The ellipsis is added only when cut, so the result can be maxLen + 1 chars.
    return if (s.length <= maxLen) s else s.take(maxLen) + "…"
}

fun formatInboxFetchError(httpCode: Int, body: String, parseMessage: String? = null): String =
    when {
        // A parse failure outranks the status code, so a 401 with a bad body shows the body hint.
        parseMessage != null -> {
            val hint = when {
                body.isBlank() -> "empty response"
                body.trimStart().startsWith("<") -> "HTML error page (not JSON)"
                else -> httpBodySnippet(body, 80)
            }
            "Inbox poll failed (HTTP $httpCode): $hint"
        }
        httpCode == 401 -> "Inbox poll failed: not authorized (sign in again)"
        httpCode == 403 -> "Inbox poll failed: access denied"
        httpCode == 429 -> "Inbox poll failed: too many requests — wait a moment and tap Refresh"
        httpCode in 500..599 -> "Inbox poll failed: server error (HTTP $httpCode)"
        else -> "Inbox poll failed (HTTP $httpCode)"
    }
