package welnoRix.pewang.company.printing

/**
 * priceMinor is in cents, as in Money.
 */
data class PriceLabelPrintItem(
    val name: String,
    val sku: String,
    val priceMinor: Long,
    val copies: Int = 1,
    /** Value encoded in the QR code. */
    val qrValue: String,
)
