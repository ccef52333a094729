/*
 * The data backends that DataBackend can choose between.
 */
package welnoRix.pewang.company.data

enum class DataBackendKind {
    FIREBASE,
    SUPABASE,
}
