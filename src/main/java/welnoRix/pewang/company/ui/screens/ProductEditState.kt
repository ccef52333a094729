/*
 * Holds the state of a screen that creates or edits a product. Prices and quantity are kept as raw
 * text, and photos are kept both as URL strings and as raw byte arrays.
 */
package welnoRix.pewang.company.ui.screens

/**
 * The defaults describe a new product that is still loading, with no id and no error. ByteArray
 * entries compare by reference, so two states whose photo arrays hold the same bytes but were
 * built separately are not equal.
 */
data class ProductEditState(
    val loading: Boolean = true,
    val isNew: Boolean = true,
    val productId: String? = null,
    val skuPreview: String = "Auto-generated when saved",
    val name: String = "",
    val category: String = "",
    val categorySuggestions: List<String> = emptyList(),
    val buyingPrice: String = "",
    val sellingPrice: String = "",
    val quantity: String = "",
    val photoUrls: List<String> = emptyList(),
    val pendingPhotoBytes: List<ByteArray> = emptyList(),
    val saving: Boolean = false,
    val saved: Boolean = false,
    val error: String? = null,
)
