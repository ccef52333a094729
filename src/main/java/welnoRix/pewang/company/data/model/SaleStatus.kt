/*
 * Pairs each sale state with its wire string.
 */
package welnoRix.pewang.company.data.model

enum class SaleStatus(val wire: String) {
    Completed("completed"),
    Held("held"),
    Voided("voided"),
    QueuedOffline("queued-offline"),
    ;

    companion object {
        /**
         * Unknown or null values fall back to Completed instead of failing.
         */
        fun fromWire(value: String?): SaleStatus =
            entries.firstOrNull { it.wire == value } ?: Completed
    }
}
