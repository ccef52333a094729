/*
 * Holds a catalog item as immutable values: prices as Long amounts, a status, and any bundle
 * components; only id, sku and name lack defaults.
 */
package welnoRix.pewang.company.data.model

/**
 * As a data class, equality compares every field, lists included, so items differing only in
 * updatedAt are unequal.
 */
data class Product(
    val id: String,
    val sku: String,
    val barcode: String? = null,
    val name: String,
    val department: String = "",
    val category: String = "",
    val shelfCode: String? = null,
    val costPrice: Long = 0L,
    val sellingPrice: Long = 0L,
    val minSellingPrice: Long? = null,
    val photoUrl: String? = null,
    val photoUrls: List<String> = emptyList(),
    val status: ProductStatus = ProductStatus.Active,
    val isBundle: Boolean = false,
    val bundleComponents: List<BundleComponent> = emptyList(),
    val tags: List<String> = emptyList(),
    val updatedAt: String = "",
    val createdAt: String = "",
)
