/*
 * Derives item count, pre-discount subtotal, discount sum and net total from the cart lines,
 * recomputing each on every read.
 */
package welnoRix.pewang.company.data.model

/** State keseluruhan cart yang sedang aktif */
data class CartState(
    val lines: List<CartLine> = emptyList(),
    val customerName: String? = null,
    val customerPhone: String? = null,
    val notes: String? = null,
) {
    val itemCount: Int get() = lines.sumOf { it.qty }
    val subtotal: Long get() = lines.sumOf { it.unitPrice * it.qty }
    val discountTotal: Long get() = lines.sumOf { it.discount }
    /**
     * Matches the sum of line totals: price 1000, qty 2, discount 300 gives 1700.
     */
    val total: Long get() = subtotal - discountTotal
}
