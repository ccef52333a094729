// Compile stand-in for Firebase Auth (not served here; the Firebase branches never run because
// DataBackend is fixed to Supabase). Only the members the app calls are declared.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

/** Entry point; nobody is ever signed in and signing in fails with "not served". */
class FirebaseAuth private constructor() {
    fun interface AuthStateListener {
        fun onAuthStateChanged(auth: FirebaseAuth)
    }

    val currentUser: FirebaseUser?
        get() = null

    /**
     * The listener is dropped and never called, unlike Firebase Auth, which calls it on
     * registration and again on each sign-in state change.
     */
    fun addAuthStateListener(listener: AuthStateListener) {}

    fun removeAuthStateListener(listener: AuthStateListener) {}

    fun signInAnonymously(): Task<AuthResult> =
        Tasks.forException(UnsupportedOperationException("Firebase is not served in this build (Auth)"))

    fun signOut() {}

    companion object {
        private val instance = FirebaseAuth()

        fun getInstance(): FirebaseAuth = instance
    }
}

/** Never built here: sign-in always fails. */
interface AuthResult {
    val user: FirebaseUser?
}

/** Never built here: [FirebaseAuth.currentUser] is always null. */
abstract class FirebaseUser {
    abstract val uid: String

    abstract fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult>
}

/** Never built here: no [FirebaseUser] exists to ask for a token. */
class GetTokenResult private constructor(val token: String?)
