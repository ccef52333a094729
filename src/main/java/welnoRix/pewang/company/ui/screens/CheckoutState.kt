package welnoRix.pewang.company.ui.screens

import welnoRix.pewang.company.data.integration.ConfirmPaymentRow
import welnoRix.pewang.company.data.integration.filterInboxForBill
import welnoRix.pewang.company.data.model.CartState
import welnoRix.pewang.company.data.model.StoreConfig
import welnoRix.pewang.company.data.model.expressPayReady
import welnoRix.pewang.company.data.repository.MpesaPoolSource
import welnoRix.pewang.company.data.util.Ids

data class CheckoutState(
    val cart: CartState = CartState(),
    val storeConfig: StoreConfig = StoreConfig(),
    val checkoutIntentId: String = Ids.makeId("chk"),
    val mpesaAmountMinor: Long = 0,
    val mpesaReference: String = "",
    val claimedMpesaPayments: List<ClaimedMpesaPayment> = emptyList(),
    val confirmAppEnabled: Boolean = false,
    val integrationsConfigured: Boolean = false,
    val inboxRows: List<ConfirmPaymentRow> = emptyList(),
    val inboxError: String? = null,
    val inboxBusy: Boolean = false,
    val poolSource: MpesaPoolSource? = null,
    val poolWarning: String? = null,
    val selectedInboxCodes: Set<String> = emptySet(),
    val batchClaimBusy: Boolean = false,
    val expressPayBusy: Boolean = false,
    val mpesaPollBusy: Boolean = false,
    val mpesaPollHint: String? = null,
    val claimingCode: String? = null,
    val processing: Boolean = false,
    val completed: Boolean = false,
    val error: String? = null,
) {
    /**
     * Negative claim amounts count as zero, so they never reduce the sum.
     */
    val claimedMpesaMinor: Long
        get() = claimedMpesaPayments.sumOf { it.amountMinor.coerceAtLeast(0) }

    val paidMinor: Long
        get() = when {
            // Claimed payments take precedence over a typed reference, and their sum is capped at
            // the cart total. For example, 1500 claimed against a 1200 total gives 1200.
            claimedMpesaPayments.isNotEmpty() -> claimedMpesaMinor.coerceAtMost(cart.total.coerceAtLeast(0))
            // A non-blank reference alone counts as paying the full total, with nothing checked
            // against it.
            mpesaReference.isNotBlank() -> cart.total.coerceAtLeast(0)
            else -> 0
        }

    val expressPayReady: Boolean
        get() = storeConfig.pewang.expressPayReady() && integrationsConfigured

    val inboxRowsForBill: List<ConfirmPaymentRow>
        get() = filterInboxForBill(inboxRows, cart.total, cart.customerPhone)

    /**
     * A cart with a total below 1 never reports a missing confirmation.
     */
    val mpesaMissingConfirmation: Boolean
        get() = cart.total >= 1 && paidMinor < cart.total
}
