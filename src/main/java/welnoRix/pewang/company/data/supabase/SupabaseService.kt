/*
 * Talks to a Supabase backend over HTTP for REST reads, RPC calls, table upserts and storage
 * uploads, each sent with a bearer token from an anonymous auth session. The session is stored in
 * private SharedPreferences as the access token, refresh token, expiry and user id, and every read
 * or write of it happens while authMutex is held. init must run first, because the base URL, anon
 * key and preferences all come from the stored context. Each public request goes through
 * authorizedRequest. That method gets a token from ensureSessionLocked (cached token, then
 * refresh, then a new anonymous signup) and sends the call. It retries once after a 401 and turns
 * any other failure into an IllegalStateException that carries the server's message.
 */
package welnoRix.pewang.company.data.supabase

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import welnoRix.pewang.company.R
import java.net.URLEncoder
import java.util.concurrent.TimeUnit

/**
 * Minimal Supabase client (REST + anonymous Auth + Storage) over [OkHttpClient].
 *
 * Every request runs under an auth session (signup/refresh).
 */
object SupabaseService {

    private val jsonMedia = "application/json; charset=utf-8".toMediaType()
    /**
     * One client is shared by every call. Uploads and slow RPCs get 60 seconds to read and write.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()

    private const val PREFS = "hazmy_supabase_session"
    private const val KEY_ACCESS = "access_token"
    private const val KEY_REFRESH = "refresh_token"
    /**
     * Holds an absolute epoch time in milliseconds, not the server's relative expires_in.
     */
    private const val KEY_EXPIRES_AT = "expires_at_ms"
    private const val KEY_USER_ID = "user_id"

    /**
     * Mutex is not reentrant, so the *Locked functions must only be called by code already holding
     * it and never lock it themselves.
     */
    private val authMutex = Mutex()
    private lateinit var appContext: Context

    fun init(context: Context) {
        // Keeping the application context rather than the caller's lets this singleton outlive any
        // Activity.
        appContext = context.applicationContext
    }

    fun isConfigured(): Boolean = true

    private fun requireInit() {
        check(::appContext.isInitialized) { "SupabaseService.init() was not called" }
    }

    /**
     * Trailing slashes are dropped so that joins like "/rest/v1/..." never yield a double slash.
     */
    private fun baseUrl(): String = appContext.getString(R.string.supabase_url).trimEnd('/')

    private fun anonKey(): String = appContext.getString(R.string.supabase_anon_key).trim()

    private fun prefs(): SharedPreferences {
        return appContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    }

    /**
     * Any failure, including a blank stored user id after a successful sign-in, becomes
     * Result.failure instead of a thrown exception.
     */
    suspend fun ensureSignedIn(): Result<String> = runCatching {
        requireConfigured()
        authMutex.withLock {
            ensureSessionLocked()
            prefs().getString(KEY_USER_ID, null)?.trim().orEmpty()
                .ifBlank { error("Signed in but no user id") }
        }
    }

    suspend fun accessToken(forceRefresh: Boolean = false): String? {
        if (!isConfigured()) return null
        return runCatching {
            authMutex.withLock {
                // A forced refresh uses only the stored refresh token and gives null when there is
                // none or the refresh fails. It never falls back to signup. Any exception also
                // ends up as null.
                if (forceRefresh) refreshSessionLocked()?.first else {
                    readCachedAccessTokenLocked() ?: ensureSessionLocked()
                }
            }
        }.getOrNull()
    }

    suspend fun signOut() {
        if (!isConfigured()) return
        authMutex.withLock {
            // Clearing every key also removes the refresh token, so the next request signs up a
            // brand-new anonymous user.
            prefs().edit().clear().apply()
        }
    }

    /** PostgREST GET; returns the JSON array body (a single object is wrapped in an array). */
    suspend fun restGet(relativePath: String): JSONArray = withContext(Dispatchers.IO) {
        val url = "${baseUrl()}/rest/v1/$relativePath"
        val body = authorizedRequest(
            method = "GET",
            url = url,
            extraHeaders = mapOf("Accept" to "application/json"),
        )
        // An empty body gives an empty array. A body of {"id":1} becomes [{"id":1}].
        if (body.isBlank()) JSONArray() else {
            val trimmed = body.trimStart()
            if (trimmed.startsWith("[")) JSONArray(body) else JSONArray().put(JSONObject(body))
        }
    }

    suspend fun restGetObject(relativePath: String): JSONObject? = withContext(Dispatchers.IO) {
        val arr = restGet(relativePath)
        // optJSONObject yields null when the first element is not an object.
        if (arr.length() == 0) null else arr.optJSONObject(0)
    }

    /** PostgREST RPC; returns the response as a [JSONObject]. */
    suspend fun rpc(name: String, body: JSONObject): JSONObject = withContext(Dispatchers.IO) {
        val url = "${baseUrl()}/rest/v1/rpc/$name"
        val text = authorizedRequest(
            method = "POST",
            url = url,
            body = body.toString(),
            extraHeaders = mapOf(
                "Accept" to "application/json",
                "Prefer" to "return=representation",
            ),
        )
        val trimmed = text.trim()
        if (trimmed.isEmpty()) {
            JSONObject()
        } else {
            // A JSON string value is parsed again as object text, so a function that returns its
            // JSON encoded as a string still works. Arrays, numbers and null reach the error
            // branch.
            when (val value = JSONTokener(trimmed).nextValue()) {
                is JSONObject -> value
                is String -> JSONObject(value)
                else -> error("Unexpected RPC response for $name: ${trimmed.take(120)}")
            }
        }
    }

    /** PostgREST upsert on the given table. */
    suspend fun upsert(table: String, rows: JSONArray) = withContext(Dispatchers.IO) {
        val url = "${baseUrl()}/rest/v1/$table"
        // merge-duplicates makes rows whose key already exists update in place. return=minimal
        // leaves the response empty, and it is discarded.
        authorizedRequest(
            method = "POST",
            url = url,
            body = rows.toString(),
            extraHeaders = mapOf("Prefer" to "resolution=merge-duplicates,return=minimal"),
        )
        Unit
    }

    /** Uploads bytes to the public `hazmy` bucket and returns the public URL. */
    suspend fun uploadStorage(path: String, bytes: ByteArray, contentType: String = "image/jpeg"): String =
        withContext(Dispatchers.IO) {
            // Leading slashes are removed so the object key joins the bucket with exactly one
            // slash.
            val normalizedPath = path.trimStart('/')
            val url = "${baseUrl()}/storage/v1/object/hazmy/$normalizedPath"
            authorizedRequest(
                method = "POST",
                url = url,
                bodyBytes = bytes,
                extraHeaders = mapOf(
                    "Content-Type" to contentType,
                    "x-upsert" to "true",
                ),
            )
            // Each segment is encoded on its own so slashes stay separators. URLEncoder turns
            // spaces into '+', which is changed to %20 for a path, so "a b/c.jpg" becomes
            // "a%20b/c.jpg".
            val encodedPath = normalizedPath.split('/').joinToString("/") { segment ->
                URLEncoder.encode(segment, Charsets.UTF_8.name()).replace("+", "%20")
            }
            "${baseUrl()}/storage/v1/object/public/hazmy/$encodedPath"
        }

    private fun requireConfigured() {
        check(isConfigured()) { "Supabase is not configured on this device." }
    }

    /**
     * The cheapest source is tried first. An error is thrown only when the cache, a refresh and a
     * signup all come up empty.
     */
    private suspend fun ensureSessionLocked(): String {
        readCachedAccessTokenLocked()?.let { return it }
        refreshSessionLocked()?.first?.let { return it }
        return signUpAnonymousLocked()
            ?: error("Could not sign in to your store.")
    }

    private fun readCachedAccessTokenLocked(): String? {
        val token = prefs().getString(KEY_ACCESS, null)?.trim().orEmpty()
        // A missing expiry reads as 0, so such a token is always treated as expired.
        val expiresAt = prefs().getLong(KEY_EXPIRES_AT, 0L)
        if (token.isEmpty()) return null
        // Treat the token as expired one minute early.
        if (expiresAt > System.currentTimeMillis() + 60_000L) return token
        return null
    }

    private fun signUpAnonymousLocked(): String? {
        val url = "${baseUrl()}/auth/v1/signup"
        val body = JSONObject()
            .put("data", JSONObject())
            .put("gotrue_meta_security", JSONObject())
            .toString()
        // A rejected or unparseable signup gives null, leaving the stored session untouched.
        val response = rawAuthPost(url, body) ?: return null
        return persistAuthResponse(response)
    }

    private fun refreshSessionLocked(): Pair<String, String>? {
        val refreshToken = prefs().getString(KEY_REFRESH, null)?.trim().orEmpty()
        if (refreshToken.isEmpty()) return null
        val url = "${baseUrl()}/auth/v1/token?grant_type=refresh_token"
        val body = JSONObject().put("refresh_token", refreshToken).toString()
        val response = rawAuthPost(url, body) ?: return null
        val access = persistAuthResponse(response) ?: return null
        // persistAuthResponse has just written this id. It is "" when the refresh response carried
        // no user object.
        val userId = prefs().getString(KEY_USER_ID, "").orEmpty()
        return access to userId
    }

    private fun persistAuthResponse(response: JSONObject): String? {
        val access = response.optString("access_token", "").trim()
        val refresh = response.optString("refresh_token", "").trim()
        // With the default of 3600 seconds, the stored expiry is now plus 3,600,000 ms.
        val expiresInSec = response.optLong("expires_in", 3600L)
        val userId = response.optJSONObject("user")?.optString("id", "")?.trim().orEmpty()
        // When there is no access token, nothing is written, so the previous session stays intact.
        if (access.isEmpty()) return null
        prefs().edit()
            .putString(KEY_ACCESS, access)
            .putString(KEY_REFRESH, refresh)
            .putLong(KEY_EXPIRES_AT, System.currentTimeMillis() + expiresInSec * 1000L)
            .putString(KEY_USER_ID, userId)
            .apply()
        return access
    }

    private fun rawAuthPost(url: String, body: String): JSONObject? {
        // No user session exists yet, so the anon key serves both as apikey and as bearer token.
        val req = Request.Builder()
            .url(url)
            .addHeader("apikey", anonKey())
            .addHeader("Authorization", "Bearer ${anonKey()}")
            .addHeader("Content-Type", "application/json")
            .addHeader("X-Client-Info", "hazmy-android-pos")
            .post(body.toRequestBody(jsonMedia))
            .build()
        // Non-2xx responses are logged and give null, and so do unparseable bodies. Network
        // exceptions from execute propagate to the caller.
        return http.newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                Log.w("SupabaseService", "Auth ${resp.code}: ${text.take(300)}")
                return@use null
            }
            runCatching { JSONObject(text) }.getOrNull()
        }
    }

    private suspend fun authorizedRequest(
        method: String,
        url: String,
        body: String? = null,
        bodyBytes: ByteArray? = null,
        extraHeaders: Map<String, String> = emptyMap(),
        retried: Boolean = false,
    ): String {
        requireInit()
        // The lock covers only getting the token, not the HTTP call, so requests can run in
        // parallel.
        val token = authMutex.withLock { ensureSessionLocked() }
        http.newCall(
            buildAuthorizedRequest(
                url = url,
                method = method,
                body = body,
                bodyBytes = bodyBytes,
                extraHeaders = extraHeaders,
                bearer = token,
            ),
        ).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            // On a first 401, drop the cached token, renew the session and retry once.
            if (resp.code == 401 && !retried) {
                authMutex.withLock {
                    // Dropping the access token and expiry makes the retried call skip the cache.
                    // The refresh token is kept so it can be used now.
                    prefs().edit().remove(KEY_ACCESS).remove(KEY_EXPIRES_AT).apply()
                    // Whatever this returns is ignored, because the retried call runs
                    // ensureSessionLocked again and throws if no session can be made.
                    refreshSessionLocked() ?: signUpAnonymousLocked()
                }
                // With retried set to true, a second 401 falls through to the error path below, so
                // this happens at most once.
                return authorizedRequest(
                    method = method,
                    url = url,
                    body = body,
                    bodyBytes = bodyBytes,
                    extraHeaders = extraHeaders,
                    retried = true,
                )
            }
            if (!resp.isSuccessful) {
                val json = runCatching { JSONObject(text) }.getOrNull()
                // The first non-blank of message, error, hint and raw text wins. The status code
                // is only the last resort.
                val message = json?.optString("message")?.takeIf { it.isNotBlank() }
                    ?: json?.optString("error")?.takeIf { it.isNotBlank() }
                    ?: json?.optString("hint")?.takeIf { it.isNotBlank() }
                    ?: text.takeIf { it.isNotBlank() }
                    ?: "Request failed (${resp.code})"
                Log.w("SupabaseService", "HTTP ${resp.code} $url${message.take(400)}")
                // error throws IllegalStateException, which the public suspend functions pass on
                // to their callers.
                error(message)
            }
            return text
        }
    }

    private fun buildAuthorizedRequest(
        url: String,
        method: String,
        body: String?,
        bodyBytes: ByteArray?,
        extraHeaders: Map<String, String>,
        bearer: String,
    ): Request {
        val builder = Request.Builder()
            .url(url)
            .addHeader("apikey", anonKey())
            .addHeader("Authorization", "Bearer $bearer")
        extraHeaders.forEach { (k, v) -> builder.addHeader(k, v) }
        when {
            // Raw bytes take precedence over a JSON body. They carry no media type, so their
            // content type comes from extraHeaders, as uploadStorage supplies.
            bodyBytes != null ->
                builder.method(method, bodyBytes.toRequestBody())
            body != null ->
                builder.method(method, body.toRequestBody(jsonMedia))
            // Every other method without a body gets an empty one, since OkHttp refuses methods
            // such as POST with a null body.
            method == "GET" ->
                builder.get()
            else ->
                builder.method(method, ByteArray(0).toRequestBody())
        }
        return builder.build()
    }
}
