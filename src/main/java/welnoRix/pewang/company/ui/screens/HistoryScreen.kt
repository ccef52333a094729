/*
 * Shows a cashier the sales still waiting to sync from this device, then today's synced sales
 * fetched from the store, and lets them reprint a receipt, send it to the customer by WhatsApp or
 * SMS, or send a sale alert to an admin contact. HistoryScreen keeps all screen state in
 * remembered Compose state and loads today's list once when it enters composition, while the queue
 * arrives live from a Flow. Each row action launches a coroutine in the screen's scope that
 * refetches the full sale by id, does the work, shows a Toast, then clears the per-row id that
 * drives that row's spinner. QueuedRow and SyncedRow only draw rows and pass taps back through
 * lambdas.
 */
package welnoRix.pewang.company.ui.screens

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ReceiptLong
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.outlined.HourglassEmpty
import androidx.compose.material.icons.outlined.Inventory2
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import welnoRix.pewang.company.data.AppContainer
import welnoRix.pewang.company.data.integration.CustomerReceiptChannel
import welnoRix.pewang.company.data.integration.deliverCustomerReceiptMessage
import welnoRix.pewang.company.data.integration.PosAdminSaleNotify
import welnoRix.pewang.company.data.local.QueuedSaleEntity
import welnoRix.pewang.company.data.model.StoreConfig
import welnoRix.pewang.company.data.repository.ProductAdminRepository
import welnoRix.pewang.company.data.repository.SaleRepository
import welnoRix.pewang.company.data.util.Money
import welnoRix.pewang.company.ui.components.ReceiptPhoneCaptureDialog
import java.text.SimpleDateFormat
import java.time.OffsetDateTime
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HistoryScreen(container: AppContainer, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Until the role flow emits, role is null, so isAdmin is whatever isAdminRole returns for null
    // and the admin buttons follow that until the real role arrives.
    val role by container.sessionStore.activeCashierRoleFlow.collectAsState(initial = null)
    val isAdmin = ProductAdminRepository.isAdminRole(role)
    // Live view of sales stored locally but not yet synced; it recomposes the list whenever the
    // queue changes, independent of the one-time load below.
    val queue by container.saleRepository.observeQueue().collectAsState(initial = emptyList())
    var loading by remember { mutableStateOf(true) }
    var todaySales by remember { mutableStateOf<List<SaleRepository.HistoryEntry>>(emptyList()) }
    var error by remember { mutableStateOf<String?>(null) }
    var storeConfig by remember { mutableStateOf(StoreConfig()) }
    // Each of these three ids marks the one row whose print, customer message or admin alert is in
    // flight; SyncedRow compares its own id against them to swap its buttons for a spinner.
    var printingSaleId by remember { mutableStateOf<String?>(null) }
    var receiptMessagingSaleId by remember { mutableStateOf<String?>(null) }
    var adminAlertSaleId by remember { mutableStateOf<String?>(null) }
    var sendingAllAdminAlerts by remember { mutableStateOf(false) }
    var showPhoneDialog by remember { mutableStateOf(false) }
    // The phone dialog is only shown when showPhoneDialog is true and both the entry and the
    // channel are set, so these fields must be filled together before opening it.
    var phoneDialogEntry by remember { mutableStateOf<SaleRepository.HistoryEntry?>(null) }
    var phoneDialogKind by remember { mutableStateOf<CustomerReceiptChannel?>(null) }
    var phoneDialogInput by remember { mutableStateOf("") }
    var phoneDialogError by remember { mutableStateOf<String?>(null) }

    // Keyed on Unit, so the list is loaded only once per entry into composition; nothing here
    // refreshes it later.
    LaunchedEffect(Unit) {
        storeConfig = container.storeConfigRepository.load()
        loading = true
        runCatching {
            val dateFormatter = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            dateFormatter.timeZone = TimeZone.getDefault()
            val today = dateFormatter.format(Date())
            // The store server reads the day as UTC: ask from the UTC day of local midnight, then
            // keep the sales made on this device's day.
            val utcDay = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
            // Example: on a device at UTC+3, local midnight is 21:00 UTC of the previous calendar
            // day, so the server is asked for that earlier UTC day and the filter then drops sales
            // whose local date is not today. An entry whose createdAt cannot be parsed falls back
            // to today and is kept.
            container.saleRepository.fetchTodaySales(utcDay.format(dateFormatter.parse(today)!!)).filter { entry ->
                runCatching { dateFormatter.format(Date.from(OffsetDateTime.parse(entry.createdAt).toInstant())) }.getOrDefault(today) == today
            }
        }
            .onSuccess { todaySales = it.sortedBy { entry -> entry.createdAt } }
            .onFailure { error = it.message }
        loading = false
    }

    // Sets printingSaleId so this row shows a spinner. The finally block clears it on success, on
    // a missing sale and on any exception, unless another row's print has taken it over since.
    fun reprintReceipt(entry: SaleRepository.HistoryEntry) {
        scope.launch {
            printingSaleId = entry.id
            try {
                // The history entry holds only summary fields, so the full sale is fetched again
                // before printing.
                val sale = container.saleRepository.fetchSaleById(entry.id)
                if (sale == null) {
                    Toast.makeText(context, "Could not load this sale for printing.", Toast.LENGTH_SHORT).show()
                    return@launch
                }
                // Reloaded here so a reprint uses the current store settings rather than those
                // read when the screen opened.
                storeConfig = container.storeConfigRepository.load()
                val printer = container.printer
                // A reconnect is attempted first; printReceipt's Result then decides the Toast
                // text, falling back to "Printer not ready" when the failure has no message.
                printer.tryAutoReconnect()
                val result = printer.printReceipt(sale, storeConfig)
                Toast.makeText(
                    context,
                    if (result.isSuccess) "Receipt sent to printer" else (result.exceptionOrNull()?.message ?: "Printer not ready"),
                    Toast.LENGTH_LONG,
                ).show()
            } finally {
                if (printingSaleId == entry.id) printingSaleId = null
            }
        }
    }

    // Suspends until the message attempt ends; the finally clears receiptMessagingSaleId on
    // success, on a missing sale and on any exception.
    suspend fun runHistoryMessaging(
        entry: SaleRepository.HistoryEntry,
        channel: CustomerReceiptChannel,
        phoneDigits: String,
    ) {
        receiptMessagingSaleId = entry.id
        try {
            val sale = container.saleRepository.fetchSaleById(entry.id)
            if (sale == null) {
                Toast.makeText(context, "Could not load this sale.", Toast.LENGTH_SHORT).show()
                return
            }
            // deliverCustomerReceiptMessage returns the text to show, whether the send worked or
            // not, so the Toast below reports either outcome.
            val msg = deliverCustomerReceiptMessage(container.integrationsApi, context, container, sale, phoneDigits, channel)
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
        } finally {
            receiptMessagingSaleId = null
        }
    }

    // Only the digits of the stored phone count. If there are none, the dialog opens prefilled
    // with the raw stored text for the cashier to correct; otherwise the message is sent straight
    // away.
    fun beginHistoryMessaging(entry: SaleRepository.HistoryEntry, channel: CustomerReceiptChannel) {
        val digits = entry.customerPhone.orEmpty().filter { it.isDigit() }
        if (digits.isEmpty()) {
            phoneDialogEntry = entry
            phoneDialogKind = channel
            phoneDialogInput = entry.customerPhone.orEmpty()
            phoneDialogError = null
            showPhoneDialog = true
        } else {
            scope.launch {
                runHistoryMessaging(entry, channel, digits)
            }
        }
    }

    // Same fetch, send and clear pattern as runHistoryMessaging, but tracks adminAlertSaleId and
    // builds the success and failure Toasts itself from the Result.
    suspend fun runAdminRoseAlert(entry: SaleRepository.HistoryEntry) {
        adminAlertSaleId = entry.id
        try {
            val sale = container.saleRepository.fetchSaleById(entry.id)
            if (sale == null) {
                Toast.makeText(context, "Could not load this sale.", Toast.LENGTH_SHORT).show()
                return
            }
            val r = PosAdminSaleNotify.notifyAfterSale(container.integrationsApi, container, sale)
            r.fold(
                onSuccess = {
                    Toast.makeText(context, "Sale alert sent to Lena for ${entry.receiptNo}", Toast.LENGTH_LONG)
                        .show()
                },
                onFailure = { e ->
                    Toast.makeText(context, e.message ?: "Could not send alert to Lena.", Toast.LENGTH_LONG).show()
                },
            )
        } finally {
            adminAlertSaleId = null
        }
    }

    // Sends one alert per sale in todaySales, one after another. The guard stops a second run
    // while one is active and does nothing when the list is empty.
    fun sendAllRoseAlerts() {
        if (todaySales.isEmpty() || sendingAllAdminAlerts) return
        scope.launch {
            sendingAllAdminAlerts = true
            var ok = 0
            var fail = 0
            for (entry in todaySales) {
                // A sale that cannot be fetched counts as a failure and is skipped without the
                // pause below.
                val sale = container.saleRepository.fetchSaleById(entry.id)
                if (sale == null) {
                    fail++
                    continue
                }
                // Each notify attempt, whether it succeeds or fails, is followed by a 2500 ms
                // pause before the next sale.
                val r = PosAdminSaleNotify.notifyAfterSale(container.integrationsApi, container, sale)
                if (r.isSuccess) ok++ else fail++
                delay(2500)
            }
            // Example: with 3 sales where 1 alert fails, ok is 2 and fail is 1, giving the mixed
            // message. Because the loop only starts on a non-empty list, fail == 0 always means at
            // least one alert was sent.
            val toast =
                when {
                    fail == 0 -> "Sent $ok sale alert(s) to Lena."
                    ok == 0 -> "Could not send sale alerts to Lena."
                    else -> "Sent $ok alert(s) to Lena. $fail failed."
                }
            Toast.makeText(context, toast, Toast.LENGTH_LONG).show()
            sendingAllAdminAlerts = false
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.primary,
                    navigationIconContentColor = MaterialTheme.colorScheme.onPrimary,
                    titleContentColor = MaterialTheme.colorScheme.onPrimary,
                ),
            )
        },
    ) { padding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .background(MaterialTheme.colorScheme.background),
        ) {
            // An empty label is used only while no channel is chosen, which is exactly when the
            // dialog is hidden.
            val channelLabel = when (phoneDialogKind) {
                CustomerReceiptChannel.Whatsapp -> "WhatsApp"
                CustomerReceiptChannel.Sms -> "SMS"
                null -> ""
            }
            ReceiptPhoneCaptureDialog(
                visible = showPhoneDialog && phoneDialogEntry != null && phoneDialogKind != null,
                channelLabel = channelLabel,
                phone = phoneDialogInput,
                onPhoneChange = {
                    phoneDialogInput = it
                    phoneDialogError = null
                },
                error = phoneDialogError,
                onDismiss = {
                    showPhoneDialog = false
                    phoneDialogEntry = null
                    phoneDialogKind = null
                    phoneDialogError = null
                },
                onConfirm = {
                    val phoneDigits = phoneDialogInput.filter { it.isDigit() }
                    if (phoneDigits.isEmpty()) {
                        phoneDialogError = "Enter a valid phone number"
                    } else {
                        val entry = phoneDialogEntry
                        val channel = phoneDialogKind
                        if (entry != null && channel != null) {
                            // The dialog state is cleared before launching, so the coroutine works
                            // from the local entry and channel copies, not the state fields it
                            // just reset.
                            showPhoneDialog = false
                            phoneDialogEntry = null
                            phoneDialogKind = null
                            phoneDialogError = null
                            scope.launch {
                                runHistoryMessaging(entry, channel, phoneDigits)
                            }
                        }
                    }
                },
            )
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The queue block sits above today's list and appears only while unsynced sales
                // exist.
                if (queue.isNotEmpty()) {
                    item {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            modifier = Modifier.padding(bottom = 6.dp),
                        ) {
                            Icon(Icons.Outlined.Inventory2, contentDescription = null, tint = MaterialTheme.colorScheme.secondary)
                            Text(
                                "  Waiting to sync (works offline)",
                                fontWeight = FontWeight.Bold,
                                color = MaterialTheme.colorScheme.secondary,
                            )
                        }
                    }
                    // Keyed by queue id so rows keep their identity as items sync and leave the
                    // queue.
                    items(queue, key = { it.id }) { q -> QueuedRow(q) }
                }
                item {
                    Text(
                        "Sales in this post",
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(top = 14.dp, bottom = 4.dp),
                    )
                }
                // The bulk alert button is offered only to admins and only once there are sales to
                // alert about.
                if (isAdmin && todaySales.isNotEmpty()) {
                    item {
                        OutlinedButton(
                            onClick = { sendAllRoseAlerts() },
                            enabled = !sendingAllAdminAlerts && !loading,
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            Text(if (sendingAllAdminAlerts) "Sending…" else "Send all alerts to Lena")
                        }
                    }
                }
                when {
                    loading -> item {
                        Box(modifier = Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                            CircularProgressIndicator()
                        }
                    }
                    error != null && todaySales.isEmpty() -> item {
                        Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
                            Text("Could not load today's sales. You are likely offline.")
                            Spacer(Modifier.height(8.dp))
                            OutlinedButton(onClick = onBack) { Text("Back") }
                        }
                    }
                    todaySales.isEmpty() -> item {
                        Text("No sales yet today in this post.")
                    }
                    else -> items(todaySales, key = { it.id }) { entry ->
                        SyncedRow(
                            entry = entry,
                            isPrinting = printingSaleId == entry.id,
                            isMessaging = receiptMessagingSaleId == entry.id,
                            isAdminAlerting = adminAlertSaleId == entry.id,
                            showAdminAlert = isAdmin,
                            onReprint = { reprintReceipt(entry) },
                            onWhatsapp = { beginHistoryMessaging(entry, CustomerReceiptChannel.Whatsapp) },
                            onSms = { beginHistoryMessaging(entry, CustomerReceiptChannel.Sms) },
                            onAlertRose = {
                                scope.launch {
                                    runAdminRoseAlert(entry)
                                }
                            },
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun QueuedRow(entry: QueuedSaleEntity) {
    // Draws one unsynced sale. It has no actions because these sales are not on the server yet.
    Card(
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
    ) {
        Row(modifier = Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Outlined.HourglassEmpty, contentDescription = null, tint = MaterialTheme.colorScheme.secondary)
            Column(modifier = Modifier.weight(1f).padding(start = 12.dp)) {
                Text("Saved on this device", fontWeight = FontWeight.SemiBold)
                Text(
                    entry.lastError?.takeIf { it.isNotBlank() } ?: entry.createdAt.take(19),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Queued sales show totalMinor while synced rows show total; both go through the same
            // formatter.
            Text(Money.formatKES(entry.totalMinor), fontWeight = FontWeight.Bold)
        }
    }
}

@Composable
private fun SyncedRow(
    entry: SaleRepository.HistoryEntry,
    isPrinting: Boolean,
    isMessaging: Boolean,
    isAdminAlerting: Boolean,
    showAdminAlert: Boolean,
    onReprint: () -> Unit,
    onWhatsapp: () -> Unit,
    onSms: () -> Unit,
    onAlertRose: () -> Unit,
) {
    // Draws one synced sale with its actions; every tap goes back to HistoryScreen through the
    // lambdas, which own all state and coroutines.
    Card(
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(14.dp), horizontalAlignment = Alignment.Start) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.AutoMirrored.Outlined.ReceiptLong, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
                Column(modifier = Modifier.weight(1f).padding(start = 12.dp)) {
                    Text(entry.receiptNo, fontWeight = FontWeight.SemiBold)
                    // listOfNotNull drops a missing cashier name, so the line then shows only the
                    // shortened timestamp with no separator.
                    val who = listOfNotNull(entry.cashierName, entry.createdAt.take(19)).joinToString("  ·  ")
                    Text(who, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                Text(Money.formatKES(entry.total), fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.height(10.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // While any of the three actions runs for this row, one spinner replaces all of
                // its buttons, so that row cannot start a second action until the first one clears
                // its id.
                if (isPrinting || isMessaging || isAdminAlerting) {
                    CircularProgressIndicator(
                        modifier = Modifier.padding(4.dp).size(28.dp),
                        color = MaterialTheme.colorScheme.primary,
                        strokeWidth = 2.dp,
                    )
                } else {
                    // The admin alert button is drawn only for admins; the WhatsApp, SMS and
                    // Reprint buttons are always shown.
                    if (showAdminAlert) {
                        OutlinedButton(
                            onClick = onAlertRose,
                            contentPadding = PaddingValues(horizontal = 10.dp, vertical = 6.dp),
                        ) { Text("Alert Lena") }
                    }
                    OutlinedButton(
                        onClick = onWhatsapp,
                        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 6.dp),
                    ) { Text("WhatsApp") }
                    OutlinedButton(
                        onClick = onSms,
                        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 6.dp),
                    ) { Text("SMS") }
                    OutlinedButton(
                        onClick = onReprint,
                        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp),
                    ) { Text("Reprint") }
                }
            }
        }
    }
}
