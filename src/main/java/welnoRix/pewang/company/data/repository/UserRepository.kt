/*
 * Loads and looks up app users from one backend: Supabase when DataBackend.useSupabase is set and
 * Supabase is configured, otherwise Firestore if configured, otherwise nothing. Each backend's raw
 * record becomes an AppUser through its own toAppUser extension, which fills the same defaults:
 * role "cashier", active true and empty email and createdAt. Listing keeps only active users,
 * sorted by display name or email. PIN checks compare the stored hash with Ids.sha256Hex of a
 * four-digit PIN.
 */
package welnoRix.pewang.company.data.repository

import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.Source
import welnoRix.pewang.company.data.DataBackend
import welnoRix.pewang.company.data.firestore.Collections
import welnoRix.pewang.company.data.firestore.FirebaseService
import welnoRix.pewang.company.data.model.AppUser
import welnoRix.pewang.company.data.supabase.SupabaseService
import welnoRix.pewang.company.data.supabase.docFromRow
import welnoRix.pewang.company.data.util.Ids
import kotlinx.coroutines.tasks.await
import org.json.JSONObject

class UserRepository {

    /**
     * Any thrown error is returned as a failed Result, and an unconfigured backend gives an empty
     * list.
     */
    suspend fun loadActiveUsers(): Result<List<AppUser>> = runCatching {
        when {
            DataBackend.useSupabase && SupabaseService.isConfigured() -> loadUsersFromSupabase()
            FirebaseService.isConfigured() -> loadUsersFromFirestore()
            else -> emptyList()
        }
    }

    /**
     * Returns null for a missing user, an unconfigured backend or any error, but rethrows
     * cancellation so the calling coroutine still stops.
     */
    suspend fun fetchUserById(userId: String): AppUser? = runCatching {
        when {
            DataBackend.useSupabase && SupabaseService.isConfigured() -> {
                val path = "hazmy_users?select=id,doc&id=eq.$userId"
                // runCatching is inline, so this return null exits fetchUserById directly when no
                // row comes back.
                val obj = SupabaseService.restGetObject(path) ?: return null
                obj.toAppUser()
            }
            FirebaseService.isConfigured() -> {
                val doc = FirebaseService.firestore
                    .collection(Collections.Users)
                    .document(userId)
                    .get()
                    .await()
                if (!doc.exists()) null else doc.toAppUser()
            }
            else -> null
        }
    }.onFailure { if (it is kotlinx.coroutines.CancellationException) throw it }.getOrNull()

    /** Loads active users from Supabase. */
    private suspend fun loadUsersFromSupabase(): List<AppUser> {
        // Fetches every row and filters by active here, while the Firestore path filters in the
        // query. Rows that are not objects, or that fail to convert, are skipped.
        val rows = SupabaseService.restGet("hazmy_users?select=id,doc")
        val out = mutableListOf<AppUser>()
        for (i in 0 until rows.length()) {
            val row = rows.optJSONObject(i) ?: continue
            val user = row.toAppUser() ?: continue
            if (user.active) out.add(user)
        }
        // A user with a null displayName sorts by email, so "b@x" sorts after a displayName of
        // "Ann".
        return out.sortedBy { it.displayName ?: it.email }
    }

    /** Loads users from Firestore hazmy_users collection. */
    private suspend fun loadUsersFromFirestore(): List<AppUser> {
        val snap = FirebaseService.firestore
            .collection(Collections.Users)
            .whereEqualTo("active", true)
            .get(Source.DEFAULT)
            .await()

        return snap.documents
            .mapNotNull { doc -> doc.toAppUser() }
            .sortedBy { it.displayName ?: it.email }
    }

    private fun JSONObject.toAppUser(): AppUser? {
        val d = docFromRow(this)
        // The inner optString runs on the row itself, so the row's own id column is the fallback
        // when the doc has no id.
        val id = d.optString("id", optString("id", ""))
        val modules = mutableListOf<String>()
        val arr = d.optJSONArray("moduleAccess")
        if (arr != null) {
            for (j in 0 until arr.length()) {
                // Blank entries are dropped, so moduleAccess holds only non-blank strings.
                arr.optString(j).takeIf { it.isNotBlank() }?.let(modules::add)
            }
        }
        return AppUser(
            id = id,
            email = d.optString("email", ""),
            displayName = d.optString("displayName").takeIf { it.isNotBlank() },
            phone = d.optString("phone").takeIf { it.isNotBlank() },
            role = d.optString("role", "cashier"),
            active = if (d.has("active")) d.optBoolean("active", true) else true,
            pinHash = d.optString("pinHash").takeIf { it.isNotBlank() },
            pinEnabled = if (d.has("pinEnabled")) d.optBoolean("pinEnabled") else null,
            moduleAccess = modules,
            createdAt = d.optString("createdAt", ""),
        )
    }

    private fun DocumentSnapshot.toAppUser(): AppUser? {
        // A snapshot with no data yields null instead of a user.
        val data = data ?: return null
        return AppUser(
            id = id,
            email = data["email"] as? String ?: "",
            displayName = data["displayName"] as? String,
            phone = data["phone"] as? String,
            role = data["role"] as? String ?: "cashier",
            active = data["active"] as? Boolean ?: true,
            pinHash = data["pinHash"] as? String,
            pinEnabled = data["pinEnabled"] as? Boolean,
            moduleAccess = (data["moduleAccess"] as? List<*>)
                ?.mapNotNull { it as? String }
                ?: emptyList(),
            createdAt = data["createdAt"] as? String ?: "",
        )
    }

    /**
     * Checks run cheapest first, so "12a4" or "12345" is rejected before any hashing is done.
     */
    suspend fun verifyPin(user: AppUser, pin: String): Boolean {
        if (!user.active) return false
        if (user.pinEnabled == false) return false
        if (!pin.isFourDigit()) return false

        val expected = user.pinHash
        // A user with no stored PIN can't sign in with one until a PIN is set.
        if (expected.isNullOrBlank()) {
            return false
        }
        return expected == Ids.sha256Hex(pin)
    }

    /**
     * Char.isDigit accepts any Unicode decimal digit, not only ASCII 0-9.
     */
    private fun String.isFourDigit() = length == 4 && all { it.isDigit() }
}
