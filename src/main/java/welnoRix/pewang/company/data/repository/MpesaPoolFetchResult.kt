package welnoRix.pewang.company.data.repository

import welnoRix.pewang.company.data.integration.ConfirmPaymentRow

/** Result of loading the M-Pesa payment pool, with the source it came from. */
data class MpesaPoolFetchResult(
    val rows: List<ConfirmPaymentRow>,
    val source: MpesaPoolSource,
    val warning: String? = null,
)
