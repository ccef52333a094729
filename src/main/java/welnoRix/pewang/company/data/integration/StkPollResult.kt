package welnoRix.pewang.company.data.integration

/** Result of polling STK status. */
data class StkPollResult(
    val ok: Boolean,
    val status: String?,
    val mpesaReceiptNumber: String?,
    val transactionAmountKes: Int?,
    val pendingStatus: String?,
    val pendingDesc: String?,
    val error: String?,
    val hint: String?,
)
