package welnoRix.pewang.company.data.integration

/** Minimal inbox payment row. */
data class ConfirmPaymentRow(
    val mpesaCode: String?,
    val amountKes: Int?,
    val remainingKes: Int?,
    val senderName: String?,
    val senderPhone: String?,
    val status: String?,
    val receivedAt: String?,
)
