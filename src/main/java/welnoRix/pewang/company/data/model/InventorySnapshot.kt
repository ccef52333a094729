package welnoRix.pewang.company.data.model

/**
 * POS / inventory counter row.
 * @property shelfCode Shelf or aisle label.
 * @property damaged  Units flagged as damaged/defective.
 * @property state    POS state, "available" by default.
 */
data class InventorySnapshot(
    val id: String,
    val productId: String,
    val sku: String,
    val shelfCode: String,
    val available: Int,
    val reserved: Int = 0,
    val damaged: Int = 0,
    val state: String = "available",
    val updatedAt: String = ""
)
