/*
 * Renders the point-of-sale checkout screen: cart lines with quantity steppers, optional customer
 * details, a payment-method selector, an M-Pesa inbox of incoming payments, and a footer that
 * completes the sale. CheckoutScreen gets a CheckoutViewModel built from the AppContainer and
 * collects its single state object. From that state it derives due, change and whether the sale
 * can complete. Every user action is forwarded to a view-model method, and the composables only
 * read state back. Effects keyed on state values start the inbox polling loop, refresh the inbox
 * when the cart total changes, and call onReceiptReady once the sale is marked completed. Cart
 * amounts are in minor units, while inbox rows carry whole shillings, which are multiplied by 100
 * before formatting or comparing.
 */
package welnoRix.pewang.company.ui.screens

import android.text.format.DateUtils
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import welnoRix.pewang.company.data.AppContainer
import welnoRix.pewang.company.data.integration.ConfirmPaymentRow
import welnoRix.pewang.company.data.integration.confirmLiveRowPhoneMatchesCustomer
import welnoRix.pewang.company.data.model.CartLine
import welnoRix.pewang.company.data.util.Money
import welnoRix.pewang.company.ui.modifiers.posBottomBarInsets
import java.time.Instant
import kotlinx.coroutines.delay

/**
 * Top-level checkout composable. onBack, onAddItems and onReceiptReady are navigation hooks;
 * everything else runs through the view model. The screen never mutates state itself: it reads
 * vm.state, computes display values from it, and passes vm method references down to the child
 * composables.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CheckoutScreen(
    container: AppContainer,
    onBack: () -> Unit,
    onAddItems: () -> Unit = {},
    onReceiptReady: () -> Unit,
) {
    // viewModel() uses the factory only when the current ViewModelStoreOwner has no
    // CheckoutViewModel yet. The same instance, with its state, is returned on later
    // recompositions, and the container argument is read only on that first creation.
    val vm: CheckoutViewModel = viewModel(
        factory = viewModelFactory {
            initializer { CheckoutViewModel(container) }
        },
    )
    // Each new state emission recomposes the screen, and every derived value below (due, change,
    // canComplete, cartEditable) is recomputed from that snapshot.
    val state by vm.state.collectAsState()
    // Runs once when the screen enters composition, and again if it leaves and re-enters.
    // integrationsConfigured comes from this refresh and gates both inbox effects below.
    LaunchedEffect(Unit) {
        vm.refreshIntegrationState()
    }
    // Keyed on completed, so onReceiptReady fires when the value turns true, not on every
    // recomposition.
    LaunchedEffect(state.completed) {
        // Because this is keyed on state.completed, a recomposition with completed still true does
        // not call the callback a second time.
        if (state.completed) onReceiptReady()
    }

    // Polling loop. Changing the key cancels the running coroutine, so the loop stops when
    // integrations turn off and restarts from a fresh t0 when they turn back on. The loop has no
    // exit of its own and ends only through that cancellation or when the screen leaves
    // composition.
    LaunchedEffect(state.integrationsConfigured) {
        // When integrations are not configured the effect returns at once, and no polling happens
        // until the key flips to true.
        if (!state.integrationsConfigured) return@LaunchedEffect
        // t0 is taken once per start of the effect, so elapsed keeps growing across iterations.
        // For example, about 45000 is passed on a poll 45 seconds in, and nextInboxPollDelayMs
        // picks the wait from that value.
        val t0 = System.currentTimeMillis()
        // The first refresh passes true, as the Refresh button does; every later poll passes
        // false.
        vm.refreshInbox(true)
        while (true) {
            val elapsed = System.currentTimeMillis() - t0
            // delay suspends, so a cancellation that arrives during the wait ends the loop before
            // the next refresh call.
            delay(vm.nextInboxPollDelayMs(elapsed))
            vm.refreshInbox(false)
        }
    }
    // An extra, non-polling refresh that runs whenever the cart total or the integrations flag
    // changes. It runs alongside the polling loop rather than resetting it.
    LaunchedEffect(state.cart.total, state.integrationsConfigured) {
        // Skipped when integrations are off or the total is zero or below, so an empty cart
        // triggers no refresh.
        if (!state.integrationsConfigured || state.cart.total <= 0L) return@LaunchedEffect
        // Passes false, the same flag the polling loop uses after its first call.
        vm.refreshInbox(false)
    }

    // paidMinor is the amount already tendered, in minor units like the cart total.
    val tenders = state.paidMinor
    val total = state.cart.total
    // Clamped at zero so both figures stay non-negative. A total of 150000 with 120000 paid gives
    // due 30000 and change 0; with 200000 paid it gives due 0 and change 50000.
    val due = (total - tenders).coerceAtLeast(0L)
    val change = (tenders - total).coerceAtLeast(0L)
    // The cart is locked while a sale is processing or while any inbox payment is being claimed.
    // The lock reaches the payment selector, the M-Pesa section (as cartLocked), the Add items
    // button and every cart line.
    val cartEditable = !state.processing && state.claimingCode == null
    // Tolerate a one-minor-unit rounding difference between paid and total.
    val canComplete = state.cart.lines.isNotEmpty() &&
        !state.mpesaMissingConfirmation &&
        tenders + 1L >= total &&
        !state.mpesaPollBusy &&
        !state.expressPayBusy

    // True if either the name or the phone has non-blank text; whitespace-only values count as
    // empty.
    val hasCustomerDetails =
        !state.cart.customerName.isNullOrBlank() || !state.cart.customerPhone.isNullOrBlank()
    // Purely local UI state that starts collapsed. remember keeps it across recompositions but not
    // when the screen leaves composition.
    var customerDetailsOpen by remember { mutableStateOf(false) }
    // Also runs on first composition, so a cart that already has details opens expanded. It only
    // ever sets true: clearing both fields later does not collapse the panel.
    LaunchedEffect(hasCustomerDetails) {
        if (hasCustomerDetails) customerDetailsOpen = true
    }

    // The footer sits in the bottom bar and stays visible while the list scrolls. The list's
    // 120.dp bottom content padding keeps its last items scrollable above the bar.
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        "Total due",
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.Bold,
                    )
                },
                navigationIcon = {
                    IconButton(onClick = onBack) { BackArrowIcon() }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.primary,
                    titleContentColor = MaterialTheme.colorScheme.onPrimary,
                    navigationIconContentColor = MaterialTheme.colorScheme.onPrimary,
                ),
            )
        },
        bottomBar = {
            Surface(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .posBottomBarInsets(),
                color = MaterialTheme.colorScheme.surface,
                tonalElevation = 6.dp,
            ) {
                // The footer receives the values computed above rather than deriving its own. A
                // successful completeSale is expected to set state.completed, which the keyed
                // effect turns into a single onReceiptReady call.
                CheckoutFooter(
                    state = state,
                    tenders = tenders,
                    due = due,
                    change = change,
                    canComplete = canComplete,
                    onComplete = { vm.completeSale() },
                    onErrorDismiss = { vm.dismissError() },
                    onPartialDismiss = { vm.dismissPartial() },
                )
            }
        },
    ) { padding ->
        LazyColumn(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .background(MaterialTheme.colorScheme.background),
            contentPadding = PaddingValues(16.dp, 16.dp, 16.dp, 120.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The first list item is either a setup notice or the collapsible customer-details
            // card, never both.
            item {
                // Without integrations, the customer fields are not offered at all. The M-Pesa
                // section further down is hidden under the same condition.
                if (!state.integrationsConfigured) {
                    Card(
                        shape = RoundedCornerShape(12.dp),
                        colors =
                            CardDefaults.cardColors(
                                containerColor = MaterialTheme.colorScheme.errorContainer,
                            ),
                    ) {
                        Text(
                            "Integrations not ready. Run \"flutter run cloud\" with Supabase secrets, or add SUPABASE_URL and SUPABASE_PUBLISHABLE_KEY to the POS app root .env.",
                            modifier = Modifier.padding(12.dp),
                            color = MaterialTheme.colorScheme.onErrorContainer,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                } else {
                    Card(
                        shape = RoundedCornerShape(14.dp),
                        colors =
                            CardDefaults.cardColors(
                                containerColor = MaterialTheme.colorScheme.surfaceVariant,
                            ),
                    ) {
                        Column {
                            // Header row: label on the left, expand or collapse toggle on the
                            // right.
                            Row(
                                Modifier
                                    .fillMaxWidth()
                                    .padding(horizontal = 4.dp, vertical = 10.dp),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    PersonSilhouetteIcon(
                                        tint = MaterialTheme.colorScheme.onSurfaceVariant,
                                        modifier = Modifier.padding(end = 8.dp),
                                    )
                                    Text(
                                        "Customer details (optional)",
                                        fontWeight = FontWeight.SemiBold,
                                        style = MaterialTheme.typography.titleSmall,
                                    )
                                }
                                // The toggle only flips local state. It stays usable while the
                                // cart is locked, though the fields inside are disabled.
                                IconButton(
                                    onClick = { customerDetailsOpen = !customerDetailsOpen },
                                ) {
                                    Icon(
                                        imageVector =
                                            if (customerDetailsOpen) {
                                                Icons.Filled.KeyboardArrowUp
                                            } else {
                                                Icons.Filled.KeyboardArrowDown
                                            },
                                        contentDescription =
                                            if (customerDetailsOpen) "Collapse" else "Expand",
                                    )
                                }
                            }
                            // The fields exist in composition only while the panel is open. Their
                            // values live in the cart state, so collapsing loses nothing.
                            if (customerDetailsOpen) {
                                Column(
                                    Modifier
                                        .fillMaxWidth()
                                        .padding(start = 0.dp, end = 10.dp, bottom = 10.dp),
                                    verticalArrangement = Arrangement.spacedBy(10.dp),
                                ) {
                                    // Shows the raw name as stored and sends every keystroke to
                                    // updateCustomerName. It is disabled under the same condition
                                    // that makes cartEditable false.
                                    OutlinedTextField(
                                        value = state.cart.customerName.orEmpty(),
                                        onValueChange = vm::updateCustomerName,
                                        modifier = Modifier.fillMaxWidth().padding(start = 6.dp),
                                        label = { Text("Customer name") },
                                        singleLine = true,
                                        enabled = !state.processing && state.claimingCode == null,
                                        shape = RoundedCornerShape(10.dp),
                                    )
                                    // The phone is shown exactly as typed. The digits-only form is
                                    // produced only for the collapsed summary and the inbox phone
                                    // match.
                                    OutlinedTextField(
                                        value = state.cart.customerPhone.orEmpty(),
                                        onValueChange = vm::updateCustomerPhone,
                                        modifier = Modifier.fillMaxWidth().padding(start = 6.dp),
                                        label = { Text("Customer phone") },
                                        placeholder = { Text("e.g. 0712345678") },
                                        singleLine = true,
                                        enabled = !state.processing && state.claimingCode == null,
                                        shape = RoundedCornerShape(10.dp),
                                    )
                                }
                            }
                        }
                    }
                    // Collapsed summary. The name is trimmed, the phone keeps only digits, and the
                    // two are joined with a middle dot. For example, name " A " with phone
                    // "0712-345" shows "A · 0712345"; when both are empty, no text is drawn.
                    if (!customerDetailsOpen) {
                        val name = state.cart.customerName.orEmpty().trim()
                        val phone = state.cart.customerPhone.orEmpty().filter { it.isDigit() }
                        if (name.isNotEmpty() || phone.isNotEmpty()) {
                            Text(
                                buildString {
                                    if (name.isNotEmpty()) append(name)
                                    if (phone.isNotEmpty()) {
                                        // isNotEmpty here is called on the StringBuilder, so the
                                        // separator is added only when a name was appended before
                                        // the phone.
                                        if (isNotEmpty()) append(" · ")
                                        append(phone)
                                    }
                                },
                                modifier = Modifier.padding(start = 8.dp, top = 6.dp),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                }
            }
            // Headline card with the full cart total, independent of how much has already been
            // paid.
            item {
                Card(
                    shape = RoundedCornerShape(16.dp),
                    colors =
                        CardDefaults.cardColors(
                            containerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
                            contentColor = MaterialTheme.colorScheme.onSurface,
                        ),
                ) {
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .padding(14.dp),
                        horizontalAlignment = Alignment.End,
                    ) {
                        Text(
                            "Amount to pay",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelLarge,
                        )
                        // total is in minor units, the unit Money.formatKES is given everywhere in
                        // this screen.
                        Text(
                            Money.formatKES(total),
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.headlineSmall,
                            textAlign = TextAlign.End,
                        )
                    }
                }
            }
            item {
                Text(
                    "Cart",
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleMedium,
                )
            }
            // One lazy item holds the info card, the method selector and the M-Pesa section, so
            // they scroll and compose as a unit.
            item {
                Card(
                    shape = RoundedCornerShape(14.dp),
                    colors =
                        CardDefaults.cardColors(
                            containerColor = MaterialTheme.colorScheme.surfaceVariant,
                            contentColor = MaterialTheme.colorScheme.onSurfaceVariant,
                        ),
                ) {
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        BoxIcon(tint = MaterialTheme.colorScheme.primary)
                        Text(
                            "Payment below is optional (cash, card, bank, etc.) and is recorded on the sale. Daraja STK / M-Pesa (Tillpay) and customer details are separate.",
                            modifier = Modifier.padding(start = 10.dp),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                // The selector receives tender fields and callbacks straight from the view model,
                // plus saleTotalMinor for its own use. With cartEditable false, tender input is
                // disabled.
                StorePaymentMethodSelector(
                    store = state.storeConfig,
                    enabled = cartEditable,
                    cashAmountDisplay = state.cashAmountDisplay,
                    quickAmountsKes = state.quickAmountsKes,
                    methods = state.enabledMethods,
                    tenderMinor = state.tenderMinor,
                    saleTotalMinor = total,
                    bankLabel = state.bankLabel,
                    chequeNumber = state.chequeNumber,
                    refNumber = state.refNumber,
                    onTenderChange = vm::onTenderChange,
                    onQuickTender = vm::onQuickTender,
                    onChequeChange = vm::onChequeChange,
                    onRefChange = vm::onRefChange,
                )
                // cartLocked is the inverse of cartEditable, so every button in the section that
                // checks it locks while processing or claiming.
                if (state.integrationsConfigured) {
                    CheckoutMpesaSection(
                        state = state,
                        totalMinor = total,
                        cartLocked = !cartEditable,
                        onExpressPay = { vm.startExpressPay() },
                        onRefreshInbox = { vm.refreshInbox(true) },
                        onClaimRow = { row -> vm.claimPayment(row) },
                        onToggleSelect = { code -> vm.toggleMpesaRowSelect(code) },
                        onClaimSelected = { vm.claimSelectedPayments() },
                    )
                }
            }
            // Navigates away to add products. It is disabled while the cart is locked, so items
            // cannot change under a claim or sale in progress.
            item {
                OutlinedButton(
                    onClick = onAddItems,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = cartEditable,
                ) {
                    Text(
                        "Add items",
                        modifier = Modifier.padding(start = 6.dp),
                        fontWeight = FontWeight.Medium,
                    )
                }
            }

            val lines = state.cart.lines
            // Keys are product ids, so each product may appear in at most one cart line, since
            // LazyColumn throws on duplicate keys. updateQty is given the line's product id.
            items(lines, key = { it.product.id }) { line ->
                val productId = line.product.id
                // The callbacks capture line.qty from the composition that drew the row.
                // Decrementing a line at quantity 1 sends 0, the same value onRemove sends.
                CheckoutLineRow(
                    line = line,
                    enabled = cartEditable,
                    onIncrement = { vm.updateQty(productId, line.qty + 1) },
                    onDecrement = { vm.updateQty(productId, line.qty - 1) },
                    onRemove = { vm.updateQty(productId, 0) },
                )
            }
        }
    }
}

/**
 * M-Pesa panel with three stacked parts: a header with the store's reference badge, either the STK
 * push button or an explanation that it is off, and the inbox panel. The inbox panel switches
 * between a full loader, error text, empty-state guidance, a syncing indicator, the payment rows
 * and a multi-selection summary. Row clicks and selection changes are only passed up; the
 * selection set and the claim in progress come back through state.
 */
@Composable
private fun CheckoutMpesaSection(
    state: CheckoutState,
    totalMinor: Long,
    cartLocked: Boolean,
    onExpressPay: () -> Unit,
    onRefreshInbox: () -> Unit,
    onClaimRow: (ConfirmPaymentRow) -> Unit,
    onToggleSelect: (String) -> Unit,
    onClaimSelected: () -> Unit,
) {
    Card(
        shape = RoundedCornerShape(16.dp),
        colors =
            CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.secondaryContainer,
                contentColor = MaterialTheme.colorScheme.onSecondaryContainer,
            ),
    ) {
        Column(
            Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "M-Pesa (Tillpay)",
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleSmall,
                )
                // The reference is trimmed; a null or blank value hides the badge entirely.
                val ref = state.storeConfig.pewang.pewangEpayRefCode?.trim()
                if (!ref.isNullOrEmpty()) {
                    Surface(
                        shape = RoundedCornerShape(8.dp),
                        color = MaterialTheme.colorScheme.primary.copy(alpha = 0.14f),
                    ) {
                        Text(
                            ref,
                            modifier =
                                Modifier.padding(
                                    horizontal = 8.dp,
                                    vertical = 4.dp,
                                ),
                            fontWeight = FontWeight.Bold,
                            color = MaterialTheme.colorScheme.primary,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
            }

            // expressPayReady chooses between the STK push button and the notice that it is turned
            // off.
            if (state.expressPayReady) {
                // The button is disabled while the cart is locked, while an STK push or inbox poll
                // is busy, or while a sale is processing, so only one of these can be started at a
                // time.
                OutlinedButton(
                    onClick = onExpressPay,
                    modifier = Modifier.fillMaxWidth(),
                    enabled =
                        !cartLocked &&
                            !state.expressPayBusy &&
                            !state.mpesaPollBusy &&
                            !state.processing,
                ) {
                    // While busy, a small spinner goes before the label and the text gains 8.dp of
                    // start padding.
                    if (state.expressPayBusy) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(18.dp),
                            strokeWidth = 2.dp,
                            color = MaterialTheme.colorScheme.onSurface,
                        )
                    }
                    Text(
                        if (state.expressPayBusy) " Starting STK push…" else "STK push (Express Pay)",
                        modifier = Modifier.padding(start = if (state.expressPayBusy) 8.dp else 0.dp),
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                // The status hint is shown only when Express Pay is ready, and only when
                // mpesaStatus is non-null.
                state.mpesaStatus?.let { hint ->
                    Text(
                        hint,
                        color = MaterialTheme.colorScheme.onSecondaryContainer,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            } else {
                Text(
                    "STK push is turned off for this store. In Shopdesk, enable Daraja and Express Pay under store integrations (same as the website).",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            Surface(
                shape = RoundedCornerShape(14.dp),
                color = MaterialTheme.colorScheme.surface.copy(alpha = 0.85f),
            ) {
                Column(
                    Modifier
                        .fillMaxWidth()
                        .padding(14.dp),
                ) {
                    // The full-panel loader appears only on a load with no rows at all, measured
                    // on inboxRows. When inboxRows has rows but the bill-filtered list is empty,
                    // the else branch runs with empty rows.
                    when {
                        state.inboxBusy && state.inboxRows.isEmpty() -> {
                            Row(
                                Modifier.fillMaxWidth(),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(18.dp),
                                    strokeWidth = 2.dp,
                                )
                                Text(
                                    "Loading Confirm inbox…",
                                    modifier = Modifier.padding(start = 8.dp),
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                        }
                        else -> {
                            // Everything below works on inboxRowsForBill, not on the unfiltered
                            // inboxRows used in the loader test.
                            val rows = state.inboxRowsForBill
                            // Keep the last known rows visible when a refresh fails.
                            val loadErrVisible =
                                if (rows.isNotEmpty() && state.inboxError != null) {
                                    "Could not refresh (last amounts may be stale): ${state.inboxError}"
                                } else {
                                    // With no rows, the plain error is shown; with no error this
                                    // yields null and nothing is drawn.
                                    state.inboxError
                                }
                            // When rows exist, the stale-amounts prefix is added, and the rows are
                            // still drawn below the message.
                            if (loadErrVisible != null) {
                                Text(
                                    loadErrVisible,
                                    color = MaterialTheme.colorScheme.error,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                            // True once a load has finished with no rows and an error. It
                            // suppresses the empty-inbox guidance below, so that text shows when
                            // rows are empty, nothing is loading and no load has failed.
                            val staleHintErr =
                                rows.isEmpty() && state.mpesaInboxHasLoaded && state.inboxError != null
                            // The guidance needs empty rows, no load in flight, and no failed
                            // completed load. With empty rows, an error, and mpesaInboxHasLoaded
                            // still false, staleHintErr is false, so the guidance shows under the
                            // error text.
                            if (
                                rows.isEmpty() &&
                                    !state.inboxBusy &&
                                    !staleHintErr
                            ) {
                                Text(
                                    "No payments in the last 24 hours.",
                                    fontWeight = FontWeight.SemiBold,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                                Text(
                                    "Add shifts in Confirm, Refresh, then settle at the till. Payments also use the sale cart and receipts (same as the website).",
                                    modifier = Modifier.padding(top = 6.dp),
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                                // Calls refreshInbox(true), the same flag the polling loop uses on
                                // its first call.
                                TextButton(
                                    onClick = onRefreshInbox,
                                    modifier = Modifier.padding(top = 4.dp),
                                ) {
                                    Text("Refresh", fontWeight = FontWeight.SemiBold)
                                }
                            } else if (state.inboxBusy && rows.isNotEmpty()) {
                                Row(
                                    Modifier
                                        .fillMaxWidth()
                                        .padding(bottom = 6.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    CircularProgressIndicator(
                                        modifier = Modifier.size(16.dp),
                                        strokeWidth = 2.dp,
                                        color = MaterialTheme.colorScheme.outline,
                                    )
                                    Text(
                                        "Syncing payments…",
                                        modifier = Modifier.padding(start = 6.dp),
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        style = MaterialTheme.typography.bodySmall,
                                    )
                                }
                            }
                            // run only scopes showAny and the values used inside it.
                            run {
                                // When there are no rows, the selection summary is hidden while
                                // loading, after a failed load, or on error. With rows present
                                // it can always show.
                                val showAny =
                                    !(
                                        rows.isEmpty() &&
                                            (
                                                state.inboxBusy ||
                                                    staleHintErr ||
                                                    state.inboxError != null
                                            )
                                    )
                                // With empty rows, showAny is true only when nothing is loading
                                // and there is no error. In that case forEach draws nothing, but
                                // the summary card can still appear if two or more codes remain
                                // selected.
                                if (showAny) {

                                    // The code is trimmed and uppercased, so it matches the form
                                    // stored in selectedInboxCodes and claimingCode. Rows with no
                                    // code all normalise to the empty string and share one
                                    // selection and claim key.
                                    rows.forEach { row ->
                                        val code = row.mpesaCode?.trim()?.uppercase().orEmpty()
                                        val claiming = state.claimingCode == code
                                        val selected = code in state.selectedInboxCodes
                                        InboxPaymentRow(
                                            row = row,
                                            customerPhone = state.cart.customerPhone,
                                            selected = selected,
                                            claiming = claiming,
                                            onToggleSelect = { onToggleSelect(code) },
                                            onUse = { onClaimRow(row) },
                                        )
                                    }
                                    // The count comes from the whole selected set, while the sum
                                    // below only covers selected codes present in the current
                                    // rows. A selected code whose row has left the list is counted
                                    // but adds nothing.
                                    if (state.selectedInboxCodes.size >= 2) {
                                        // Per row, a positive amountKes is used, otherwise a
                                        // positive remainingKes, otherwise 0. Two selected rows,
                                        // one with amount 1000 and one with no amount but
                                        // remaining 500, sum to 1500 shillings.
                                        val selectedSumKes =
                                            rows.fold(0L) { acc, r ->
                                                val code = r.mpesaCode?.trim()?.uppercase().orEmpty()
                                                if (code !in state.selectedInboxCodes) {
                                                    acc
                                                } else {
                                                    val a = r.amountKes
                                                    val rem = r.remainingKes
                                                    acc +
                                                        when {
                                                            a != null && a > 0 -> a.toLong()
                                                            rem != null && rem > 0 -> rem.toLong()
                                                            else -> 0L
                                                        }
                                                }
                                            }
                                        Card(
                                            shape = RoundedCornerShape(12.dp),
                                            colors =
                                                CardDefaults.cardColors(
                                                    containerColor =
                                                        MaterialTheme.colorScheme.primaryContainer
                                                            .copy(alpha = 0.4f),
                                                ),
                                        ) {
                                            Column(
                                                Modifier
                                                    .fillMaxWidth()
                                                    .padding(12.dp),
                                                verticalArrangement = Arrangement.spacedBy(8.dp),
                                            ) {
                                                Row(
                                                    verticalAlignment = Alignment.CenterVertically,
                                                ) {
                                                    BoxIcon(
                                                        tint = MaterialTheme.colorScheme.primary,
                                                    )
                                                    Text(
                                                        "${state.selectedInboxCodes.size} selected",
                                                        modifier =
                                                            Modifier
                                                                .weight(1f)
                                                                .padding(start = 6.dp),
                                                        fontWeight = FontWeight.SemiBold,
                                                        color = MaterialTheme.colorScheme.primary,
                                                    )
                                                }
                                                // selectedSumKes is in whole shillings and totalMinor
                                                // is in minor units, hence the times 100. A gap of one
                                                // minor unit is tolerated, as in canComplete.
                                                // Example: a cart total of 150000 with selected
                                                // payments of 1000 and 500 gives 150000, so no
                                                // warning shows.
                                                if (Math.abs(totalMinor - selectedSumKes * 100L) > 1L) {
                                                    // The sum is shown converted to minor units; for
                                                    // 1500 shillings that is 150000.
                                                    Text(
                                                        "Total of these payments is ${Money.formatKES(selectedSumKes * 100L)} — does not equal the amount in cart yet.",
                                                        color = MaterialTheme.colorScheme.outline,
                                                        style = MaterialTheme.typography.labelSmall,
                                                    )
                                                }
                                                Row(
                                                    Modifier.fillMaxWidth(),
                                                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                                                ) {
                                                    // Clear sends the empty code through the same toggle
                                                    // callback used by the row checkboxes.
                                                    TextButton(
                                                        onClick = { onToggleSelect("") },
                                                        enabled = !cartLocked,
                                                    ) { Text("Clear") }
                                                    // Unlike the per-row buttons, this is blocked while
                                                    // any claim is in flight, while the cart is locked
                                                    // or while a sale is processing.
                                                    Button(
                                                        onClick = onClaimSelected,
                                                        modifier = Modifier.weight(1f),
                                                        enabled =
                                                            !cartLocked &&
                                                                !state.processing &&
                                                                state.claimingCode == null,
                                                    ) { Text("Use selected payments") }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * One cart line: name with a remove button, then unit price, quantity stepper and line total.
 * enabled gates both the remove button and the stepper, and quantity changes are only reported up.
 */
@Composable
private fun CheckoutLineRow(
    line: CartLine,
    enabled: Boolean,
    onIncrement: () -> Unit,
    onDecrement: () -> Unit,
    onRemove: () -> Unit,
) {
    Card(
        shape = RoundedCornerShape(12.dp),
        colors =
            CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
            ),
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
            ) {
                // weight(1f) with maxLines 2 lets a long name wrap to two lines while leaving room
                // for the remove button.
                Text(
                    line.product.name,
                    modifier = Modifier.weight(1f),
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 2,
                )
                Spacer(Modifier.width(8.dp))
                IconButton(
                    onClick = onRemove,
                    enabled = enabled,
                ) { RemoveIcon() }
            }
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // unitPrice and lineTotal are shown as given by the cart line. Nothing here
                // multiplies them, so the view model's cart state stays the source for both.
                Text(
                    "${Money.formatKES(line.unitPrice)} each",
                    modifier = Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                CheckoutQtyStepper(
                    qty = line.qty,
                    enabled = enabled,
                    onMinus = onDecrement,
                    onPlus = onIncrement,
                )
                Spacer(Modifier.width(10.dp))
                Text(
                    Money.formatKES(line.lineTotal),
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleSmall,
                )
            }
        }
    }
}

/**
 * Minus, value, plus. No lower or upper bound is enforced here: minus at quantity 1 still calls
 * onMinus, and the caller decides what that means.
 */
@Composable
private fun CheckoutQtyStepper(
    qty: Int,
    enabled: Boolean,
    onMinus: () -> Unit,
    onPlus: () -> Unit,
) {
    // One size is shared by both buttons so the stepper stays symmetric around the number.
    val buttonSize = 34.dp
    Surface(
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 1.dp,
    ) {
        Row(
            Modifier.padding(horizontal = 4.dp, vertical = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            IconButton(
                onClick = onMinus,
                modifier = Modifier.size(buttonSize),
                enabled = enabled,
                colors = IconButtonDefaults.iconButtonColors(
                    contentColor = MaterialTheme.colorScheme.onSurface,
                ),
            ) { MinusIcon() }
            Text(
                qty.toString(),
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium,
            )
            IconButton(
                onClick = onPlus,
                modifier = Modifier.size(buttonSize),
                enabled = enabled,
                colors = IconButtonDefaults.iconButtonColors(
                    contentColor = MaterialTheme.colorScheme.onSurface,
                ),
            ) { PlusIcon() }
        }
    }
}

/**
 * One inbox payment card. It tints when the payment phone matches the customer, shows a selection
 * checkbox and the code, an amount line, sender details and a relative time, and ends with a Use
 * payment button. It holds no state; selection and claiming are driven by the caller.
 */
@Composable
fun InboxPaymentRow(
    row: ConfirmPaymentRow,
    customerPhone: String?,
    selected: Boolean,
    claiming: Boolean,
    onToggleSelect: () -> Unit,
    onUse: () -> Unit,
) {
    // Recomputed only when the row or the customer phone changes.
    val phoneMatch =
        remember(row, customerPhone) {
            // Compare on the last nine digits of the customer's phone.
            val cust = customerPhone.orEmpty().filter { it.isDigit() }.takeLast(9)
            // Both "+254 712 345 678" and "0712345678" reduce to "712345678", so the local and
            // international forms give the same input. An empty phone passes the empty string.
            confirmLiveRowPhoneMatchesCustomer(row, cust)
        }
    val mpesaCode = row.mpesaCode?.trim()?.uppercase().orEmpty()
    val amt = row.amountKes
    // remaining falls back to the full amount, so a remaining amount is listed only when
    // remainingKes is present and differs from amountKes.
    val rem = row.remainingKes ?: amt
    // Computed once per receivedAt value, so a label such as "5 minutes ago" does not advance with
    // the clock until the row leaves composition or its timestamp changes.
    val time = remember(row.receivedAt) { formatRelativeReceived(row.receivedAt) }
    // The card tint is the only visual sign of a phone match; it does not change any behaviour.
    Card(
        shape = RoundedCornerShape(12.dp),
        colors =
            CardDefaults.cardColors(
                containerColor = if (phoneMatch) {
                    MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.45f)
                } else {
                    MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)
                },
            ),
    ) {
        Column(
            Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The new checked value is ignored, and the row asks its caller to toggle. The
                // checkbox is locked while this row's claim is running.
                Checkbox(
                    checked = selected,
                    onCheckedChange = { onToggleSelect() },
                    enabled = !claiming,
                    colors = CheckboxDefaults.colors(
                        checkedColor = MaterialTheme.colorScheme.primary,
                    ),
                )
                Text(
                    mpesaCode,
                    modifier = Modifier.weight(1f),
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleSmall,
                )
            }
            // Three cases. With a positive amount 1000 and remaining 400, the line shows both,
            // formatted from 100000 and 40000 minor units. With no usable amount but a positive
            // remaining, only the remaining amount is shown. With neither, a hint is shown
            // instead.
            val line =
                buildString {
                    if (amt != null && amt > 0) {
                        // Inbox amounts are whole shillings, so they are multiplied by 100 into
                        // the minor units formatKES receives.
                        append(Money.formatKES(amt * 100L))
                        if (rem != null && rem != amt && rem > 0) {
                            append(" · remaining ${Money.formatKES(rem * 100L)}")
                        }
                    } else if (rem != null && rem > 0) {
                        append("Remaining ${Money.formatKES(rem * 100L)}")
                    } else {
                        append("Amount not on this row — still from your Confirm inbox; tap Use payment if it matches.")
                    }
                    // Sender name and phone are each appended after a middle dot when non-blank,
                    // whichever amount branch ran.
                    row.senderName?.trim()?.takeIf { it.isNotEmpty() }?.let { n -> append(" · $n") }
                    row.senderPhone?.trim()?.takeIf { it.isNotEmpty() }?.let { n -> append(" · $n") }
                }
            Text(
                line,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            Text(
                time,
                color = MaterialTheme.colorScheme.outline,
                style = MaterialTheme.typography.labelSmall,
            )
            // This only checks the row's own claim, so buttons on other rows stay enabled while
            // one claim runs.
            Button(
                onClick = onUse,
                modifier = Modifier.fillMaxWidth(),
                enabled = !claiming,
            ) {
                Text(
                    if (claiming) "Applying…" else "Use payment",
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}

/**
 * Turns a received timestamp into relative text such as "5 minutes ago". A null or blank value, or
 * any string Instant.parse rejects, falls back to "Recent" instead of throwing.
 */
private fun formatRelativeReceived(iso: String?): String {
    if (iso.isNullOrBlank()) return "Recent"
    return try {
        val t = Instant.parse(iso).toEpochMilli()
        // The span is measured against the device clock at the time of the call, with minutes as
        // the smallest unit reported.
        DateUtils.getRelativeTimeSpanString(t, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString()
    } catch (_: Exception) {
        "Recent"
    }
}
