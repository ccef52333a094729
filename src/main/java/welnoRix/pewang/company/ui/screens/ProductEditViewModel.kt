/*
 * Keeps the product form as one immutable ProductEditState in a StateFlow and replaces it by copy
 * on every change. The init coroutine loads category suggestions and, when an id is given, the
 * stored product. The setters edit text fields, and the photo methods stage JPEG bytes next to
 * already stored photo URLs under one shared cap. save validates a snapshot of the state, passes
 * it to the admin repository, and writes the result back into the same state.
 */
package welnoRix.pewang.company.ui.screens

import android.graphics.Bitmap

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import welnoRix.pewang.company.data.AppContainer
import welnoRix.pewang.company.data.repository.ProductAdminInput
import welnoRix.pewang.company.data.util.Money

import java.io.ByteArrayOutputStream

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Edits one product at a time: adds a new one when [productId] is null or blank,
 * otherwise loads and updates the existing one.
 */
class ProductEditViewModel(
    private val container: AppContainer,
    private val productId: String?,
) : ViewModel() {

    private val _state = MutableStateFlow(ProductEditState(isNew = productId.isNullOrBlank()))
    val state: StateFlow<ProductEditState> = _state.asStateFlow()

    init {
        viewModelScope.launch {
            // Categories are fetched before branching, so suggestions appear when adding, when
            // editing, and when the product is not found.
            val categories = container.productRepository.distinctCategories()
            if (productId.isNullOrBlank()) {
                _state.update { it.copy(loading = false, categorySuggestions = categories) }
                return@launch
            }
            val existing = container.productAdminRepository.loadProduct(productId)
            // A missing product keeps isNew false, because the id given to the constructor was not
            // blank, and only adds the error.
            if (existing == null) {
                _state.update {
                    it.copy(
                        loading = false,
                        categorySuggestions = categories,
                        error = "Product not found on this device. Try refreshing the catalog first.",
                    )
                }
                return@launch
            }
            // Prices come back as stored minor units and are shown through Money.formatNumber.
            // save turns them back into minor units with Money.parseKesInput.
            _state.update {
                it.copy(
                    loading = false,
                    isNew = false,
                    productId = existing.product.id,
                    skuPreview = existing.product.sku,
                    name = existing.product.name,
                    category = existing.product.category,
                    categorySuggestions = categories,
                    buyingPrice = Money.formatNumber(existing.product.costPrice),
                    sellingPrice = Money.formatNumber(existing.product.sellingPrice),
                    quantity = existing.quantity.toString(),
                    photoUrls = existing.product.photoUrls.ifEmpty {
                        // Falls back to the single photoUrl when the list is empty. A null
                        // photoUrl gives an empty list.
                        listOfNotNull(existing.product.photoUrl)
                    },
                )
            }
        }
    }

    /**
     * Every setter clears error, so a validation message disappears as soon as the user edits a
     * field.
     */
    fun setName(v: String) = _state.update { it.copy(name = v, error = null) }
    fun setCategory(v: String) = _state.update { it.copy(category = v, error = null) }
    fun setBuyingPrice(v: String) = _state.update { it.copy(buyingPrice = v, error = null) }
    fun setSellingPrice(v: String) = _state.update { it.copy(sellingPrice = v, error = null) }
    /**
     * Because only digits remain, input like "1a2" becomes "12", and save's toIntOrNull fails only
     * on an empty field or a number too large for Int.
     */
    fun setQuantity(v: String) {
        // Keep only the digits of the input.
        _state.update { it.copy(quantity = v.filter { c -> c.isDigit() }, error = null) }
    }

    /** Stage a newly taken or chosen photo as JPEG bytes. */
    fun setPhotoFromBitmap(bitmap: Bitmap) {
        // use closes the stream after compressing at quality 85.
        val bytes = ByteArrayOutputStream().use { out ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out)
            out.toByteArray()
        }
        addNewPhoto(bytes)
    }

    /** Stage a photo given as raw bytes. */
    fun setPhotoFromBytes(bytes: ByteArray) = addNewPhoto(bytes)

    private fun addNewPhoto(bytes: ByteArray) {
        // Empty byte arrays are ignored.
        if (bytes.isEmpty()) return
        // The cap counts retained URLs and pending bytes together. With 5 URLs and 3 pending
        // photos the state is returned unchanged and the photo is dropped without an error.
        _state.update { s ->
            if (s.photoUrls.size + s.pendingPhotoBytes.size >= MAX_PHOTOS) s
            else s.copy(
                pendingPhotoBytes = s.pendingPhotoBytes + bytes,
                error = null,
            )
        }
    }

    /** Stage several photos at once (up to [MAX_PHOTOS] total). */
    fun setPhotosFromBytes(images: List<ByteArray>) {
        if (images.isEmpty()) return
        _state.update { s ->
            val room = (MAX_PHOTOS - s.photoUrls.size - s.pendingPhotoBytes.size).coerceAtLeast(0)
            // Empty arrays are removed before take, so they use up none of the room.
            val accepted = images
                .filter { it.isNotEmpty() }
                .take(room)
            s.copy(
                pendingPhotoBytes = s.pendingPhotoBytes + accepted,
                error = null,
            )
        }
    }

    /**
     * The index runs over one combined list, retained URLs first and then pending bytes. With 3
     * URLs, index 4 removes pending photo 1. An index past both lists matches nothing and leaves
     * both lists as they are.
     */
    fun removePhotoAt(index: Int) {
        _state.update { s ->
            val existingCount = s.photoUrls.size
            when {
                index < 0 -> s
                index < existingCount ->
                    s.copy(photoUrls = s.photoUrls.filterIndexed { i, _ -> i != index })
                else -> {
                    val pendingIndex = index - existingCount
                    s.copy(
                        pendingPhotoBytes = s.pendingPhotoBytes.filterIndexed { i, _ -> i != pendingIndex },
                    )
                }
            }
        }
    }

    fun save(onDone: () -> Unit) {
        val cur = _state.value
        // Returns at once while a save is running, so a second tap cannot submit twice.
        if (cur.saving) return

        // The checks run in order. The first one that fails sets its message and returns before
        // saving is set.
        val name = cur.name.trim()
        if (name.isBlank()) {
            _state.update { it.copy(error = "Enter the product name.") }
            return
        }
        val category = cur.category.trim()
        if (category.isBlank()) {
            _state.update { it.copy(error = "Enter a category (e.g. Drinks, Snacks).") }
            return
        }
        val cost = Money.parseKesInput(cur.buyingPrice)
        if (cost == null) {
            _state.update { it.copy(error = "Enter a valid buying price.") }
            return
        }
        val sell = Money.parseKesInput(cur.sellingPrice)
        if (sell == null) {
            _state.update { it.copy(error = "Enter a valid selling price.") }
            return
        }
        val qty = cur.quantity.toIntOrNull()
        if (qty == null || qty < 0) {
            _state.update { it.copy(error = "Enter how many items are in stock.") }
            return
        }

        // saving is set before the coroutine starts, so a call made while the save is in flight
        // stops at the guard above.
        _state.update { it.copy(saving = true, error = null) }
        viewModelScope.launch {
            // With no active cashier the id becomes an empty string. The name is passed on even if
            // it is null.
            val actorId = container.sessionStore.activeCashierIdFlow.first().orEmpty()
            val actorName = container.sessionStore.activeCashierNameFlow.first()
            // Uses the snapshot taken at the start. A null productId in it asks the repository to
            // create a product, and edits made during the save are not sent.
            val result = container.productAdminRepository.saveProduct(
                existingProductId = cur.productId,
                input = ProductAdminInput(
                    name = name,
                    category = category,
                    costPriceMinor = cost,
                    sellingPriceMinor = sell,
                    quantity = qty,
                ),
                retainedPhotoUrls = cur.photoUrls,
                newPhotoBytes = cur.pendingPhotoBytes,
                actorId = actorId,
                actorName = actorName,
            )
            result
                .onSuccess { saved ->
                    _state.update {
                        // Taking the saved id and SKU means a later save updates this product
                        // instead of creating another. The uploaded photos now appear among the
                        // URLs, so the pending list is cleared.
                        it.copy(
                            saving = false,
                            saved = true,
                            productId = saved.id,
                            skuPreview = saved.sku,
                            quantity = qty.toString(),
                            photoUrls = saved.photoUrls.ifEmpty { listOfNotNull(saved.photoUrl) },
                            pendingPhotoBytes = emptyList(),
                        )
                    }
                    onDone()
                }
                .onFailure { e ->
                    _state.update {
                        // On failure the pending photos and fields stay as they were, so saving
                        // again resends them.
                        it.copy(saving = false, error = e.message ?: "Could not save product.")
                    }
                }
        }
    }

    companion object {
        private const val MAX_PHOTOS = 8
    }
}
