/*
 * Keeps the state of an admin product list: cached active products are paired with stock counts
 * fetched by id, then filtered by a text query. Four private flows hold the query, rows, loading
 * flag and message. One coroutine combines them into the single exposed state, so a change to any
 * of them republishes the whole state. A second coroutine rebuilds the rows on each cache
 * emission, and refreshStock re-fetches stock for the current rows on demand.
 */
package welnoRix.pewang.company.ui.screens

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import welnoRix.pewang.company.data.AppContainer
import welnoRix.pewang.company.data.repository.ProductAdminRow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

class ProductAdminViewModel(
    private val container: AppContainer,
) : ViewModel() {

    private val queryFlow = MutableStateFlow("")
    private val rowsFlow = MutableStateFlow<List<ProductAdminRow>>(emptyList())
    /**
     * Starts true, so the screen shows loading until the first cache emission has its stock
     * fetched.
     */
    private val loadingFlow = MutableStateFlow(true)
    private val messageFlow = MutableStateFlow<String?>(null)

    private val _state = MutableStateFlow(ProductAdminListState())
    val state: StateFlow<ProductAdminListState> = _state.asStateFlow()

    init {
        viewModelScope.launch {
            // All four inputs are StateFlows, so combine emits at once and again whenever any one
            // of them changes.
            combine(
                queryFlow,
                rowsFlow,
                loadingFlow,
                messageFlow,
            ) { query, rows, loading, message ->
                // Case-insensitive match on name, SKU or category
                val filtered =
                    if (query.isBlank()) {
                        rows
                    } else {
                        // For example, the query " Ab " becomes "ab" and matches the SKU "XAB-1".
                        val q = query.trim().lowercase()
                        rows.filter {
                            it.product.name.lowercase().contains(q) ||
                                it.product.sku.lowercase().contains(q) ||
                                it.product.category.lowercase().contains(q)
                        }
                    }
                ProductAdminListState(
                    loading = loading,
                    query = query,
                    rows = rows,
                    filtered = filtered,
                    message = message,
                )
            }.collect { _state.value = it }
        }
        viewModelScope.launch {
            // Each emission replaces every row, and a product with no entry in the stock map gets
            // stock 0.
            container.productRepository.observeCachedActive().collect { products ->
                loadingFlow.value = true
                val stockMap = container.productAdminRepository.fetchStockMap(products.map { it.id })
                rowsFlow.value =
                    products.map { p -> ProductAdminRow(p, stockMap[p.id] ?: 0) }
                loadingFlow.value = false
            }
        }
    }

    fun setQuery(q: String) {
        queryFlow.value = q
    }

    fun refreshStock() {
        viewModelScope.launch {
            val rows = rowsFlow.value
            // With no rows there is nothing to fetch, and the loading flag is left unchanged.
            if (rows.isEmpty()) return@launch
            loadingFlow.value = true
            val ids = rows.map { it.product.id }
            val stockMap = container.productAdminRepository.fetchStockMap(ids)
            // Applied to the rows as they are now, so a product list that changed meanwhile is kept;
            // only the stock of the products fetched here changes.
            rowsFlow.value = rowsFlow.value.map { r ->
                if (r.product.id in ids) ProductAdminRow(r.product, stockMap[r.product.id] ?: 0) else r
            }
            loadingFlow.value = false
        }
    }
}
