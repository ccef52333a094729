package welnoRix.pewang.company.data.repository

/**
 * Records which path supplied the rows in MpesaPoolFetchResult.
 */
enum class MpesaPoolSource {
    /** Loaded from the WelnoRix API. */
    HazmyApi,

    /** Loaded directly from the Confirm App. */
    ConfirmAppDirect,

    /** Snapshot saved on this device. */
    CachedOffline,
}
