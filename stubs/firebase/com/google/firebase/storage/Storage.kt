// Compile stand-in for Firebase Storage (not served here; the Firebase branches never run
// because DataBackend is fixed to Supabase). Only the members the app calls are declared.
package com.google.firebase.storage

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseException

private fun notServed(): UnsupportedOperationException =
    UnsupportedOperationException("Firebase is not served in this build (Storage)")

/** Entry point; every upload or download-URL request fails with "not served". */
class FirebaseStorage private constructor() {
    val reference: StorageReference
        get() = StorageReference()

    companion object {
        private val instance = FirebaseStorage()

        fun getInstance(app: FirebaseApp): FirebaseStorage = instance
    }
}

class StorageReference internal constructor() {
    /**
     * Returns this same reference and ignores the path, unlike Firebase Storage, where child gives
     * a new reference with the path appended.
     */
    fun child(pathString: String): StorageReference = this

    /** The real call returns an UploadTask; the app only awaits it and ignores the result. */
    fun putBytes(bytes: ByteArray): Task<Void> = Tasks.forException(notServed())

    val downloadUrl: Task<Uri>
        get() = Tasks.forException(notServed())
}

/** Never thrown here: the failed tasks above carry [UnsupportedOperationException]. */
class StorageException private constructor(
    message: String,
    val errorCode: Int,
) : FirebaseException(message) {
    companion object {
        const val ERROR_NOT_AUTHENTICATED = 1
        const val ERROR_NOT_AUTHORIZED = 2
    }
}
