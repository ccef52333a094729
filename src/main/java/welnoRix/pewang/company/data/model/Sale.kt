/*
 * Holds one sale: its line items, Long money totals, the payment splits and change due, and a
 * status that defaults to Completed; timestamps are kept as strings.
 */
package welnoRix.pewang.company.data.model

data class Sale(
    val id: String,
    val checkoutIntentId: String,
    val receiptNo: String,
    val cashierId: String,
    val cashierName: String? = null,
    val items: List<SaleItem>,
    val subtotal: Long,
    val discountTotal: Long,
    val vatAmount: Long,
    val total: Long,
    val payments: List<PaymentSplit>,
    val changeDue: Long,
    val status: SaleStatus = SaleStatus.Completed,
    val customerPhone: String? = null,
    val customerName: String? = null,
    val notes: String? = null,
    val createdAt: String,
    val syncedAt: String? = null,
)
