/*
 * Maps payment methods to and from their wire strings.
 */
package welnoRix.pewang.company.data.model

enum class PaymentMethod(val wire: String) {
    Cash("cash"), Mpesa("mpesa"), Card("card"), Mixed("mixed"), Bank("bank"), Cheque("cheque");
    companion object {
        /**
         * Unknown or null values fall back to Cash.
         */
        fun fromWire(value: String?): PaymentMethod = entries.find { it.wire == value } ?: Cash
    }
}
