/*
 * Draws the M-Pesa part of checkout: a header with a Refresh action, inbox and pool messages,
 * payments already attached, a batch-claim button, and then either a status line or one row per
 * inbox payment usable for this bill. Everything shown is read from the CheckoutState passed in,
 * and every user action goes to a caller-supplied lambda, so the composable keeps no state beyond
 * the remembered per-row callbacks. Rows are tied to selection and claiming by their trimmed,
 * upper-cased M-Pesa code.
 */
package welnoRix.pewang.company.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import welnoRix.pewang.company.data.integration.ConfirmPaymentRow
import welnoRix.pewang.company.data.repository.MpesaPoolSource
import welnoRix.pewang.company.data.util.Money

/**
 * totalMinor is the bill amount in minor units, shown through Money.formatKES in the header and
 * the empty-state text; cartLocked turns off both Refresh and the batch claim.
 */
@Composable
private fun CheckoutMpesaContent(
    state: CheckoutState,
    totalMinor: Long,
    onRefreshInbox: () -> Unit,
    cartLocked: Boolean,
    onClaimSelected: () -> Unit,
    onToggleSelect: (String) -> Unit,
    onClaimRow: (ConfirmPaymentRow) -> Unit,
) {
    Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                Icon(
                    imageVector = Icons.Outlined.Email,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.secondary
                )
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text("Payment inbox", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
                    Text(
                        "Use one or more inbox payments to cover ${Money.formatKES(totalMinor)}. Updates every few seconds.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
            // Refresh is disabled while the cart is locked or while inbox loading, express pay or
            // M-Pesa polling is busy, so a manual refresh cannot start on top of any of them.
            TextButton(
                onClick = onRefreshInbox,
                enabled = !cartLocked && !state.inboxBusy && !state.expressPayBusy && !state.mpesaPollBusy
            ) { Text("Refresh") }
        }

        state.inboxError?.let { err ->
            Text(err, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
        }

        // The warning uses the error colour only when the pool came from CachedOffline; any other
        // source shows it in the muted onSurfaceVariant colour.
        state.poolWarning?.let { warn ->
            Text(
                warn,
                style = MaterialTheme.typography.bodySmall,
                color = if (state.poolSource == MpesaPoolSource.CachedOffline) {
                    MaterialTheme.colorScheme.error
                } else {
                    MaterialTheme.colorScheme.onSurfaceVariant
                }
            )
        }

        // Shown only once at least one payment is attached, one line per payment as code, a dot,
        // then the formatted amount.
        if (state.claimedMpesaPayments.isNotEmpty()) {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(
                    "Attached payments",
                    style = MaterialTheme.typography.labelLarge,
                    fontWeight = FontWeight.SemiBold
                )
                state.claimedMpesaPayments.forEach { payment ->
                    Text(
                        "${payment.code} · ${Money.formatKES(payment.amountMinor)}",
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }

        // The batch button appears only when at least one inbox code is selected.
        if (state.selectedInboxCodes.isNotEmpty()) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // It is disabled while the cart is locked or a batch claim is running, so the same
                // selection cannot be claimed twice at once.
                Button(
                    onClick = onClaimSelected,
                    modifier = Modifier.weight(1f),
                    enabled = !cartLocked && !state.batchClaimBusy
                ) {
                    // The busy label wins over the count: with 3 codes selected and no claim
                    // running the text is "Claim 3 selected payments", and with 1 code it uses the
                    // singular wording.
                    Text(
                        when {
                            state.batchClaimBusy -> "Claiming…"
                            state.selectedInboxCodes.size == 1 -> "Claim selected payment"
                            else -> "Claim ${state.selectedInboxCodes.size} selected payments"
                        }
                    )
                }
            }
        }

        when {
            // The loading text appears only on a first load, meaning busy, no rows yet and no
            // error; a refresh while rows already exist falls through to the list, so the rows
            // stay visible.
            state.inboxBusy && state.inboxRows.isEmpty() && state.inboxError == null ->
                Text("Loading inbox…", style = MaterialTheme.typography.bodySmall)
            // When not busy, with no error and nothing usable for this bill, the message tells an
            // empty inbox apart from an inbox whose rows are all unusable. If an error is set,
            // neither message branch matches and the list branch runs under the error text.
            !state.inboxBusy && state.inboxRowsForBill.isEmpty() && state.inboxError == null -> {
                val msg = if (state.inboxRows.isEmpty()) {
                    "No payments in inbox yet."
                } else {
                    "No usable payment rows yet — this sale still needs ${Money.formatKES(totalMinor)}."
                }
                Text(msg, style = MaterialTheme.typography.bodySmall)
            }

            else -> {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    state.inboxRowsForBill.forEach { row ->
                        // Inbox codes are matched trimmed and upper-cased
                        val code = row.mpesaCode?.trim()?.uppercase().orEmpty()
                        // selected and claiming compare the normalised code with state, and each
                        // callback is remembered with its inputs as keys, so a new lambda is made
                        // only when the callback, code or row changes.
                        InboxPaymentRow(
                            row = row,
                            customerPhone = state.cart.customerPhone,
                            selected = code in state.selectedInboxCodes,
                            claiming = state.claimingCode == code,
                            onToggleSelect = remember(onToggleSelect, code) {
                                { onToggleSelect(code) }
                            },
                            onUse = remember(onClaimRow, row) {
                                { onClaimRow(row) }
                            }
                        )
                    }
                }
            }
        }
    }
}
