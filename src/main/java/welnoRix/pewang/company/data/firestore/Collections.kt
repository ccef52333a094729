/*
 * Holds the Firestore collection names, each built at compile time by putting one shared prefix
 * before a base name. All of this store's collections therefore share a common namespace.
 * STORE_CONFIG_DOC_ID sits outside the object as a document id.
 */
package welnoRix.pewang.company.data.firestore

/** Firestore collection names. */
object Collections {
    /**
     * Changing PREFIX renames every collection below at once.
     */
    private const val PREFIX = "hazmy_"

    const val Products = "${PREFIX}products"
    const val InventorySnapshot = "${PREFIX}inventory_snapshot"
    const val InventoryMovements = "${PREFIX}inventory_movements"
    const val Sales = "${PREFIX}sales"
    const val SaleItems = "${PREFIX}sale_items"
    const val DailySalesSummary = "${PREFIX}daily_sales_summary"
    const val CheckoutIntents = "${PREFIX}checkout_intents"
    const val Settings = "${PREFIX}settings"
    const val Users = "${PREFIX}users"
    const val ActivityLogs = "${PREFIX}activity_logs"
}

const val STORE_CONFIG_DOC_ID = "store_config"
