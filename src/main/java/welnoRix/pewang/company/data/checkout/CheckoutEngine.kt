/*
 * Turns a sale's cart lines into stock requirements for each product. It indexes the catalogue by
 * id and by SKU, checks each line, then adds quantities into one map keyed by product id. A
 * product bought directly and also through a bundle therefore ends up in a single entry.
 */
package welnoRix.pewang.company.data.checkout

import welnoRix.pewang.company.data.model.Product
import welnoRix.pewang.company.data.model.ProductStatus
import welnoRix.pewang.company.data.model.Sale

/**
 * Aggregates the stock requirements for a cart, expanding bundles into their components.
 */
object CheckoutEngine {

    fun buildRequirements(sale: Sale, products: List<Product>): List<Requirement> {
        val productsById = products.associateBy { it.id }
        // Products with blank SKUs are left out, so their sibling list is just their own id.
        val siblingsBySku = products.filter { it.sku.isNotBlank() }
            .groupBy { it.sku }
            .mapValues { (_, items) -> items.map { it.id }.distinct() }

        // Primary id first, then every other product sharing the same SKU.
        fun siblingIds(primaryId: String, sku: String): List<String> {
            val sibs = siblingsBySku[sku].orEmpty()
            // linkedSetOf keeps insertion order and drops a repeat of primaryId. For example,
            // primary B with siblings [A, B] gives [B, A].
            return linkedSetOf(primaryId, *sibs.toTypedArray()).toList()
        }

        val acc = mutableMapOf<String, Requirement>()
        fun addRequirement(productId: String, sku: String, qty: Int) {
            val existing = acc[productId]
            // Each call rebuilds the entry and adds qty to the earlier total, so 2 then 3 gives 5.
            acc[productId] = Requirement(
                productId = productId,
                productIds = siblingIds(productId, sku),
                sku = sku,
                qty = (existing?.qty ?: 0) + qty,
            )
        }

        for (line in sale.items) {
            // The first bad line throws, so no partial list is returned.
            if (line.qty <= 0) {
                throw CheckoutError("INVALID_QTY", "Each cart line must have quantity above zero.")
            }
            val product = productsById[line.productId]
            if (product == null || product.status != ProductStatus.Active) {
                throw CheckoutError(
                    "INVALID_PRODUCT",
                    "One or more products are unavailable.",
                    details = line.sku,
                )
            }
            // A bundle with no components is counted as itself.
            if (product.isBundle && product.bundleComponents.isNotEmpty()) {
                for (component in product.bundleComponents) {
                    // Non-positive component quantities become 0 and are skipped. Otherwise 2 per
                    // bundle times 3 bundles gives 6.
                    val units = (component.quantity.takeIf { it > 0 } ?: 0) * line.qty
                    if (units > 0) {
                        addRequirement(component.productId, component.sku, units)
                    }
                }
            } else {
                addRequirement(line.productId, line.sku, line.qty)
            }
        }
        // mutableMapOf keeps insertion order, so ids come out in the order they were first seen.
        return acc.values.toList()
    }
}
