package welnoRix.pewang.company.data.model

/** Komponen tunggal dalam bundle */
data class BundleComponent(
    val productId: String,
    val sku: String,
    val quantity: Int,
)
