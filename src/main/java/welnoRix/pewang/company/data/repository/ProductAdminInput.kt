package welnoRix.pewang.company.data.repository

/**
 * Write-side input for creating / editing a product. Prices are integer minor units (cents);
 * quantity is an integer count.
 */
data class ProductAdminInput(
    val name: String,
    val category: String,
    val costPriceMinor: Long,
    val sellingPriceMinor: Long,
    val quantity: Int,
)
