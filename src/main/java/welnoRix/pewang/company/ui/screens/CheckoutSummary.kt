/*
 * Draws the checkout footer from amounts and flags the caller passes in: a paid total, a
 * balance-or-change figure, optional error and M-Pesa hint lines, and the button that completes
 * checkout. Screen flags are read through checkoutScreenState(state) at each use, and the button's
 * click handler comes from checkoutAction(model).
 */
package welnoRix.pewang.company.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import welnoRix.pewang.company.data.util.Money
import welnoRix.pewang.company.ui.theme.SuccessGreen

@Composable
private fun checkoutSummary(model: CheckoutViewModel, canComplete: Boolean, paid: Long, remaining: Long, change: Long, state: State<CheckoutState>) {
    Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Column {
                Text("Paid", style = MaterialTheme.typography.bodySmall)
                Text(Money.formatKES(paid), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge, color = MaterialTheme.colorScheme.secondary)
            }
            Column(horizontalAlignment = Alignment.End) {
                // Any positive remaining amount takes priority over change. With remaining 200,
                // this shows "Remaining" and 200 in the error colour, whatever change holds. With
                // remaining 0 and change 50, it shows "Change" and 50 in SuccessGreen. The label,
                // amount and colour all test the same condition, so they stay in step.
                Text(if (remaining > 0) "Remaining" else "Change", style = MaterialTheme.typography.bodySmall)
                Text(
                    Money.formatKES(if (remaining > 0) remaining else change),
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleLarge,
                    color = if (remaining > 0) MaterialTheme.colorScheme.error else SuccessGreen
                )
            }
        }
        Spacer(Modifier.height(10.dp))
        // The error line and its spacer appear only when errorMessage is non-null. The hint below
        // is checked separately, so both can show at once.
        if (checkoutScreenState(state).errorMessage != null) {
            Text(checkoutScreenState(state).errorMessage ?: "", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            Spacer(Modifier.height(8.dp))
        }
        if (checkoutScreenState(state).mpesaMissingConfirmation) {
            Text(
                "Take payment on the customer's phone, or pick a payment from the list below.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
            Spacer(Modifier.height(8.dp))
        }
        // remember keyed on model keeps one click handler across recompositions and builds a new
        // one only when model changes. The button is disabled while processing is set or whenever
        // canComplete is false.
        Button(
            onClick = remember(model) { checkoutAction(model) },
            modifier = Modifier.fillMaxWidth().height(52.dp),
            enabled = !checkoutScreenState(state).processing && canComplete,
            shape = RoundedCornerShape(14.dp)
        ) { checkoutButtonLabel(state) }
    }
}
