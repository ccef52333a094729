/*
 * Pairs one payment method with its Long amount and an optional reference.
 */
package welnoRix.pewang.company.data.model

data class PaymentSplit(
    val method: PaymentMethod,
    val amount: Long,
    val reference: String? = null
)
