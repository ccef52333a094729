package welnoRix.pewang.company.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import welnoRix.pewang.company.data.util.Money
import welnoRix.pewang.company.ui.theme.SuccessGreen

/**
 * The checkout's bottom bar: what is paid (tenders plus M-Pesa), what remains or the change, the
 * error and part-payment notices with their dismiss buttons, and the complete-sale button.
 */
@Composable
fun CheckoutFooter(
    state: CheckoutState,
    tenders: Long,
    due: Long,
    change: Long,
    canComplete: Boolean,
    onComplete: () -> Unit,
    onErrorDismiss: () -> Unit,
    onPartialDismiss: () -> Unit,
) {
    Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Column {
                Text("Paid", style = MaterialTheme.typography.bodySmall)
                Text(Money.formatKES(tenders), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge, color = MaterialTheme.colorScheme.secondary)
            }
            Column(horizontalAlignment = Alignment.End) {
                Text(if (due > 0) "Remaining" else "Change", style = MaterialTheme.typography.bodySmall)
                Text(
                    Money.formatKES(if (due > 0) due else change),
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleLarge,
                    color = if (due > 0) MaterialTheme.colorScheme.error else SuccessGreen
                )
            }
        }
        Spacer(Modifier.height(10.dp))
        state.errorMessage?.let { err ->
            FooterNotice(err, MaterialTheme.colorScheme.error, onErrorDismiss)
        }
        // Part paid: the notice stays dismissed until the paid amount changes.
        if (tenders > 0 && due > 0 && state.partialDismissedAt != tenders) {
            FooterNotice(
                "Part paid — ${Money.formatKES(due)} still due. Add another payment to finish.",
                MaterialTheme.colorScheme.onSurfaceVariant,
                onPartialDismiss,
            )
        } else if (tenders <= 0 && state.mpesaMissingConfirmation) {
            Text(
                "Take payment on the customer's phone, pick a payment from the list, or record a payment above.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
            Spacer(Modifier.height(8.dp))
        }
        Button(
            onClick = onComplete,
            modifier = Modifier.fillMaxWidth().height(52.dp),
            enabled = !state.processing && canComplete,
            shape = RoundedCornerShape(14.dp)
        ) { CompleteSaleLabel(state.processing) }
    }
}

@Composable
private fun FooterNotice(text: String, color: Color, onDismiss: () -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(text, modifier = Modifier.weight(1f), color = color, style = MaterialTheme.typography.bodySmall)
        TextButton(onClick = onDismiss) { Text("Dismiss") }
    }
    Spacer(Modifier.height(4.dp))
}

@Composable
private fun CompleteSaleLabel(processing: Boolean) {
    if (processing) {
        CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp, color = LocalContentColor.current)
        Spacer(Modifier.width(8.dp))
    }
    Text(if (processing) "Completing sale…" else "Complete sale", fontWeight = FontWeight.SemiBold)
}

/** The state as it stands, for checkoutSummary's reads. */
fun checkoutScreenState(state: State<CheckoutState>): CheckoutState = state.value

/** checkoutSummary's button handler: completes the sale. */
fun checkoutAction(model: CheckoutViewModel): () -> Unit = { model.completeSale() }

@Composable
fun checkoutButtonLabel(state: State<CheckoutState>) {
    CompleteSaleLabel(checkoutScreenState(state).processing)
}
