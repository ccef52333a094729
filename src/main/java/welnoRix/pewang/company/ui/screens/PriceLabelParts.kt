package welnoRix.pewang.company.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCode2
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import welnoRix.pewang.company.data.AppContainer
import welnoRix.pewang.company.data.model.Product
import welnoRix.pewang.company.data.model.StoreConfig
import welnoRix.pewang.company.data.util.Money
import welnoRix.pewang.company.printing.PriceLabelPrintItem

/** Display text of a QR mode, as shown in the selector and the preview. */
fun qrModeLabel(mode: LabelQrMode): String = mode.label

/** One chip per [LabelQrMode], in declaration order; the chip of [selected] is checked. */
@Composable
fun QrModeSelector(selected: LabelQrMode, onSelect: (LabelQrMode) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("QR code content", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            LabelQrMode.entries.forEach { mode ->
                FilterChip(
                    selected = mode == selected,
                    onClick = { onSelect(mode) },
                    label = { Text(qrModeLabel(mode)) }
                )
            }
        }
    }
}

/**
 * On-screen look of one printed label: black on white like the thermal paper, store name, product
 * name, price and SKU beside a QR mark. [compactPreview] shrinks it for the preview dialog.
 */
@Composable
fun LabelView(product: Product, storeConfig: StoreConfig, qrPayload: String, compactPreview: Boolean = false) {
    val pad = if (compactPreview) 8.dp else 12.dp
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(pad)
            .background(Color.White, RoundedCornerShape(6.dp))
            .border(1.dp, Color.Black, RoundedCornerShape(6.dp))
            .padding(pad),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(pad)
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(storeConfig.storeName, color = Color.Black, fontSize = if (compactPreview) 10.sp else 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(product.name, color = Color.Black, fontWeight = FontWeight.SemiBold, fontSize = if (compactPreview) 13.sp else 16.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Text(Money.formatKES(product.sellingPrice), color = Color.Black, fontWeight = FontWeight.Bold, fontSize = if (compactPreview) 16.sp else 20.sp)
            Text(product.sku, color = Color.Black, fontSize = if (compactPreview) 10.sp else 12.sp, maxLines = 1)
        }
        Icon(
            Icons.Filled.QrCode2,
            contentDescription = "QR: $qrPayload",
            tint = Color.Black,
            modifier = Modifier.size(if (compactPreview) 48.dp else 64.dp)
        )
    }
}

/**
 * Prints the selected labels (product id to copies) on the Bluetooth printer. Does nothing while
 * a print is already running. Reconnects to the remembered printer when not connected; the outcome
 * goes to [onStatus], and [onPrinting] is true only while the print runs.
 */
suspend fun printLabels(
    container: AppContainer,
    selected: Map<String, Int>,
    printing: Boolean,
    onStatus: (String?) -> Unit,
    onPrinting: (Boolean) -> Unit,
    products: List<Product>,
    qrMode: LabelQrMode,
    storeConfig: StoreConfig
) {
    if (printing) return
    val productsById = products.associateBy { it.id }
    val labels = selected.toMap()
        .mapNotNull { (productId, copies) ->
            val product = productsById[productId] ?: return@mapNotNull null
            if (copies <= 0) return@mapNotNull null
            PriceLabelPrintItem(
                name = product.name,
                sku = product.sku,
                priceMinor = product.sellingPrice,
                copies = copies,
                qrValue = buildQrPayload(product, qrMode, storeConfig)
            )
        }
        .sortedBy { it.name }
    if (labels.isEmpty()) {
        onStatus("No labels selected")
        return
    }
    val total = labels.sumOf { it.copies }
    onPrinting(true)
    onStatus("Printing $total label(s)…")
    try {
        val printer = container.printer
        if (!printer.isConnected()) printer.tryAutoReconnect()
        val result = printer.printPriceLabels(labels, storeConfig, storeConfig.storeName)
        onStatus(
            result.fold(
                onSuccess = { "Printed $total label(s)" },
                onFailure = { "Print failed: ${it.message ?: "unknown error"}" }
            )
        )
    } finally {
        onPrinting(false)
    }
}
