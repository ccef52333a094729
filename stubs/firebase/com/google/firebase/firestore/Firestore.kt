// Compile stand-in for Firebase Firestore (not served here; the Firebase branches never run
// because DataBackend is fixed to Supabase). Only the members the app calls are declared.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

private fun notServed(): UnsupportedOperationException =
    UnsupportedOperationException("Firebase is not served in this build (Firestore)")

/** Entry point; every read or write it starts fails with "not served". */
class FirebaseFirestore private constructor() {
    // This always throws, unlike Firestore, which applies settings given before the instance is
    // first used.
    fun setFirestoreSettings(settings: FirebaseFirestoreSettings) {
        throw notServed()
    }

    fun collection(collectionPath: String): CollectionReference = CollectionReference()

    fun batch(): WriteBatch = WriteBatch()

    fun <TResult> runTransaction(updateFunction: Transaction.Function<TResult>): Task<TResult> =
        Tasks.forException(notServed())

    companion object {
        private val instance = FirebaseFirestore()

        fun getInstance(): FirebaseFirestore = instance
    }
}

class FirebaseFirestoreSettings private constructor() {
    class Builder {
        fun setLocalCacheSettings(settings: PersistentCacheSettings): Builder = this

        fun build(): FirebaseFirestoreSettings = FirebaseFirestoreSettings()
    }
}

class PersistentCacheSettings private constructor() {
    class Builder internal constructor() {
        fun setSizeBytes(sizeBytes: Long): Builder = this

        fun build(): PersistentCacheSettings = PersistentCacheSettings()
    }

    companion object {
        fun newBuilder(): Builder = Builder()
    }
}

/** Where a read is served from. */
enum class Source {
    DEFAULT,
    SERVER,
}

class SetOptions private constructor() {
    companion object {
        private val mergeAll = SetOptions()

        fun merge(): SetOptions = mergeAll
    }
}

/** Sentinel values for writes. */
class FieldValue private constructor() {
    companion object {
        private val deleteSentinel = FieldValue()

        fun delete(): FieldValue = deleteSentinel
    }
}

open class Query internal constructor() {
    /**
     * These filters and limit return the same query and ignore their arguments, whereas Firestore
     * returns a new query narrowed by each one.
     */
    fun whereEqualTo(field: String, value: Any?): Query = this

    fun whereIn(field: String, values: List<Any?>): Query = this

    fun whereGreaterThanOrEqualTo(field: String, value: Any): Query = this

    fun limit(limit: Long): Query = this

    fun get(): Task<QuerySnapshot> = Tasks.forException(notServed())

    fun get(source: Source): Task<QuerySnapshot> = Tasks.forException(notServed())
}

class CollectionReference internal constructor() : Query() {
    fun document(documentPath: String): DocumentReference = DocumentReference()

    /** A reference with a generated id. */
    fun document(): DocumentReference = DocumentReference()
}

class DocumentReference internal constructor() {
    fun get(): Task<DocumentSnapshot> = Tasks.forException(notServed())

    fun set(data: Any): Task<Void> = Tasks.forException(notServed())

    fun set(data: Any, options: SetOptions): Task<Void> = Tasks.forException(notServed())
}

/** Never built here: every read that would produce one fails. */
class DocumentSnapshot private constructor(
    val id: String,
    val reference: DocumentReference,
    val data: Map<String, Any>?,
) {
    fun exists(): Boolean = data != null

    fun get(field: String): Any? = data?.get(field)
}

/** Never built here: every query fails. */
class QuerySnapshot private constructor(val documents: List<DocumentSnapshot>)

class WriteBatch internal constructor() {
    /**
     * The arguments are ignored and nothing is staged, unlike Firestore, where set queues the
     * write for commit.
     */
    fun set(documentRef: DocumentReference, data: Any, options: SetOptions): WriteBatch = this

    fun commit(): Task<Void> = Tasks.forException(notServed())
}

/** Never handed out here: [FirebaseFirestore.runTransaction] fails before running the function. */
class Transaction private constructor() {
    fun interface Function<TResult> {
        fun apply(tx: Transaction): TResult
    }

    fun get(documentRef: DocumentReference): DocumentSnapshot = throw notServed()

    fun set(documentRef: DocumentReference, data: Any): Transaction = throw notServed()

    fun set(documentRef: DocumentReference, data: Any, options: SetOptions): Transaction = throw notServed()

    fun update(documentRef: DocumentReference, data: Map<String, Any?>): Transaction = throw notServed()

    fun update(documentRef: DocumentReference, field: String, value: Any?): Transaction = throw notServed()
}
