/*
 * Routes sign-in, auth-state observation, token retrieval and sign-out to either Supabase or
 * Firebase Auth. Every method checks the backends in the same order: Supabase when
 * DataBackend.useSupabase is set and Supabase is configured, then Firebase when configured, and
 * otherwise a null or failing result. The class keeps no state of its own and rereads the backend
 * flags on each call, so a change of backend applies from the next call.
 */
package welnoRix.pewang.company.data.repository

import com.google.firebase.auth.FirebaseAuth

import welnoRix.pewang.company.data.BackendService
import welnoRix.pewang.company.data.DataBackend
import welnoRix.pewang.company.data.firestore.FirebaseService
import welnoRix.pewang.company.data.supabase.SupabaseService

import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.tasks.await

/**
 * Authentication surface backed by Supabase or anonymous Firebase Auth, depending on [DataBackend].
 */
class AuthRepository {

    val isConfigured: Boolean
        get() = BackendService.isConfigured()

    val currentUid: String?
        get() = when {
            // Supabase exposes no uid here, so a null can mean either Supabase is active or no
            // Firebase user is signed in.
            DataBackend.useSupabase && SupabaseService.isConfigured() -> null
            FirebaseService.isConfigured() -> FirebaseService.auth.currentUser?.uid
            else -> null
        }

    /**
     * For Supabase: emits "supabase" when configured.
     * For Firebase: tracks auth state changes (including another user signing in).
     */
    fun authStateFlow(): Flow<String?> = callbackFlow {
        when {
            DataBackend.useSupabase && SupabaseService.isConfigured() -> {
                trySend("supabase")
                // callbackFlow requires awaitClose; the empty block keeps the flow open after its
                // single value, with nothing to release.
                awaitClose { }
            }
            !FirebaseService.isConfigured() -> {
                trySend(null)
                awaitClose { }
            }
            else -> {
                val auth = FirebaseService.auth
                val listener = FirebaseAuth.AuthStateListener { fa ->
                    trySend(fa.currentUser?.uid)
                }
                auth.addAuthStateListener(listener)
                // Sends the current uid right away so collectors get a value without waiting for
                // the listener to fire.
                trySend(auth.currentUser?.uid)
                // Removing the listener when the collector stops keeps it from outliving the flow.
                awaitClose { auth.removeAuthStateListener(listener) }
            }
        }
    }

    /**
     * Sign in (Firebase) or ensure Supabase session, plus refresh token.
     */
    suspend fun ensureSignedIn(): Result<String> = when {
        DataBackend.useSupabase && SupabaseService.isConfigured() ->
            SupabaseService.ensureSignedIn()
        FirebaseService.isConfigured() -> ensureSignedInFirebase()
        else -> Result.failure(
            IllegalStateException(
                "Server is not configured on this device."
            )
        )
    }

    /** Token for the current session; [forceRefresh] requests a fresh one. */
    suspend fun accessToken(forceRefresh: Boolean = false): String? = when {
        DataBackend.useSupabase && SupabaseService.isConfigured() ->
            SupabaseService.accessToken(forceRefresh)
        FirebaseService.isConfigured() -> {
            // With no signed-in user there is no token, so the whole function returns null.
            val user = FirebaseService.auth.currentUser ?: return null
            user.getIdToken(forceRefresh).await().token
        }
        else -> null
    }

    suspend fun signOut() {
        when {
            DataBackend.useSupabase && SupabaseService.isConfigured() ->
                SupabaseService.signOut()
            FirebaseService.isConfigured() ->
                runCatching { FirebaseService.auth.signOut() }
        }
    }

    private suspend fun ensureSignedInFirebase(): Result<String> = runCatching {
        val auth = FirebaseService.auth
        // An existing session is reused, and an anonymous sign-in happens only when there is none;
        // a null user from that sign-in turns into a failed Result through error().
        val user = auth.currentUser ?: auth.signInAnonymously().await().user
            ?: error("Sign in returned no user")
        // Force a fresh ID token before reporting success.
        user.getIdToken(true).await()
        user.uid
    }
}
