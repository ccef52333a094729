/*
 * Reports whether a data backend is set; every DataBackendKind returns true.
 */
package welnoRix.pewang.company.data

object BackendService {
    fun isConfigured(): Boolean =
        when (DataBackend.current) {
            DataBackendKind.SUPABASE, DataBackendKind.FIREBASE -> true
        }
}
