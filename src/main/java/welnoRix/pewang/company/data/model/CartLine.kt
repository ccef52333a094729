package welnoRix.pewang.company.data.model

/** Item dalam shopping cart */
data class CartLine(
    val product: Product,
    val qty: Int,
    val unitPriceOverride: Long? = null,  // null = guna product.sellingPrice (default)
    val discount: Long = 0L,
) {
    val unitPrice: Long get() = unitPriceOverride ?: product.sellingPrice
    /**
     * Discount is taken once per line, not per unit: 2 × 500 − 100 = 900.
     */
    val lineTotal: Long get() = (unitPrice * qty) - discount
}
