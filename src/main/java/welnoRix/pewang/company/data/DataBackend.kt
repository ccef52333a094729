/*
 * Chooses the data backend from a fixed string, trimmed and lowercased. "supabase" selects
 * Supabase, and any other value falls back to Firebase.
 */
package welnoRix.pewang.company.data

object DataBackend {
    val current: DataBackendKind
        get() = when ("supabase".trim().lowercase()) {
            "supabase" -> DataBackendKind.SUPABASE
            else -> DataBackendKind.FIREBASE
        }

    val useSupabase: Boolean get() = current == DataBackendKind.SUPABASE
    val useFirebase: Boolean get() = current == DataBackendKind.FIREBASE
}
