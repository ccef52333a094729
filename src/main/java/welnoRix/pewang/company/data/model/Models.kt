package welnoRix.pewang.company.data.model

fun StoreConfig.resolvedHazmyApiBaseUrl(buildConfigFallback: String): String {
    val doc = posApiBaseUrl?.trim().orEmpty()
    if (doc.isNotEmpty()) return doc
    return buildConfigFallback.trim()
}

/** True when both the Daraja and ExpressPay switches are on. */
fun PewangIntegrationConfig.expressPayReady(): Boolean =
    darajaEnabled && expressPayEnabled
