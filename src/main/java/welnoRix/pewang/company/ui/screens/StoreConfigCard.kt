/*
 * Renders the store settings as one full-width card, with a store icon on the left and the store
 * name above up to three small lines. The first line always appears and joins currency, VAT and
 * paper width. The location and WhatsApp lines depend on their fields.
 */
package welnoRix.pewang.company.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Store
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import welnoRix.pewang.company.data.model.StoreConfig

/**
 * Read-only summary of the loaded store settings (name, currency, VAT, paper width and location).
 * Optional lines are left out while their fields are null or blank.
 */
@Composable
fun StoreConfigCard(config: StoreConfig) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
    ) {
        Row(
            modifier = Modifier.padding(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(Icons.Default.Store, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
            // weight(1f) gives the text column all the row width the icon leaves, so long lines
            // wrap beside the icon instead of pushing it out.
            Column(modifier = Modifier
                .weight(1f)
                .padding(start = 14.dp)) {
                Text(config.storeName, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                // A zero or negative percentage reads "No VAT". For example, vatPct 16 gives "VAT
                // 16%".
                val vat = if (config.vatPct > 0) "VAT ${config.vatPct}%" else "No VAT"
                // Only the exact string "80" means 80 mm; any other value is shown as 58 mm.
                val paper = if (config.thermalPaperWidth == "80") "80mm paper" else "58mm paper"
                // listOfNotNull drops the location and WhatsApp entries when they are null or only
                // whitespace, because trimming leaves them empty and takeIf turns empty into null.
                // A location of "  " gives no line.
                listOfNotNull(
                    "${config.currency} · $vat · $paper",
                    config.storeLocation?.trim()?.takeIf { it.isNotEmpty() },
                    config.whatsappNumber?.trim()?.takeIf { it.isNotEmpty() }?.let { "WhatsApp $it" }
                ).forEach { line ->
                    Text(
                        line,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
        }
    }
}
