package welnoRix.pewang.company.ui.components

import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.input.KeyboardType

/** Asks for the customer's phone when a receipt is sent for a sale that has none. */
@Composable
fun ReceiptPhoneCaptureDialog(
    visible: Boolean,
    channelLabel: String,
    phone: String,
    onPhoneChange: (String) -> Unit,
    error: String?,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    if (!visible) return
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Send receipt by $channelLabel") },
        text = {
            OutlinedTextField(
                value = phone,
                onValueChange = onPhoneChange,
                label = { Text("Customer phone") },
                singleLine = true,
                isError = error != null,
                supportingText = error?.let { { Text(it) } },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
            )
        },
        confirmButton = { TextButton(onClick = onConfirm) { Text("Send") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}
