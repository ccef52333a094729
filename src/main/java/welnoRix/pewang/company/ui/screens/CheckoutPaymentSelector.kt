package welnoRix.pewang.company.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import welnoRix.pewang.company.data.model.PaymentMethod
import welnoRix.pewang.company.data.model.StoreConfig
import welnoRix.pewang.company.data.util.Money
import welnoRix.pewang.company.ui.theme.SuccessGreen

/**
 * The store's own tenders (cash, card, bank, cheque ...). The amount tendered counts toward what is
 * paid and is recorded on the sale under the picked method, with the cheque number for a cheque and
 * the reference number for the other non-cash tenders. The picked method is held here and handed to
 * the view model with every amount typed or tapped, and again when another method is picked.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun StorePaymentMethodSelector(
    store: StoreConfig,
    enabled: Boolean,
    cashAmountDisplay: String,
    quickAmountsKes: List<Long>,
    methods: List<String>,
    tenderMinor: Long,
    saleTotalMinor: Long,
    bankLabel: String,
    chequeNumber: String,
    refNumber: String,
    onTenderChange: (String, String) -> Unit,
    onQuickTender: (String, Long) -> Unit,
    onChequeChange: (String) -> Unit,
    onRefChange: (String) -> Unit,
) {
    var selected by remember(methods) { mutableStateOf(methods.firstOrNull() ?: PaymentMethod.Cash.wire) }
    Card(
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerHigh),
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text("Payment method", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                methods.forEach { method ->
                    FilterChip(
                        selected = method == selected,
                        onClick = {
                            selected = method
                            onTenderChange(method, cashAmountDisplay)
                        },
                        label = { Text(tenderLabel(method, bankLabel)) },
                        enabled = enabled,
                    )
                }
            }
            OutlinedTextField(
                value = cashAmountDisplay,
                onValueChange = { onTenderChange(selected, it) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Amount tendered (${store.currency})") },
                singleLine = true,
                enabled = enabled,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                shape = RoundedCornerShape(10.dp),
            )
            if (quickAmountsKes.isNotEmpty()) {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    quickAmountsKes.forEach { kes ->
                        AssistChip(
                            onClick = { onQuickTender(selected, kes) },
                            label = { Text(Money.formatKES(kes * 100L)) },
                            enabled = enabled,
                        )
                    }
                }
            }
            when (selected) {
                PaymentMethod.Cash.wire -> Unit
                PaymentMethod.Cheque.wire -> OutlinedTextField(
                    value = chequeNumber,
                    onValueChange = onChequeChange,
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Cheque number") },
                    singleLine = true,
                    enabled = enabled,
                    shape = RoundedCornerShape(10.dp),
                )
                else -> OutlinedTextField(
                    value = refNumber,
                    onValueChange = onRefChange,
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Reference number") },
                    singleLine = true,
                    enabled = enabled,
                    shape = RoundedCornerShape(10.dp),
                )
            }
            // This tender alone against the sale total; the footer adds M-Pesa to it.
            if (tenderMinor > 0) {
                val short = saleTotalMinor - tenderMinor
                Text(
                    if (short > 0) "${Money.formatKES(short)} more needed to cover the sale" else "Change ${Money.formatKES(-short)}",
                    color = if (short > 0) MaterialTheme.colorScheme.onSurfaceVariant else SuccessGreen,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

private fun tenderLabel(method: String, bankLabel: String): String = when (method) {
    PaymentMethod.Cash.wire -> "Cash"
    PaymentMethod.Card.wire -> "Card"
    PaymentMethod.Bank.wire -> bankLabel
    PaymentMethod.Cheque.wire -> "Cheque"
    else -> method.replace('_', ' ').replaceFirstChar { it.uppercase() }
}
