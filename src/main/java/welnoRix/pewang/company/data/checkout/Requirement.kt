/*
 * The stock needed for one product id, with its same-SKU sibling ids.
 */
package welnoRix.pewang.company.data.checkout

data class Requirement(
    val productId: String,
    val productIds: List<String>,
    val sku: String,
    val qty: Int,
)
