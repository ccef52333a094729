/*
 * Builds the point-of-sale settings screen as one scrolling list of cards, driven by Compose state
 * collected from the app container: the active cashier, the pending-sale count, the printer state
 * and the auto-cut flag. Admin-only cards appear once the cashier's role passes the admin check.
 * That role comes from the session, or is fetched by cashier id when the session holds none. The
 * printer card opens a picker dialog of already-paired Bluetooth devices, first asking for connect
 * and scan permission on Android 12 and later; the picked address is resolved through the adapter
 * and connected in a coroutine. Every card shares the private SettingCard layout, and the refresh,
 * sign-out and printer actions run in the screen's coroutine scope.
 */
package welnoRix.pewang.company.ui.screens

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material.icons.filled.BluetoothDisabled
import androidx.compose.material.icons.filled.ContentCut
import androidx.compose.material.icons.filled.Inventory
import androidx.compose.material.icons.filled.Label
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Storage
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import welnoRix.pewang.company.data.AppContainer
import welnoRix.pewang.company.data.model.StoreConfig
import welnoRix.pewang.company.data.repository.ProductAdminRepository
import welnoRix.pewang.company.printing.BluetoothPrinterManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// -----------------------------------------------------------------------------
// UI — Settings
// -----------------------------------------------------------------------------
@SuppressLint("MissingPermission")
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    container: AppContainer,
    onBack: () -> Unit,
    onSignedOut: () -> Unit,
    onProductAdmin: () -> Unit,
    onPriceLabels: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Until the session flows emit, name and role are null, so the first frames show "No cashier
    // selected" and the admin cards stay hidden.
    val cashierName by container.sessionStore.activeCashierNameFlow.collectAsState(initial = null)
    val cashierRole by container.sessionStore.activeCashierRoleFlow.collectAsState(initial = null)
    // Seeded from the role only at first composition, because remember does not re-run when
    // cashierRole changes; after that only the role effect below updates it.
    var resolvedRole by remember { mutableStateOf(cashierRole) }
    /** Gates the admin-only cards; same check as [ProductAdminRepository.isAdminRole]. */
    val isAdmin = ProductAdminRepository.isAdminRole(resolvedRole)
    // Starts at 0, so the pending card reads "All synced" until the repository's flow emits its
    // first count.
    val pendingCount by container.saleRepository.pendingCount.collectAsState(initial = 0)
    val printer = container.printer
    // Collected without an initial value, which the no-argument collectAsState allows only for a
    // StateFlow, so the printer's current state is shown at once.
    val printerState by printer.state.collectAsState()
    // Defaults to on until the stored auto-cut flag arrives, so the toggle briefly reads "On"
    // before the flow emits.
    val autoCutEnabled by printer.autoCutFlow.collectAsState(initial = true)
    // Holds a default StoreConfig until the load effect finishes; a test print started before then
    // uses the default store name.
    var storeConfig by remember { mutableStateOf(StoreConfig()) }
    var refreshing by remember { mutableStateOf(false) }
    var printerPickerOpen by remember { mutableStateOf(false) }
    var printerEntries by remember {
        mutableStateOf<List<BluetoothPrinterManager.PrinterEntry>>(emptyList())
    }

    // The callback ignores the grant results: it lists the bonded printers and opens the picker
    // whether the user allowed or denied the permissions.
    val bluetoothPermLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) {
        printerEntries = printer.bondedPrinters()
        printerPickerOpen = true
    }

    // Asks for Bluetooth permission on Android 12+ when missing, otherwise opens the picker.
    fun openPrinterPickerOrRequestPermission() {
        // Below API 31 (S) there is no runtime Bluetooth connect permission, so older devices skip
        // the request and go straight to the picker.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            !printer.hasConnectPermission()
        ) {
            bluetoothPermLauncher.launch(
                arrayOf(
                    Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.BLUETOOTH_SCAN
                )
            )
            // Returning here means the picker opens only from the launcher callback, after the
            // system permission dialog closes.
            return
        }
        // The paired list is re-read each time the picker opens, so devices paired since the last
        // opening appear.
        printerEntries = printer.bondedPrinters()
        printerPickerOpen = true
    }

    // Keyed on Unit, so the store config is loaded once each time the screen enters composition,
    // not on every recomposition.
    LaunchedEffect(Unit) {
        storeConfig = container.storeConfigRepository.load()
    }

    // Re-runs whenever the collected role changes, cancelling any lookup still running. It copies
    // the role first; if that is null or blank, it reads the cashier id once and takes the role of
    // the fetched user. For example, a null session role with a non-blank id yields that user's
    // stored role, while a missing user leaves the role null and the screen non-admin.
    LaunchedEffect(cashierRole) {
        resolvedRole = cashierRole
        if (cashierRole.isNullOrBlank()) {
            val id = container.sessionStore.activeCashierIdFlow.first()
            if (!id.isNullOrBlank()) {
                resolvedRole = container.userRepository.fetchUserById(id)?.role
            }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Settings") },
                navigationIcon = { OutlinedButton(onClick = onBack) { Text("Back", color = MaterialTheme.colorScheme.onPrimary) } },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.primary,
                    titleContentColor = MaterialTheme.colorScheme.onPrimary,
                    navigationIconContentColor = MaterialTheme.colorScheme.onPrimary
                )
            )
        }
    ) { padding ->
        if (printerPickerOpen) {
            // AlertDialog draws in its own window, so placing it inside the Scaffold content does
            // not affect the list layout. On pick, the dialog closes first; if the adapter or the
            // remote device for the address is null, no connection is attempted.
            PrinterPickerDialog(
                entries = printerEntries,
                onDismiss = { printerPickerOpen = false },
                onRefresh = { printerEntries = printer.bondedPrinters() },
                onOpenBluetoothSettings = {
                    context.startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS))
                },
                onPick = { entry ->
                    printerPickerOpen = false
                    scope.launch { printer.adapter()?.getRemoteDevice(entry.address)?.let { printer.connect(it) } }
                }
            )
        }
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .background(MaterialTheme.colorScheme.background)
        ) {
            LazyColumn(
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                item {
                    // Receives the current storeConfig, so the card recomposes with the loaded
                    // values once the load effect replaces the default.
                    StoreConfigCard(
                        config = storeConfig
                    )
                }
                // The two admin cards are added or removed as a pair whenever the resolved role
                // changes, shifting the positions of the cards below.
                if (isAdmin) {
                    item {
                        SettingCard(
                            icon = Icons.Default.Inventory,
                            title = "Products",
                            body = "Manage products",
                            actionLabel = "Open",
                            onAction = onProductAdmin
                        )
                    }
                    item {
                        SettingCard(
                            icon = Icons.Default.Label,
                            title = "Price labels",
                            body = "Print price labels",
                            actionLabel = "Open",
                            onAction = onPriceLabels
                        )
                    }
                }
                // No action label or callback is passed, so this card shows status only. For
                // example, a count of 3 reads "3 waiting for network".
                item {
                    SettingCard(
                        icon = Icons.Default.Storage,
                        title = "Pending sales",
                        body = if (pendingCount == 0) "All synced"
                        else "$pendingCount waiting for network"
                    )
                }
                // The device name is shown only when connected and the name is non-null; a
                // connected printer with no name falls back to the long help text.
                item {
                    SettingCard(
                        icon = Icons.Default.Bluetooth,
                        title = "Thermal printer",
                        body = printerState.deviceName?.takeIf { printerState.connected }?.let { "Connected: $it" }
                            ?: "ZKTeco/ZJiang ZPE200 (48mm roll) — pick printer → receipt auto-prints after checkout",
                        actionLabel = if (printerState.connected) "Pick another device…"
                            else "Pick device…",
                        onAction = {
                            openPrinterPickerOrRequestPermission()
                        }
                    )
                }
                // The auto-cut, test and disconnect cards exist only while the printer state
                // reports a connection, so they vanish as soon as it drops.
                if (printerState.connected) {
                    item {
                        SettingCard(
                            icon = Icons.Default.ContentCut,
                            title = "Auto-cut paper",
                            body = "Cut paper after each order prints — matches passenger receipt queue",
                            actionLabel = if (autoCutEnabled) "On" else "Off",
                            onAction = {
                                scope.launch { printer.setAutoCut(!autoCutEnabled) }
                            }
                        )
                    }
                    item {
                        SettingCard(
                            icon = Icons.Default.Print,
                            title = "Test printer",
                            body = "Prints a small sample to verify the thermal printer is ready",
                            actionLabel = "Test",
                            onAction = {
                                if (!printer.hasConnectPermission() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                    openPrinterPickerOrRequestPermission()
                                    // The label refers to the lambda passed to SettingCard, so
                                    // this exits only the click handler.
                                    return@SettingCard
                                }
                                scope.launch { printer.printTest(storeConfig.storeName) }
                            }
                        )
                    }
                    item {
                        SettingCard(
                            icon = Icons.Default.BluetoothDisabled,
                            title = "Disconnect",
                            body = "If print queue stalls after reconnect, disconnect and pick the printer again",
                            actionLabel = "Disconnect",
                            onAction = { scope.launch { printer.disconnect() } }
                        )
                    }
                }
                // The error card is listed only while lastError is non-null; orEmpty just
                // satisfies the String parameter type.
                if (printerState.lastError != null) {
                    item {
                        Card(
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(16.dp),
                            colors = CardDefaults.cardColors(
                                containerColor = MaterialTheme.colorScheme.errorContainer
                            )
                        ) {
                            Text(
                                printerState.lastError.orEmpty(),
                                modifier = Modifier.padding(16.dp),
                                color = MaterialTheme.colorScheme.onErrorContainer,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }
                }
                item {
                    SettingCard(
                        icon = Icons.Default.Refresh,
                        title = "Refresh everything",
                        body = "Re-pull products and today's sales from the server",
                        actionLabel = if (refreshing) "Refreshing…" else "Refresh",
                        onAction = {
                            if (refreshing) return@SettingCard
                            refreshing = true
                            scope.launch(Dispatchers.IO) {
                                // Runs on the IO dispatcher. Products refresh first, then today's
                                // sales; the sales fetch is wrapped in runCatching, so its failure
                                // is dropped and the flag is still reset.
                                container.productRepository.refreshFromServer()
                                // The date is today's in the default time zone, formatted
                                // yyyy-MM-dd with Locale.US so the digits are ASCII whatever the
                                // device language.
                                runCatching { container.saleRepository.fetchTodaySales(SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())) }
                                // Clearing the flag re-enables the button and restores the
                                // "Refresh" label; the early return in the handler blocks
                                // overlapping refreshes until then.
                                refreshing = false
                            }
                        }
                    )
                }
                item {
                    SettingCard(
                        icon = Icons.AutoMirrored.Filled.ExitToApp,
                        title = "Sign out of POS",
                        body = if (cashierName != null) "Current: $cashierName" else "No cashier selected",
                        actionLabel = "Sign out",
                        onAction = {
                            // Runs on the main thread, since navigation must happen there.
                            scope.launch(Dispatchers.Main) {
                                // The order is auth sign-out, then session clear, then
                                // navigation. The next screen therefore never sees the old
                                // cashier's session.
                                container.authRepository.signOut()
                                container.sessionStore.clear()
                                onSignedOut()
                            }
                        }
                    )
                }
            }
        }
    }
}

/**
 * Lists the paired devices handed in by the caller. It offers refresh and a shortcut to the system
 * Bluetooth settings, and reports a choice through onPick without connecting anything itself.
 */
@Composable
private fun PrinterPickerDialog(
    entries: List<BluetoothPrinterManager.PrinterEntry>,
    onDismiss: () -> Unit,
    onRefresh: () -> Unit,
    onOpenBluetoothSettings: () -> Unit,
    onPick: (BluetoothPrinterManager.PrinterEntry) -> Unit
) {
    // Tapping outside the dialog and the Close button both call onDismiss; there is no separate
    // dismiss button.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { OutlinedButton(onClick = onDismiss) { Text("Close") } },
        title = { Text("Pick printer") },
        text = {
            Column {
                Text(
                    "This list shows devices already paired with this phone. " +
                        "Pair new hardware in Android Bluetooth settings, then tap Refresh.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Both buttons take weight 1f, so the row is split evenly between Refresh and
                    // Bluetooth settings.
                    OutlinedButton(onClick = onRefresh, modifier = Modifier.weight(1f)) {
                        Icon(Icons.Default.Refresh, contentDescription = null, modifier = Modifier.size(18.dp))
                        Text(" Refresh")
                    }
                    OutlinedButton(onClick = onOpenBluetoothSettings, modifier = Modifier.weight(1f)) {
                        Text("Bluetooth settings")
                    }
                }
                // An empty list shows pairing instructions instead of rows, since only
                // already-bonded devices can appear here.
                if (entries.isEmpty()) {
                    Text(
                        "No paired devices yet. Open Bluetooth settings, pair your thermal printer " +
                            "(PIN is often 0000 or 1234), return here, then tap Refresh.",
                        modifier = Modifier.padding(top = 12.dp),
                        style = MaterialTheme.typography.bodySmall
                    )
                } else {
                    // The dialog does not sort; rows keep the order of the list passed in.
                    Text(
                        "Tap Connect on your printer. Likely printers are sorted first.",
                        modifier = Modifier.padding(top = 12.dp),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    // Rows are composed directly in a Column, not lazily, so every paired device
                    // is laid out at once.
                    entries.forEach { entry ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 8.dp),
                            verticalAlignment = androidx.compose.ui.Alignment.CenterVertically
                        ) {
                            Column(modifier = Modifier.weight(1f)) {
                                Text(
                                    entry.name,
                                    fontWeight = if (entry.isLikelyPrinter) FontWeight.SemiBold
                                    else FontWeight.Normal
                                )
                                Text(
                                    entry.address,
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant
                                )
                            }
                            OutlinedButton(onClick = { onPick(entry) }) { Text("Connect") }
                        }
                    }
                }
            }
        }
    )
}

/**
 * Shared card layout for the settings list: a tinted icon, a title, an optional body line and an
 * optional trailing button.
 */
@Composable
private fun SettingCard(
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    title: String,
    body: String,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
    ) {
        Row(
            modifier = Modifier.padding(16.dp),
            verticalAlignment = androidx.compose.ui.Alignment.CenterVertically
        ) {
            Icon(icon, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
            // Weight 1f lets the text column take the space left by the icon and button, pushing
            // the button to the end of the row.
            Column(modifier = Modifier
                .weight(1f)
                .padding(start = 14.dp)) {
                Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                // A blank body is skipped, leaving only the title beside the icon.
                if (body.isNotBlank()) {
                    Text(
                        body,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
            // The button appears only when both a label and a callback are given; the
            // pending-sales card passes neither and so shows no button.
            if (actionLabel != null && onAction != null) {
                OutlinedButton(onClick = onAction) { Text(actionLabel) }
            }
        }
    }
}
