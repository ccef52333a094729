/*
 * Shows a screen for choosing active products, setting how many label copies each needs, picking a
 * QR mode, previewing, and then handing the selection to printLabels. The product list comes from
 * the repository's cached-active flow and is narrowed by the search query for display only. The
 * selection lives in one id-to-copies state map, so picks survive while the search changes and are
 * joined back to products for the preview. The PRINT button on the main list only opens the
 * preview dialog, and the dialog's PRINT launches printLabels with the selection, the QR mode and
 * the loaded store config. buildQrPayload decides the text each label's QR code carries.
 */
package welnoRix.pewang.company.ui.screens

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import welnoRix.pewang.company.data.AppContainer
import welnoRix.pewang.company.data.model.Product
import welnoRix.pewang.company.data.model.StoreConfig
import welnoRix.pewang.company.data.model.resolvedHazmyApiBaseUrl
import welnoRix.pewang.company.data.util.Money
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PriceLabelsScreen(container: AppContainer, onBack: () -> Unit) {
    // Starts as an empty list, so the list, the preview and the print call see no products until
    // the repository flow first emits.
    val products by container.productRepository.observeCachedActive().collectAsState(initial = emptyList())
    val scope = rememberCoroutineScope()
    // Holds a default StoreConfig until load() returns, so a preview opened before then builds
    // URLs and labels from defaults.
    var storeConfig by remember { mutableStateOf(StoreConfig()) }
    // Keyed on Unit, so the config loads once each time the screen enters composition and is not
    // reloaded on recomposition.
    LaunchedEffect(Unit) {
        storeConfig = container.storeConfigRepository.load()
    }
    var query by remember { mutableStateOf("") }
    var printing by remember { mutableStateOf(false) }
    var status by remember { mutableStateOf<String?>(null) }
    var qrMode by remember { mutableStateOf(LabelQrMode.BarcodeOrSku) }
    var previewOpen by remember { mutableStateOf(false) }
    // Maps product id to copy count, and an entry exists only while its count is at least 1. It is
    // not tied to the filtered list, so products hidden by the search stay selected.
    val selected = remember { mutableStateMapOf<String, Int>() }

    // Recomputed only when the product list or query changes. Matching is a case-insensitive
    // substring test on name, SKU or category after trimming, so "  Milk " matches a product named
    // "semi-skimmed milk".
    val filtered = remember(products, query) {
        val q = query.trim().lowercase()
        if (q.isBlank()) {
            products
        } else {
            products.filter { p ->
                p.name.lowercase().contains(q) || p.sku.lowercase().contains(q) || p.category.lowercase().contains(q)
            }
        }
    }
    // Counts copies, not products, and includes products hidden by the current search: 2 copies of
    // one product plus 3 of another gives 5.
    val selectedCount = selected.values.sum()
    // The key uses a toMap() copy because the state map is always the same instance and would
    // never change as a key. The copy compares by content, so any change to a count rebuilds the
    // rows.
    val selectedPreviewRows = remember(products, selected.toMap(), qrMode, storeConfig) {
        val productsById = products.associateBy { it.id }
        // Selected ids with no matching product in the current list are skipped, so a product that
        // leaves the list stays in the map but drops out of the preview.
        selected.entries
            .mapNotNull { (productId, copies) ->
                val product = productsById[productId] ?: return@mapNotNull null
                Triple(product, copies, buildQrPayload(product, qrMode, storeConfig))
            }
            .sortedBy { it.first.name }
    }

    // The dialog closes on dismiss, on CLOSE, and just before printing starts, so it is never open
    // while the print coroutine runs.
    if (previewOpen) {
        AlertDialog(
            onDismissRequest = { previewOpen = false },
            confirmButton = {
                Button(
                    onClick = {
                        previewOpen = false
                        scope.launch {
                            // Receives the full product list, not the filtered one, plus callbacks
                            // through which printLabels can update the status text and the
                            // printing flag on this screen.
                            printLabels(
                                container = container,
                                selected = selected,
                                printing = printing,
                                onStatus = { status = it },
                                onPrinting = { printing = it },
                                products = products,
                                qrMode = qrMode,
                                storeConfig = storeConfig
                            )
                        }
                    }
                ) { Text("PRINT") }
            },
            dismissButton = {
                OutlinedButton(onClick = { previewOpen = false }) { Text("CLOSE") }
            },
            title = { Text("Label Preview") },
            text = {
                LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The header names the active QR mode so the payload lines below can be
                    // matched to it.
                    item {
                        Text(
                            text = "Preview includes all selected labels. QR payload uses: ${qrModeLabel(qrMode)}",
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                    // Only the first 12 labels are rendered in the preview.
                    val previewItems = selectedPreviewRows.take(12)
                    // Rows are already sorted by product name, so the preview shows the first 12
                    // products alphabetically.
                    items(count = previewItems.size) { index ->
                        val (product, copies, qrPayload) = previewItems[index]
                        Card(
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(12.dp),
                            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
                        ) {
                            Column(modifier = Modifier.fillMaxWidth()) {
                                LabelView(
                                    product = product,
                                    storeConfig = storeConfig,
                                    qrPayload = qrPayload,
                                    compactPreview = true
                                )
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(horizontal = 10.dp, vertical = 6.dp),
                                    horizontalArrangement = Arrangement.SpaceBetween
                                ) {
                                    Text(text = "Copies", color = MaterialTheme.colorScheme.onSurfaceVariant)
                                    Text(text = copies.toString(), fontWeight = FontWeight.SemiBold)
                                }
                                Text(
                                    text = "QR payload: $qrPayload",
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.bodySmall,
                                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp)
                                )
                            }
                        }
                    }
                    // Counts products, not copies: 15 selected products show 12 cards and "+ 3
                    // more", whatever the copy counts are.
                    if (selectedPreviewRows.size > 12) {
                        item {
                            Text(
                                text = "+ ${selectedPreviewRows.size - 12} more labels included in print",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }
                }
            }
        )
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Price Labels") },
                navigationIcon = { BackNavIcon(onBack) },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.primary,
                    titleContentColor = MaterialTheme.colorScheme.onPrimary,
                    navigationIconContentColor = MaterialTheme.colorScheme.onPrimary
                )
            )
        }
    ) { innerPadding ->
        LazyColumn(
            Modifier
                .fillMaxSize()
                .padding(innerPadding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            item { Text("Select products and quantity for labels, then print.", color = MaterialTheme.colorScheme.onSurfaceVariant) }
            item {
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    label = { Text("Search products") },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true
                )
            }
            item {
                QrModeSelector(
                    selected = qrMode,
                    onSelect = { qrMode = it }
                )
            }
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Disabled while printing or when no copies are selected. Clicking it opens
                    // the preview, and printing starts only from the dialog.
                    Button(
                        enabled = !printing && selectedCount > 0,
                        onClick = { previewOpen = true }
                    ) {
                        Text(if (printing) "PRINTING..." else "PRINT SELECTED ($selectedCount)")
                    }
                }
            }
            // Adds the status line only when a message is set. It stays after a print until it is
            // replaced.
            status?.let { message -> item { Text(message, color = MaterialTheme.colorScheme.onSurfaceVariant) } }

            // Keys rows by product id so each row keeps its identity as the search reorders or
            // removes items. Compose requires these keys to be unique within the list.
            items(
                count = filtered.size,
                key = { filtered[it].id }
            ) { index ->
                val product = filtered[index]
                // Products with no map entry show 0 copies.
                val qty = selected[product.id] ?: 0
                PriceLabelRow(
                    product = product,
                    copies = qty,
                    onAdd = { selected[product.id] = (selected[product.id] ?: 0) + 1 },
                    onRemove = {
                        val next = (selected[product.id] ?: 0) - 1
                        if (next <= 0) selected.remove(product.id) else selected[product.id] = next
                    }
                )
            }
        }
    }
}

/**
 * Draws one product card with its name, SKU and formatted selling price beside a minus/count/plus
 * counter. It keeps no state of its own, and the caller's callbacks change the count.
 */
@Composable
private fun PriceLabelRow(
    product: Product,
    copies: Int,
    onAdd: () -> Unit,
    onRemove: () -> Unit
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(product.name, fontWeight = FontWeight.SemiBold)
                Text(product.sku, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                // The price shown is sellingPrice as formatted by Money.formatKES.
                Text(Money.formatKES(product.sellingPrice), style = MaterialTheme.typography.bodyMedium)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(2.dp)) {
                IconButton(
                    onClick = onRemove,
                    enabled = copies > 0
                ) {
                    Icon(Icons.Filled.Remove, contentDescription = "Remove copy", modifier = Modifier.size(18.dp))
                }
                // The top padding lowers the count text so it sits roughly in line with the two
                // icon buttons.
                Text(copies.toString(), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 12.dp))
                IconButton(onClick = onAdd) {
                    Icon(Icons.Filled.Add, contentDescription = "Add copy", modifier = Modifier.size(18.dp))
                }
            }
        }
    }
}

/** Returns the text encoded in a label's QR code for the given mode. */
fun buildQrPayload(product: Product, qrMode: LabelQrMode, storeConfig: StoreConfig): String {
    // The when has no else branch, so these two modes cover every LabelQrMode value.
    return when (qrMode) {
        // A null or blank barcode falls back to the SKU, so a product whose barcode is "" gets its
        // SKU encoded.
        LabelQrMode.BarcodeOrSku -> product.barcode?.takeIf { it.isNotBlank() } ?: product.sku
        LabelQrMode.StaffUrl -> {
            // If the resolved base is blank, the fixed fallback is used instead. Trailing slashes
            // are trimmed so the base joins "/pos" with exactly one slash. The product id is
            // encoded with Uri.encode so characters such as spaces or '&' cannot break the scan
            // query parameter.
            val base = storeConfig.resolvedHazmyApiBaseUrl("https://store.example").ifBlank { "https://app.store.example" }.trimEnd('/')
            "$base/pos?scan=${Uri.encode(product.id)}"
        }
    }
}
