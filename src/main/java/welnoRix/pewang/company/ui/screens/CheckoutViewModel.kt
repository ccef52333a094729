/*
 * Runs the checkout screen. It mirrors the shared cart into one CheckoutState flow and loads the
 * store configuration to decide whether the M-Pesa integrations can be used. It then collects
 * payment before recording the sale. Payment arrives by three routes that all write to the same
 * state: an Express Pay push followed by STK status polling that captures a receipt, claims
 * against rows from the live M-Pesa pool inbox, and a typed tender. Cart edits go through
 * CartHolder, then clear every payment field and cancel the push and poll jobs. completeSale
 * builds the Sale from whatever payment state is present, records it and empties the cart.
 */
package welnoRix.pewang.company.ui.screens

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import welnoRix.pewang.company.data.AppContainer
import welnoRix.pewang.company.data.checkout.CheckoutError
import welnoRix.pewang.company.data.integration.ConfirmPaymentRow
import welnoRix.pewang.company.data.integration.HazmyIntegrationsApi
import welnoRix.pewang.company.data.integration.StkPollResult
import welnoRix.pewang.company.data.integration.confirmLiveRowIsClaimable
import welnoRix.pewang.company.data.integration.inboxEligibleRows
import welnoRix.pewang.company.data.integration.sortNewestFirst
import welnoRix.pewang.company.data.model.CartState
import welnoRix.pewang.company.data.model.PaymentMethod
import welnoRix.pewang.company.data.model.PaymentSplit
import welnoRix.pewang.company.data.model.Sale
import welnoRix.pewang.company.data.model.SaleItem
import welnoRix.pewang.company.data.model.SaleStatus
import welnoRix.pewang.company.data.model.StoreConfig
import welnoRix.pewang.company.data.model.resolvedHazmyApiBaseUrl
import welnoRix.pewang.company.data.repository.MpesaPoolSource
import welnoRix.pewang.company.data.util.Ids
import welnoRix.pewang.company.data.util.Money
import welnoRix.pewang.company.ui.CartHolder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class CheckoutViewModel(
    val container: AppContainer,
    val integrationsApi: HazmyIntegrationsApi = container.integrationsApi,
) : ViewModel() {
    /**
     * Each update replaces the whole value with a copy. A copy built from an earlier snapshot,
     * rather than from _state.value, overwrites any fields that changed after that snapshot was
     * taken.
     */
    val _state = MutableStateFlow(CheckoutState())
    val state: StateFlow<CheckoutState> = _state.asStateFlow()

    /**
     * Job that polls the STK status for the latest push. It is cancelled by cart edits, by a new
     * Express Pay, by a completed sale and by onCleared, and startStkPolling cancels any earlier
     * job before it starts a new one.
     */
    private var stkPollJob: Job? = null

    /** The Express Pay push in flight; a cart edit cancels it with the poll. */
    private var expressPayJob: Job? = null

    init {
        // Copies every cart change into the screen state for the ViewModel's lifetime. This
        // includes the empty cart set after a completed sale.
        viewModelScope.launch {
            CartHolder.cart.collect { cart ->
                _state.value = _state.value.copy(cart = cart)
            }
        }
        viewModelScope.launch {
            // A failing load falls back to a default StoreConfig instead of aborting startup.
            val config = runCatching { container.storeConfigRepository.load() }.getOrDefault(StoreConfig())
            val base = config.resolvedHazmyApiBaseUrl("https://pos-api.example")
            // Integrations count as configured when the API base resolves to a non-blank value or
            // the confirm app settings are ready. Only then are the token, the enabled check and
            // the inbox fetched.
            val configured = base.isNotBlank() || config.confirmApp.isReady()
            _state.value = _state.value.copy(storeConfig = config, integrationsConfigured = configured)
            if (configured) {
                val bearer = integrationsApi.bearerTokenForApiCalls()
                // A ready local confirm app skips the network check entirely. An error from that
                // check counts as disabled.
                val enabled = config.confirmApp.isReady() || runCatching { integrationsApi.getConfirmAppEnabled(base, bearer) }.getOrDefault(false)
                _state.value = _state.value.copy(confirmAppEnabled = enabled)
                // Uses the default forced refresh, so any earlier inbox error is cleared while the
                // fetch runs.
                refreshInbox()
            }
        }
    }

    /**
     * Repeats the load done at init. Each call launches its own coroutine, so overlapping calls
     * write their results in the order they finish.
     */
    fun refreshIntegrationState() {
        viewModelScope.launch {
            val config = runCatching { container.storeConfigRepository.load() }.getOrDefault(StoreConfig())
            val base = config.resolvedHazmyApiBaseUrl("https://pos-api.example")
            val configured = base.isNotBlank() || config.confirmApp.isReady()
            _state.value = _state.value.copy(storeConfig = config, integrationsConfigured = configured)
            if (configured) {
                val bearer = integrationsApi.bearerTokenForApiCalls()
                val enabled = config.confirmApp.isReady() || runCatching { integrationsApi.getConfirmAppEnabled(base, bearer) }.getOrDefault(false)
                _state.value = _state.value.copy(confirmAppEnabled = enabled)
                refreshInbox()
            }
        }
    }

    override fun onCleared() {
        // Only the poll job is cancelled by name here. It runs in viewModelScope, which is
        // cancelled when the ViewModel is cleared anyway.
        stkPollJob?.cancel()
        super.onCleared()
    }

    fun updateCustomerName(value: String) {
        // The name keeps its spacing as typed and becomes null only when blank. Phone and notes
        // below are trimmed first.
        CartHolder.cart.value = CartHolder.cart.value.copy(customerName = value.ifBlank { null })
    }

    fun updateCustomerPhone(value: String) {
        CartHolder.cart.value = CartHolder.cart.value.copy(customerPhone = value.trim().ifBlank { null })
    }

    fun setCartNotes(value: String) {
        CartHolder.cart.value = CartHolder.cart.value.copy(notes = value.trim().ifBlank { null })
    }

    /**
     * Removes every line for that product, then drops all payment progress, because claims and
     * receipts were matched against the old total.
     */
    fun removeProduct(productId: String) {
        CartHolder.cart.value = CartHolder.cart.value.copy(
            lines = CartHolder.cart.value.lines.filterNot { it.product.id == productId },
        )
        resetPaymentAfterCartEdit()
    }

    fun updateQty(productId: String, qty: Int) {
        // Zero or negative quantities remove the line. For example, updateQty(id, 0) behaves
        // exactly like removeProduct(id), including the payment reset.
        if (qty <= 0) {
            removeProduct(productId)
            return
        }
        val cart = CartHolder.cart.value
        CartHolder.cart.value = cart.copy(
            lines = cart.lines.map { line ->
                if (line.product.id == productId) line.copy(qty = qty) else line
            },
        )
        resetPaymentAfterCartEdit()
    }

    /**
     * Issues a fresh checkoutIntentId, so later claims, preflights and the recorded sale use an
     * intent id that no earlier payment was attached to. The push and poll jobs are cancelled, and
     * their busy flags and status are cleared in the same update.
     */
    private fun resetPaymentAfterCartEdit() {
        expressPayJob?.cancel()
        stkPollJob?.cancel()
        _state.value = _state.value.copy(
            checkoutIntentId = Ids.makeId("chk"),
            mpesaReference = "",
            claimedMpesaPayments = emptyList(),
            selectedInboxCodes = emptySet(),
            batchClaimBusy = false,
            expressPayBusy = false,
            mpesaPollBusy = false,
            mpesaStatus = null,
            claimingCode = null,
            errorMessage = null,
        )
    }

    fun toggleMpesaRowSelect(code: String) {
        // Codes are stored trimmed and upper-case, so " abc1 " and "ABC1" toggle the same entry. A
        // blank code clears the whole selection instead of toggling.
        val c = code.trim().uppercase()
        if (c.isEmpty()) return clearInboxSelection()
        val current = _state.value.selectedInboxCodes
        _state.value = _state.value.copy(
            selectedInboxCodes = if (current.contains(c)) current - c else current + c,
        )
    }

    fun clearInboxSelection() {
        _state.value = _state.value.copy(selectedInboxCodes = emptySet())
    }

    /**
     * force=true runs even while a refresh is in flight and clears the old error first.
     * force=false is the background mode: it is skipped when busy and keeps the shown rows and
     * error where it can.
     */
    fun refreshInbox(force: Boolean = true) {
        val config = _state.value.storeConfig
        val base = config.resolvedHazmyApiBaseUrl("https://pos-api.example")
        // Without an API base or a ready confirm app there is nothing to fetch, so no busy flag is
        // set.
        if (base.isBlank() && !config.confirmApp.isReady()) return
        if (!force && _state.value.inboxBusy) return
        // Captured before launching, so it reflects the rows shown when the refresh was requested.
        val hadRows = _state.value.inboxRows.isNotEmpty()
        viewModelScope.launch {
            _state.value = _state.value.copy(inboxError = if (force) null else _state.value.inboxError, inboxBusy = true)
            val bearer = integrationsApi.bearerTokenForApiCalls()
            // The fetch result carries the rows, the source they came from and an optional
            // warning; at most 50 rows are requested.
            val fetch = container.mpesaPoolRepository.fetchLive(config, bearer, limit = 50)
            // Only inbox-eligible rows are kept, newest first; both the row list and the error
            // choice below depend on this filtered list.
            val eligible = sortNewestFirst(inboxEligibleRows(fetch.rows))
            // A background poll that fell back to the offline cache keeps the current error text.
            val showOnlyOfflineCache = force.not() &&
                hadRows &&
                fetch.source == MpesaPoolSource.CachedOffline &&
                eligible.isNotEmpty()
            // An empty background result keeps the rows already on screen, so a momentary empty
            // fetch does not blank the list. A forced refresh shows the empty list.
            val inboxRows = when {
                eligible.isEmpty() && force.not() -> _state.value.inboxRows
                else -> eligible
            }
            // The error is chosen in this order. A background poll served from the offline cache
            // with rows keeps the old text. An offline cache with no eligible rows shows the fetch
            // warning. A forced refresh shows a warning from any source other than
            // MpesaPoolSource.HazmyApi. Otherwise the error clears.
            val inboxError = when {
                showOnlyOfflineCache -> _state.value.inboxError
                fetch.source == MpesaPoolSource.CachedOffline && eligible.isEmpty() -> fetch.warning
                fetch.warning != null && fetch.source != MpesaPoolSource.HazmyApi && force -> fetch.warning
                else -> null
            }
            // The confirm app is reported disabled only when the fetch fell back to the offline
            // cache with no eligible rows and the local confirm app is not ready.
            _state.value = _state.value.copy(
                confirmAppEnabled = eligible.isNotEmpty() || fetch.source != MpesaPoolSource.CachedOffline || config.confirmApp.isReady(),
                inboxRows = inboxRows,
                inboxError = inboxError,
                inboxBusy = false,
                poolSource = fetch.source,
                poolWarning = fetch.warning,
            )
        }
    }

    /**
     * Checks the most urgent case first: 1.5 s while a push or STK poll runs, 2.5 s while
     * confirmation is missing, 2.5 s during the first 30 s with a non-zero total, 5 s afterwards
     * with a non-zero total, otherwise 10 s. For example, 40_000 ms after opening, with a positive
     * total and nothing busy, it returns 5000.
     */
    fun nextInboxPollDelayMs(elapsedSinceOpenMs: Long): Long {
        val snapshot = _state.value
        return when {
            snapshot.expressPayBusy || snapshot.mpesaPollBusy -> 1500L
            snapshot.mpesaMissingConfirmation -> 2500L
            elapsedSinceOpenMs < 30_000L && snapshot.cart.total > 0L -> 2500L
            snapshot.cart.total > 0L -> 5000L
            else -> 10000L
        }
    }

    /**
     * Does nothing unless the state reports Express Pay ready and an API base resolves. The amount
     * and reference come from this snapshot, not from later state.
     */
    fun startExpressPay() {
        val snapshot = _state.value
        if (!snapshot.expressPayReady) return
        val base = snapshot.storeConfig.resolvedHazmyApiBaseUrl("https://pos-api.example")
        if (base.isBlank()) return
        // Only digits count. For example, "+254 712 345 678" becomes twelve digits and passes,
        // while "0712 345" leaves seven digits and is rejected with a message.
        val phone = snapshot.cart.customerPhone.orEmpty().filter(Char::isDigit)
        if (phone.length < 10) {
            _state.value = snapshot.copy(errorMessage = "Enter the customer's phone number (at least 10 digits).")
            return
        }
        // An earlier STK poll is stopped so that its result cannot be applied to the new push.
        stkPollJob?.cancel()
        expressPayJob = viewModelScope.launch {
            _state.value = _state.value.copy(expressPayBusy = true, mpesaStatus = null, errorMessage = null)
            val bearer = integrationsApi.bearerTokenForApiCalls()
            // A missing token aborts before any request and clears the busy flag set just above.
            if (bearer.isNullOrBlank()) {
                _state.value = _state.value.copy(expressPayBusy = false, errorMessage = "Not signed in to Firebase.")
                return@launch
            }
            // The amount is the snapshot's cart total converted to billable KES. The reference
            // code is trimmed, and a blank one becomes null. The description carries that code
            // after a fixed label, or uses a fixed text when there is no code.
            val result = integrationsApi.postExpressPay(
                baseUrl = base,
                bearer = bearer,
                pewang = snapshot.storeConfig.pewang,
                phoneDigits = phone,
                amountKes = Money.minorToBillableKesCeil(snapshot.cart.total),
                accountReference = snapshot.storeConfig.pewang.pewangEpayRefCode?.trim()?.ifBlank { null },
                transactionDesc = snapshot.storeConfig.pewang.pewangEpayRefCode?.trim()?.ifBlank { null }?.let { "Acme POS $it" } ?: "Acme POS Express Pay",
            )
            // A non-blank checkout request id starts polling against the total captured at the
            // push. With no id, no poll starts and only the inbox is refreshed. On failure, the
            // thrown message is shown, or a default text.
            result.onSuccess { checkoutRequestId ->
                _state.value = _state.value.copy(expressPayBusy = false)
                if (!checkoutRequestId.isNullOrBlank()) {
                    startStkPolling(checkoutRequestId, snapshot.cart.total)
                }
                refreshInbox(true)
            }.onFailure { error ->
                _state.value = _state.value.copy(expressPayBusy = false, errorMessage = error.message ?: "Express Pay failed")
            }
        }
    }

    /**
     * Polls until one of these happens: a receipt confirms the expected amount, a terminal failure
     * or amount mismatch is reported, the attempts run out, or the job is cancelled. The base URL
     * and token are read once at the start.
     */
    private fun startStkPolling(checkoutRequestId: String, expectedTotalMinor: Long) {
        stkPollJob?.cancel()
        stkPollJob = viewModelScope.launch {
            val base = _state.value.storeConfig.resolvedHazmyApiBaseUrl("https://pos-api.example")
            val expectedKes = Money.minorToBillableKesCeil(expectedTotalMinor)
            _state.value = _state.value.copy(mpesaPollBusy = true, mpesaStatus = "Waiting for customer on phone…")
            val bearer = integrationsApi.bearerTokenForApiCalls()
            if (bearer.isNullOrBlank()) {
                _state.value = _state.value.copy(mpesaPollBusy = false, mpesaStatus = null)
                return@launch
            }

            try {
                // Poll the STK status every 2 seconds, at most 45 times.
                var r: StkPollResult
                var i = 0
                // Because i is advanced in the check, the status text counts 1/45 through 45/45.
                // With the delay coming before each call, giving up takes at least 90 s.
                while (i++ < 45) {
                    delay(2000)
                    r = integrationsApi.postStkStatus(base, bearer, _state.value.storeConfig.pewang, checkoutRequestId, expectedKes)
                    // A failed response is not terminal. Its hint and error are joined into the
                    // status line, or the line becomes null if both are blank, and polling
                    // continues.
                    if (!r.ok) {
                        _state.value = _state.value.copy(
                            mpesaStatus = listOfNotNull(r.hint?.takeIf { it.isNotBlank() }, r.error)
                                .joinToString(" ")
                                .takeIf { it.isNotBlank() },
                        )
                        continue
                    }
                    val receipt = r.mpesaReceiptNumber
                    // For example, transactionAmountKes 500 gives paidMinor 50_000, which passes
                    // for an expected total of up to 50_000 minor units. When the amount is
                    // missing, it is not checked at all.
                    val paidMinor = (r.transactionAmountKes ?: 0) * 100L
                    val status = r.status.orEmpty()
                    // The listed words match in any letter case, and the code "0" also counts as
                    // paid.
                    val paidStatus = status.equals("success", true) ||
                        status.equals("completed", true) ||
                        status.equals("succeeded", true) ||
                        status.equals("paid", true) ||
                        status == "0"
                    // A blank status together with a receipt is also treated as paid.
                    val paidImplicit = status.isBlank() && !receipt.isNullOrBlank()
                    val amountOk = r.transactionAmountKes == null || paidMinor >= expectedTotalMinor
                    // Success needs a receipt, an acceptable amount and a paid status. The receipt
                    // becomes mpesaReference, which completeSale records as a full-total M-Pesa
                    // split when no claims exist.
                    if (!receipt.isNullOrBlank() && amountOk && (paidStatus || paidImplicit)) {
                        _state.value = _state.value.copy(mpesaReference = receipt, mpesaPollBusy = false, mpesaStatus = null)
                        refreshInbox(true)
                        return@launch
                    }
                    when {
                        // A failed pending or main status ends polling with pendingDesc, or a
                        // default text, as the error.
                        r.pendingStatus.equals("failed", true) || status.equals("failed", true) -> {
                            _state.value = _state.value.copy(mpesaPollBusy = false, errorMessage = r.pendingDesc ?: "M-Pesa not completed", mpesaStatus = null)
                            return@launch
                        }
                        r.pendingStatus.equals("amount_mismatch", true) -> {
                            _state.value = _state.value.copy(mpesaPollBusy = false, errorMessage = "The paid amount does not match this sale total.", mpesaStatus = null)
                            return@launch
                        }
                        else -> _state.value = _state.value.copy(mpesaStatus = "Waiting… ($i/45)")
                    }
                }
                _state.value = _state.value.copy(mpesaPollBusy = false, errorMessage = "Still pending — ask the customer to complete on phone.", mpesaStatus = null)
            } finally {
                // Runs on normal exit and on cancellation, so a poll stopped by a cart edit, a new
                // push or a completed sale never leaves the busy flag set.
                if (_state.value.mpesaPollBusy) {
                    _state.value = _state.value.copy(mpesaPollBusy = false, mpesaStatus = null)
                }
            }
        }
    }

    fun claimSelectedPayments() {
        val snapshot = _state.value
        // Ignored while a batch is running, so repeated taps cannot start a second pass over the
        // same codes.
        if (snapshot.selectedInboxCodes.isEmpty() || snapshot.batchClaimBusy) return
        val codes = snapshot.selectedInboxCodes.toList()
        viewModelScope.launch {
            _state.value = snapshot.copy(batchClaimBusy = true, errorMessage = null)
            for (code in codes) {
                // Codes are matched in their trimmed, upper-case form, as toggleMpesaRowSelect
                // stores them. A code no longer in the snapshot's rows is skipped.
                val row = snapshot.inboxRowsForBill.firstOrNull { it.mpesaCode?.trim()?.uppercase() == code }
                if (row == null) continue
                // The due amount is re-read from the live claims on each pass, so it shrinks as
                // earlier codes in the batch succeed. For example, a 100_000 total with 100_000
                // already claimed gives 0 and ends the loop before the next claim.
                val dueMinor = (snapshot.cart.total - _state.value.claimedMpesaMinor).coerceAtLeast(0L)
                if (dueMinor < 1L) break
                // Batch mode suppresses per-row error messages, so a failed code is skipped
                // silently and the loop moves to the next one.
                claimInboxRowInternal(row, fromBatch = true)
            }
            // The selection is cleared whatever the outcome; codes claimed successfully were
            // already removed one by one.
            _state.value = _state.value.copy(selectedInboxCodes = emptySet(), batchClaimBusy = false)
        }
    }

    /**
     * Claims one row with full error reporting. It is not blocked by batchClaimBusy.
     */
    fun claimPayment(row: ConfirmPaymentRow) {
        viewModelScope.launch {
            claimInboxRowInternal(row, fromBatch = false)
        }
    }

    /**
     * Checks run in this order: claimability, a non-empty code, the amount still due, the row's
     * remaining amount and a stock preflight. Only then is a claim of the smaller of the two
     * amounts posted. On success the claim is merged into the claimed list.
     */
    private suspend fun claimInboxRowInternal(row: ConfirmPaymentRow, fromBatch: Boolean) {
        val snapshot = _state.value
        // Claimability is judged by confirmLiveRowIsClaimable against the cart total in billable
        // KES.
        if (confirmLiveRowIsClaimable(row, Money.minorToBillableKesCeil(snapshot.cart.total)).not()) {
            if (!fromBatch) _state.value = snapshot.copy(errorMessage = "This payment has no remaining amount to use.")
            return
        }
        val code = row.mpesaCode?.trim()?.uppercase().orEmpty()
        if (code.isEmpty()) return
        if (!fromBatch) _state.value = _state.value.copy(claimingCode = code, errorMessage = null)
        // Due is the cart total minus what is already claimed, floored at zero, then converted to
        // billable KES.
        val remainingDueMinor = (snapshot.cart.total - _state.value.claimedMpesaMinor).coerceAtLeast(0L)
        val remainingDueKes = Money.minorToBillableKesCeil(remainingDueMinor)
        if (remainingDueKes <= 0) {
            if (!fromBatch) _state.value = _state.value.copy(claimingCode = null, errorMessage = "This sale is already fully paid.")
            return
        }
        // Uses the row's remaining amount, falling back to its full amount and then to 0. Negative
        // values are treated as 0.
        val rowRemainingKes = (row.remainingKes ?: row.amountKes ?: 0).coerceAtLeast(0)
        if (rowRemainingKes <= 0) {
            if (!fromBatch) _state.value = _state.value.copy(claimingCode = null, errorMessage = "This payment has already been fully used.")
            return
        }
        // For example, a row with 1000 KES left against 700 KES still due claims 700, and 70_000
        // minor units are then recorded as applied.
        val claimKes = minOf(rowRemainingKes, remainingDueKes)
        try {
            // Stock is checked with a draft sale before the claim is posted. A stock failure
            // therefore returns before any amount is taken from the payment.
            container.saleRepository.preflightStock(
                sale = buildDraftSaleForPreflight(snapshot, code),
                products = container.productRepository.observeCachedActive().first(),
            )
        } catch (error: CheckoutError) {
            if (!fromBatch) {
                val detail = error.details?.let { " ($it)" }.orEmpty()
                _state.value = _state.value.copy(
                    claimingCode = null,
                    errorMessage = "${error.message}$detail Payment was not deducted.",
                )
            }
            return
        } catch (error: Exception) {
            if (!fromBatch) {
                _state.value = _state.value.copy(
                    claimingCode = null,
                    errorMessage = error.message ?: "Could not verify stock. Payment was not deducted.",
                )
            }
            return
        }

        val bearer = integrationsApi.bearerTokenForApiCalls()
        // The order number, the reference and the intent id all carry the current
        // checkoutIntentId. That is why a cart edit issues a new one.
        container.mpesaPoolRepository.postClaim(
            storeConfig = snapshot.storeConfig,
            bearer = bearer,
            mpesaCode = code,
            orderNumber = snapshot.checkoutIntentId,
            reference = snapshot.checkoutIntentId,
            claimAmountKes = claimKes,
            checkoutIntentId = snapshot.checkoutIntentId,
        ).onSuccess {
            // Claiming the same code again adds to its existing entry instead of creating a second
            // split for it.
            val amountApplied = claimKes * 100L
            val nextClaims = _state.value.claimedMpesaPayments.toMutableList()
            val existingIndex = nextClaims.indexOfFirst { it.code == code }
            if (existingIndex >= 0) {
                val existing = nextClaims[existingIndex]
                nextClaims[existingIndex] = existing.copy(amountMinor = existing.amountMinor + amountApplied)
            } else {
                nextClaims += ClaimedMpesaPayment(code, amountApplied)
            }
            // Batch claims never set claimingCode, so in that mode the current value is kept
            // rather than cleared.
            _state.value = _state.value.copy(
                claimedMpesaPayments = nextClaims,
                selectedInboxCodes = _state.value.selectedInboxCodes - code,
                claimingCode = if (fromBatch) _state.value.claimingCode else null,
            )
            // A background refresh, so the updated remaining amounts appear without clearing the
            // current inbox error.
            refreshInbox(false)
        }.onFailure { error ->
            if (!fromBatch) {
                _state.value = _state.value.copy(claimingCode = null, errorMessage = error.message ?: "Could not attach payment.")
            }
        }
    }

    /**
     * Builds a throwaway sale for the stock check only. It gets its own id and a fixed receipt
     * text, has no cashier, and records the whole total as one M-Pesa split under the code being
     * claimed.
     */
    private fun buildDraftSaleForPreflight(snapshot: CheckoutState, mpesaCode: String): Sale {
        return Sale(
            id = Ids.makeId("preflight"),
            checkoutIntentId = snapshot.checkoutIntentId,
            receiptNo = "preflight",
            cashierId = "",
            cashierName = null,
            items = snapshot.cart.lines.map { line ->
                SaleItem(
                    productId = line.product.id,
                    sku = line.product.sku,
                    name = line.product.name,
                    shelfCode = line.product.shelfCode,
                    qty = line.qty,
                    unitPrice = line.unitPrice,
                    costPrice = line.product.costPrice,
                    discountAmount = line.discount,
                    total = line.lineTotal,
                )
            },
            subtotal = snapshot.cart.subtotal,
            discountTotal = snapshot.cart.discountTotal,
            vatAmount = 0L,
            total = snapshot.cart.total,
            payments = listOf(PaymentSplit(PaymentMethod.Mpesa, snapshot.cart.total, mpesaCode)),
            changeDue = 0L,
            status = SaleStatus.Completed,
            customerPhone = snapshot.cart.customerPhone,
            customerName = snapshot.cart.customerName,
            notes = snapshot.cart.notes,
            createdAt = Ids.nowIso(),
        )
    }

    fun completeSale() {
        val s = _state.value
        if (s.cart.lines.isEmpty()) return
        // Blocks completion while M-Pesa confirmation is missing. It shows a prompt instead of
        // recording a partly paid sale.
        if (s.mpesaMissingConfirmation) {
            _state.value = s.copy(errorMessage = "Finish payment on the customer's phone, or choose a payment from the list below.")
            return
        }
        // processing is set before the coroutine starts, so the screen reflects it immediately.
        _state.value = s.copy(processing = true, errorMessage = null)
        viewModelScope.launch {
            // A missing cashier id is stored as an empty string; the name may stay null.
            val cashierId = container.sessionStore.activeCashierIdFlow.first().orEmpty()
            val cashierName = container.sessionStore.activeCashierNameFlow.first()
            // changeDue is paidMinor minus the total, floored at zero. For example, paying 150_000
            // on a 120_000 total gives 30_000.
            val sale = Sale(
                id = Ids.makeId("sale"),
                checkoutIntentId = s.checkoutIntentId,
                receiptNo = Ids.receiptNumber(),
                cashierId = cashierId,
                cashierName = cashierName,
                items = s.cart.lines.map { line ->
                    SaleItem(
                        productId = line.product.id,
                        sku = line.product.sku,
                        name = line.product.name,
                        shelfCode = line.product.shelfCode,
                        qty = line.qty,
                        unitPrice = line.unitPrice,
                        costPrice = line.product.costPrice,
                        discountAmount = line.discount,
                        total = line.lineTotal,
                    )
                },
                subtotal = s.cart.subtotal,
                discountTotal = s.cart.discountTotal,
                vatAmount = 0L,
                total = s.cart.total,
                payments = (if (s.claimedMpesaPayments.isNotEmpty()) {
                    // Each claimed code becomes its own M-Pesa split for the amount applied, not
                    // for the cart total.
                    s.claimedMpesaPayments.map { PaymentSplit(PaymentMethod.Mpesa, it.amountMinor, it.code) }
                } else {
                    // Without claims, an M-Pesa split covers the full total only when an STK
                    // receipt was captured. A tender (cash, card, cheque...) is its own split.
                    listOfNotNull(s.mpesaReference.takeIf { it.isNotBlank() }?.let { PaymentSplit(PaymentMethod.Mpesa, s.cart.total, it) })
                }) + listOfNotNull(s.tenderSplit),
                changeDue = (s.paidMinor - s.cart.total).coerceAtLeast(0L),
                status = SaleStatus.Completed,
                customerPhone = s.cart.customerPhone?.takeIf { it.isNotBlank() },
                customerName = s.cart.customerName?.takeIf { it.isNotBlank() },
                notes = s.cart.notes?.takeIf { it.isNotBlank() },
                createdAt = Ids.nowIso(),
            )

            try {
                val products = container.productRepository.observeCachedActive().first()
                // Recording uses the current active product cache. On success the result and its
                // sync state are handed to CartHolder for the next screen.
                val result = container.saleRepository.recordSale(sale, products)
                CartHolder.lastSale = result.sale
                CartHolder.lastSyncedOnline = result.synced
                CartHolder.lastSyncError = result.lastError
                // Emptying the cart also reaches this state through the cart collector started in
                // init.
                CartHolder.cart.value = CartState()
                stkPollJob?.cancel()
                _state.value = _state.value.copy(processing = false, completed = true)
                // The sync error is cleared, the admin notification is sent and the inbox is
                // refreshed only when the sale synced online.
                if (result.synced) {
                    CartHolder.lastSyncError = null
                    // The admin alert outlives this screen, which closes as soon as the sale completes.
                    CoroutineScope(SupervisorJob() + Dispatchers.IO).launch { SaleNotification(this@CheckoutViewModel, result).notify() }
                    // A child of this coroutine, so it is cancelled with viewModelScope, unlike
                    // the notification above.
                    launch {
                        refreshInbox(true)
                    }
                }
            } catch (error: CheckoutError) {
                // processing is reset and the cart is kept, so the cashier can retry with the same
                // intent id and payments.
                _state.value = _state.value.copy(processing = false, errorMessage = error.message)
            } catch (error: Exception) {
                _state.value = _state.value.copy(
                    processing = false,
                    errorMessage = error.message ?: "Could not complete the sale.",
                )
            }
        }
    }

    /** Sets the tender picked in the selector and its amount as typed (digits, a point and commas only). */
    fun onTenderChange(method: String, text: String) {
        // For example, "1,250.50" is kept as typed, while "KES 200" becomes "200". Parsing happens
        // elsewhere.
        _state.value = _state.value.copy(tenderMethod = method, cashAmountDisplay = text.filter { it.isDigit() || it == '.' || it == ',' })
    }

    /**
     * Fills the amount field with a whole KES value, such as 500 becoming "500", and selects the
     * given tender.
     */
    fun onQuickTender(method: String, kes: Long) {
        _state.value = _state.value.copy(tenderMethod = method, cashAmountDisplay = kes.toString())
    }

    fun onChequeChange(value: String) {
        _state.value = _state.value.copy(chequeNumber = value)
    }

    fun onRefChange(value: String) {
        _state.value = _state.value.copy(refNumber = value)
    }

    fun dismissError() {
        _state.value = _state.value.copy(errorMessage = null)
    }

    fun dismissPartial() {
        // Stores the amount paid at the moment of dismissal.
        _state.value = _state.value.copy(partialDismissedAt = _state.value.paidMinor)
    }
}
