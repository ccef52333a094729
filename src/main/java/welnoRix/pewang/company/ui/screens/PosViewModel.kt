/*
 * Drives a point-of-sale screen by merging the shared cart, a search query, cached active
 * products, the pending sale count, held orders and two short-lived UI signals into one PosState
 * that the screen observes. Public methods never write PosState directly. They write the input
 * flows, and the collector started in init rebuilds the whole state whenever any combined input
 * emits. Catalog warming runs once at construction, and refresh repeats a server read, both
 * setting the refreshing flag for the length of the call.
 */
package welnoRix.pewang.company.ui.screens

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.firestore.Source
import welnoRix.pewang.company.data.AppContainer
import welnoRix.pewang.company.data.model.CartLine
import welnoRix.pewang.company.data.model.CartState
import welnoRix.pewang.company.data.model.Product
import welnoRix.pewang.company.data.util.findProductForScan
import welnoRix.pewang.company.ui.CartHolder
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class PosViewModel(private val container: AppContainer) : ViewModel() {
    /**
     * The cart lives in CartHolder, not in this class, so every cart edit below writes that shared
     * flow.
     */
    private val cartFlow = CartHolder.cart
    private val queryFlow = MutableStateFlow("")
    /**
     * Messages are not part of the combine chain. The collector only reads them when it rebuilds,
     * so a new message shows up on the next emission of some combined input.
     */
    private val messageFlow = MutableStateFlow<String?>(null)
    private val refreshingFlow = MutableStateFlow(false)
    private val pulseProductIdFlow = MutableStateFlow<String?>(null)
    private val addFeedbackCountFlow = MutableStateFlow(0L)
    private val _state = MutableStateFlow(PosState())
    val state: StateFlow<PosState> = _state.asStateFlow()
    private var pulseClearJob: Job? = null

    init {
        viewModelScope.launch {
            // combine has typed overloads for at most five flows, so heldOrders starts as an empty
            // placeholder and is filled in by the next stage.
            val coreFlows = combine(
                container.productRepository.observeCachedActive(),
                cartFlow,
                queryFlow,
                container.saleRepository.pendingCount,
                refreshingFlow
            ) { products, cart, query, pending, refreshing ->
                PosInputs(
                    products,
                    cart,
                    emptyList(),
                    query,
                    pending,
                    refreshing
                )
            }

            val withHeld = combine(
                coreFlows,
                container.heldOrdersStore.heldOrdersFlow
            ) { inputs, heldOrders -> inputs.copy(heldOrders = heldOrders) }

            // The pulse id and the add count are paired on in two more combine stages rather than
            // added to PosInputs.
            val withPulse = combine(withHeld, pulseProductIdFlow) { inputs, pulseId ->
                inputs to pulseId
            }

            val withFeedbackCount = combine(withPulse, addFeedbackCountFlow) { withPulseInputs, count ->
                withPulseInputs to count
            }

            withFeedbackCount.collect { (withPulseInput, count) ->
                val (inputs, pulseId) = withPulseInput
                _state.value = PosState(
                    inputs.refreshing && inputs.products.isEmpty(),
                    inputs.products,
                    inputs.query,
                    inputs.cart,
                    inputs.pending,
                    inputs.refreshing,
                    messageFlow.value,
                    pulseId,
                    count,
                    inputs.heldOrders
                )
            }
        }

        viewModelScope.launch {
            refreshingFlow.value = true
            val warm = container.productRepository.warmCatalogIfNeeded()
            if (warm.isFailure) {
                messageFlow.value = "Could not update products. Showing saved items."
            }
            // A successful warm clears any earlier failure message.
            if (warm.isSuccess) messageFlow.value = null
            refreshingFlow.value = false
        }
    }

    fun setQuery(q: String) {
        queryFlow.value = q
    }

    fun snapshotCart(): CartState = cartFlow.value

    fun setCart(cart: CartState) {
        cartFlow.value = cart
    }

    fun addProduct(product: Product) {
        val c = cartFlow.value
        val existing = c.lines.firstOrNull { it.product.id == product.id }
        // Worked example: adding A to [A×2] gives [A×2→3]. Adding B then gives [A×3, B×1], with
        // new lines appended at the end.
        val lines = if (existing == null) c.lines + CartLine(product, 1)
        else c.lines.map { line ->
            if (line.product.id == product.id) line.copy(qty = line.qty + 1) else line
        }
        cartFlow.value = c.copy(lines = lines)
        // The count rises on every add, even for the same product. A StateFlow ignores a pulse id
        // equal to its current value, so the count is what lets the UI react to repeated adds.
        addFeedbackCountFlow.update { it + 1 }
        pulseProductIdFlow.value = product.id
        // Cancelling the earlier timer stops it from clearing the query or highlight in the middle
        // of a newer add.
        pulseClearJob?.cancel()
        pulseClearJob = viewModelScope.launch {
            // Clear the search shortly after the add, then drop the highlight a little later.
            delay(240L)
            queryFlow.value = ""
            delay(700L)
            // The highlight is cleared only if no other product has been pulsed since.
            if (pulseProductIdFlow.value == product.id) {
                pulseProductIdFlow.value = null
            }
        }
    }

    /** Adds the product matching the scanned [code] to the cart. Returns whether a match was found. */
    fun addProductIfScanMatches(code: String, products: List<Product>): Boolean {
        // With no match the cart is left untouched and false is returned.
        val match = findProductForScan(products, code) ?: return false
        addProduct(match)
        return true
    }

    fun removeProduct(productId: String) {
        val c = cartFlow.value
        cartFlow.value = c.copy(lines = c.lines.filter { it.product.id != productId })
    }

    fun updateQty(productId: String, qty: Int) {
        // A zero or negative qty removes the line. A positive qty for a product not in the cart
        // changes nothing, because map only rewrites existing lines.
        if (qty <= 0) {
            removeProduct(productId)
            return
        }
        val c = cartFlow.value
        cartFlow.value = c.copy(
            lines = c.lines.map { line ->
                if (line.product.id == productId) line.copy(qty = qty) else line
            }
        )
    }

    fun clearCart() {
        cartFlow.value = CartState()
    }

    fun holdCurrentCart() {
        val snapshot = cartFlow.value
        // The cart is captured before launching, so later edits do not leak into the held order.
        // An empty cart is never held.
        if (snapshot.lines.isEmpty()) return
        viewModelScope.launch {
            container.heldOrdersStore.hold(snapshot)
            // The cart is cleared only after hold returns, so if hold throws, the cart is kept.
            cartFlow.value = CartState()
            messageFlow.value = "Order held. You can recall it any time."
        }
    }

    fun recallHeldOrder(id: String) {
        viewModelScope.launch {
            // The lookup uses the last emitted state, so an id that state does not yet contain
            // returns silently.
            val held = _state.value.heldOrders.firstOrNull { it.id == id } ?: return@launch
            cartFlow.value = held.cart
            container.heldOrdersStore.remove(id)
            messageFlow.value = "Held order restored."
        }
    }

    fun deleteHeldOrder(id: String) {
        viewModelScope.launch { container.heldOrdersStore.remove(id) }
    }

    fun setCustomerName(name: String) {
        val c = cartFlow.value
        // Input is trimmed and a blank result is stored as null, so "  " becomes null and " x "
        // becomes "x". The phone and notes setters below do the same.
        val v = name.trim()
        cartFlow.value = c.copy(customerName = v.ifBlank { null })
    }

    fun setCustomerPhone(phone: String) {
        val c = cartFlow.value
        val v = phone.trim()
        cartFlow.value = c.copy(customerPhone = v.ifBlank { null })
    }

    fun setCartNotes(notes: String) {
        val c = cartFlow.value
        val v = notes.trim()
        cartFlow.value = c.copy(notes = v.ifBlank { null })
    }

    fun refresh() {
        // Setting the flag before launching makes the state show refreshing at once.
        refreshingFlow.value = true
        viewModelScope.launch {
            // Source.SERVER is the Firestore option to read from the server instead of the local
            // cache.
            val r = container.productRepository.refreshFromServer(Source.SERVER)
            if (r.isFailure) messageFlow.value = "Could not refresh products. Showing saved items."
            if (r.isSuccess) messageFlow.value = null
            refreshingFlow.value = false
        }
    }
}
