package welnoRix.pewang.company.data.model

/**
 * Master switches for Daraja / ExpressPay and related messaging settings.
 */
data class PewangIntegrationConfig(
    val enabled: Boolean = false,
    val darajaEnabled: Boolean = false,
    val expressPayEnabled: Boolean = false,
    val pewangEpayRefCode: String? = null,
    val supportPhone: String? = null,
    val providerMode: String? = null,
    val defaultChannel: String? = null,
    val fallbackChannel: String? = null,
    val pewangWhatsappClientId: String? = null,
    val pewangSmsSenderId: String? = null,
    val fikiaEnabled: Boolean = false,
    val fikiaSmsSenderId: String? = null
)
