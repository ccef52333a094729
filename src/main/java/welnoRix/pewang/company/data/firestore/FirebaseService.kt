/*
 * Exposes Firestore and Auth through getters that call getInstance on each access. isConfigured
 * returns true with no check.
 */
package welnoRix.pewang.company.data.firestore

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore

/** Singleton access to Firebase modules. */
object FirebaseService {
    fun isConfigured(): Boolean = true

    val firestore: FirebaseFirestore get() = FirebaseFirestore.getInstance()

    val auth: FirebaseAuth get() = FirebaseAuth.getInstance()
}
