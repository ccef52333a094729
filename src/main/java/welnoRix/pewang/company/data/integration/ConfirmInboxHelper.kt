/*
 * Selects and orders MPesa inbox payment rows a cashier can claim against a bill.
 * filterInboxForBill turns the bill total into whole KES, keeps claimable rows, reduces the
 * customer phone to its last nine digits and passes both to sortInboxCashierPriority. That sort
 * puts phone matches first, then later receivedAt text. inboxEligibleRows and sortNewestFirst are
 * standalone helpers that also check status or order by time alone.
 */
package welnoRix.pewang.company.data.integration

import welnoRix.pewang.company.data.util.Money

/**
 * Strips non-digits, so "+254 712 345 678" becomes "712345678"; shorter input comes back with all
 * its digits.
 */
fun lastNinePhoneDigits(s: String): String {
    val d = s.filter(Char::isDigit)
    return if (d.length >= 9) d.takeLast(9) else d
}

/** Whether the inbox row's sender phone matches the customer's last nine phone digits. */
fun confirmLiveRowPhoneMatchesCustomer(row: ConfirmPaymentRow, customerNine: String): Boolean {
    val raw = row.senderPhone?.trim().orEmpty()
    // Masked numbers containing '*' never match.
    if (raw.isEmpty() || raw.contains('*')) return false
    val sender = lastNinePhoneDigits(raw)
    if (sender.length < 9 || customerNine.length < 9) return false
    return sender == customerNine
}

fun confirmLiveRowIsClaimable(row: ConfirmPaymentRow, expectedKes: Int): Boolean {
    val code = row.mpesaCode?.trim()
    if (code.isNullOrEmpty() || expectedKes < 1) return false
    // remainingKes takes precedence over amountKes; when both are null the row is rejected, unlike
    // in inboxEligibleRows.
    val remaining = row.remainingKes ?: row.amountKes
    if (remaining == null || remaining <= 0) return false
    return true
}

/** Rows with a code, no non-positive remaining amount, and an unclaimed, partial or blank status. */
fun inboxEligibleRows(rows: List<ConfirmPaymentRow>): List<ConfirmPaymentRow> =
    rows.filter { row ->
        val code = row.mpesaCode?.trim()
        if (code.isNullOrEmpty()) return@filter false
        val remaining = row.remainingKes ?: row.amountKes
        if (remaining != null && remaining <= 0) return@filter false
        when (row.status?.lowercase().orEmpty()) {
            "unclaimed", "partial", "" -> true
            else -> false
        }
    }

/**
 * Orders by raw string comparison, so a null time counts as empty and sorts last.
 */
fun sortNewestFirst(rows: List<ConfirmPaymentRow>): List<ConfirmPaymentRow> =
    rows.sortedByDescending { it.receivedAt.orEmpty() }

fun sortInboxCashierPriority(
    rows: List<ConfirmPaymentRow>,
    customerNine: String,
): List<ConfirmPaymentRow> {
    return rows.sortedWith { a, b ->
        val ap = if (customerNine.length >= 9 && confirmLiveRowPhoneMatchesCustomer(a, customerNine)) 1 else 0
        val bp = if (customerNine.length >= 9 && confirmLiveRowPhoneMatchesCustomer(b, customerNine)) 1 else 0
        // A result of 1 places b first, so matching rows lead.
        if (bp != ap) bp - ap
        else b.receivedAt.orEmpty().compareTo(a.receivedAt.orEmpty())
    }
}

/** MPesa Inbox for this bill: claimable rows, sorted for cashier (phone match first, then newest). */
fun filterInboxForBill(
    inboxRows: List<ConfirmPaymentRow>,
    expectedTotalMinor: Long,
    customerPhone: String?,
): List<ConfirmPaymentRow> {
    // A zero or negative total yields no rows.
    if (expectedTotalMinor < 1L) return emptyList()
    val expectedKes = Money.minorToBillableKesCeil(expectedTotalMinor)
    val filtered = inboxRows.filter { row -> confirmLiveRowIsClaimable(row, expectedKes) }
    val nine = lastNinePhoneDigits(customerPhone.orEmpty())
    return sortInboxCashierPriority(filtered, nine)
}
