/*
 * Shows a centred, full-screen notice: a bold title, the caller's message in the error colour, and
 * a Retry button. It keeps no state of its own, so what Retry does depends entirely on the onRetry
 * passed in.
 */
package welnoRix.pewang.company.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/** Start-up could not reach the store: says why, and Retry runs start-up again. */
@Composable
fun SetupRequiredScreen(message: String?, onRetry: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("Setup needed", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(12.dp))
        // A null message falls back to a generic "not connected" text, which is still drawn in the
        // error colour.
        Text(
            message ?: "This device is not connected to a store yet.",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.error,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(24.dp))
        // Each tap calls onRetry once. The button is never disabled, so repeated taps can start
        // overlapping retries if the caller allows that.
        Button(onClick = onRetry) { Text("Retry") }
    }
}
