package welnoRix.pewang.company.data.model

/** Held order untuk park sales (POS) */
data class HeldOrder(
    val id: String,
    val createdAt: String,
    val cart: CartState,
)
