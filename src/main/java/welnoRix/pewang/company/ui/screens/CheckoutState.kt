package welnoRix.pewang.company.ui.screens

import welnoRix.pewang.company.data.integration.ConfirmPaymentRow
import welnoRix.pewang.company.data.integration.filterInboxForBill
import welnoRix.pewang.company.data.model.CartState
import welnoRix.pewang.company.data.model.PaymentMethod
import welnoRix.pewang.company.data.model.PaymentSplit
import welnoRix.pewang.company.data.model.StoreConfig
import welnoRix.pewang.company.data.model.expressPayReady
import welnoRix.pewang.company.data.repository.MpesaPoolSource
import welnoRix.pewang.company.data.util.Ids
import welnoRix.pewang.company.data.util.Money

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
    val mpesaStatus: String? = null,
    val claimingCode: String? = null,
    val processing: Boolean = false,
    val completed: Boolean = false,
    val errorMessage: String? = null,
    /** The store tender picked in the selector (a wire name such as "cash"); blank means the first. */
    val tenderMethod: String = "",
    /** The tendered amount as typed, in KES. */
    val cashAmountDisplay: String = "",
    val bankLabel: String = "Bank transfer",
    val chequeNumber: String = "",
    val refNumber: String = "",
    /** The paid amount when the part-payment notice was dismissed; it shows again once that changes. */
    val partialDismissedAt: Long = -1L,
) {
    /**
     * Negative claim amounts count as zero, so they never reduce the sum.
     */
    val claimedMpesaMinor: Long
        get() = claimedMpesaPayments.sumOf { it.amountMinor.coerceAtLeast(0) }

    val paidMinor: Long
        get() = tenderMinor + when {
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

    /** True once an inbox fetch has come back (its source is only set then). */
    val mpesaInboxHasLoaded: Boolean
        get() = poolSource != null

    /**
     * The store's tenders other than M-Pesa (which has its own section), as wire names; cash when none
     * are set.
     */
    val enabledMethods: List<String>
        get() = storeConfig.paymentMethods.map { it.trim().lowercase() }
            .filter { it.isNotEmpty() && it != PaymentMethod.Mpesa.wire }.distinct().ifEmpty { listOf(PaymentMethod.Cash.wire) }

    /** The tendered amount in minor units; text that does not parse counts as nothing tendered. */
    val tenderMinor: Long
        get() = Money.parseKesInput(cashAmountDisplay)?.coerceAtLeast(0L) ?: 0L

    /**
     * One-tap tenders in whole KES: the total itself, then the total rounded up to 50, 100, 500 and
     * 1000. For example, a total of 1234.50 gives 1235, 1250, 1300, 1500 and 2000.
     */
    val quickAmountsKes: List<Long>
        get() {
            if (cart.total < 1) return emptyList()
            val kes = Money.minorToBillableKesCeil(cart.total).toLong()
            return (listOf(kes) + listOf(50L, 100L, 500L, 1000L).map { step -> (kes + step - 1) / step * step }).distinct()
        }

    /**
     * The tender as a payment on the sale, at the amount tendered (change is kept as the sale's
     * changeDue), with the cheque number for a cheque and the reference number for other non-cash
     * tenders. Null when nothing is tendered.
     */
    val tenderSplit: PaymentSplit?
        get() {
            if (tenderMinor <= 0L) return null
            val method = tenderMethod.ifBlank { enabledMethods.first() }
            val reference = when (method) {
                PaymentMethod.Cash.wire -> ""
                PaymentMethod.Cheque.wire -> chequeNumber
                else -> refNumber
            }.trim().ifBlank { null }
            return PaymentSplit(PaymentMethod.fromWire(method), tenderMinor, reference)
        }
}
