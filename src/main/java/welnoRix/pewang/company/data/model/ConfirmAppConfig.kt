package welnoRix.pewang.company.data.model

/**
 * ConfirmApp integration config.
 *
 * Ready only when enabled and both the client code and integration key are set.
 */
data class ConfirmAppConfig(
    val enabled: Boolean = false,
    val baseUrl: String = "https://confirmapp.example",
    /** Optional fallback base URL. */
    val fallbackBaseUrl: String? = null,
    val clientCode: String? = null,
    val integrationKey: String? = null,
    /** Timeout for ConfirmApp API calls, in milliseconds. */
    val apiTimeoutMs: Long = 3_000L,
) {
    /**
     * Blank strings count as unset, so a whitespace-only client code or key keeps this false even
     * when enabled.
     */
    fun isReady(): Boolean =
        enabled && !clientCode.isNullOrBlank() && !integrationKey.isNullOrBlank()
}
