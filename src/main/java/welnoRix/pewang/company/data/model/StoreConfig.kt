/*
 * Holds a store's settings as one immutable value: name, currency, VAT, stock alert level, receipt
 * text and layout options, contact details, nested integration configs and the accepted tenders.
 * Every field has a default, so calling the constructor with no arguments still gives a complete
 * config.
 */
package welnoRix.pewang.company.data.model

/**
 * Because this is a data class, copy() returns an edited config and leaves this one unchanged, and
 * equality compares every constructor field.
 */
data class StoreConfig(
    val storeName: String = "Sample Store",
    val currency: String = "KES",
    val vatPct: Double = 0.0,
    val lowStockThreshold: Int = 5,
    val receiptFooter: String? = null,
    val thermalPaperWidth: String? = null,
    val receiptHeaderSubtitle: String? = null,
    val receiptReturnPolicy: String? = null,
    val receiptShowProductCodes: Boolean = false,
    val storeLocation: String? = null,
    val whatsappNumber: String? = null,
    val receiptTaxPin: String? = null,
    val pewang: PewangIntegrationConfig = PewangIntegrationConfig(),
    val posApiBaseUrl: String? = null,
    val confirmApp: ConfirmAppConfig = ConfirmAppConfig(),
    /** The store's tenders as wire names ("cash", "card", "bank", "cheque" ...), as its settings list them. */
    val paymentMethods: List<String> = emptyList(),
)
