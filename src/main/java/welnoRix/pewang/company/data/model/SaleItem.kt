/*
 * One line of a sale: product, quantity, prices, a discount defaulting to zero, and total.
 */
package welnoRix.pewang.company.data.model

data class SaleItem(
    val productId: String,
    val sku: String,
    val name: String,
    val shelfCode: String? = null,
    val qty: Int,
    val unitPrice: Long,
    val costPrice: Long,
    val discountAmount: Long = 0,
    val total: Long,
)
