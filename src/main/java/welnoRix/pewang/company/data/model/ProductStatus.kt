package welnoRix.pewang.company.data.model

/**
 * fromWire compares these strings exactly and case-sensitively; changing one alters parsing.
 */
enum class ProductStatus(val wire: String) {
    Active("active"),
    Discontinued("discontinued"),
    Draft("draft");

    companion object {
        // Unknown or missing wire values fall back to Active
        fun fromWire(value: String?): ProductStatus =
            entries.find { it.wire == value } ?: Active
    }
}
