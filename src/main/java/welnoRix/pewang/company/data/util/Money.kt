/*
 * Converts between shilling amounts and Long cents, formats cents for display, parses typed
 * amounts and rounds up to whole billable shillings. Every formatter first divides by 100 into a
 * Double.
 */
package welnoRix.pewang.company.data.util

import java.text.NumberFormat
import java.util.Locale
import kotlin.math.ceil

/** Minor units: cents (KES). */
object Money {
    private val format = NumberFormat.getNumberInstance(Locale("en", "KE")).apply {
        minimumFractionDigits = 2
        maximumFractionDigits = 2
    }

    /** Kenya Shillings currency format, no decimals. */
    private val webPosReceipt = NumberFormat.getCurrencyInstance(Locale.forLanguageTag("en-KE")).apply {
        maximumFractionDigits = 0
        minimumFractionDigits = 0
    }

    /**
     * Rounds half up to the nearest cent, so 12.5 becomes 1250.
     */
    fun fromMajor(value: Double): Long = Math.round(100.0 * value)

    fun toMajor(minor: Long): Double = minor / 100.0

    /** KES amount as currency without decimals. */
    fun formatKesWebPos(minor: Long): String = webPosReceipt.format(toMajor(minor))

    fun formatKES(minor: Long): String = "KSh ${format.format(toMajor(minor))}"

    fun formatNumber(minor: Long): String = format.format(toMajor(minor))

    fun parseKesInput(text: String): Long? {
        val t = text.trim()
            .replace("KSh", "", ignoreCase = true)
            .replace(" ", "")
            .replace(",", "")
        if (t.isBlank()) return null
        // After KSh, spaces and commas are stripped, "KSh 1,250.50" parses as 1250.50 and returns
        // 125050. Text that is not a number returns null.
        val major = runCatching { t.toDouble() }.getOrNull() ?: return null
        return fromMajor(major)
    }

    /** Whole KES, rounded up to the next shilling and at least 1. */
    fun minorToBillableKesCeil(minor: Long): Int {
        // For example, 250 cents gives 3. Zero or negative cents give at most 0, which the next
        // line raises to 1.
        val kes = ceil(minor / 100.0).toInt()
        return kes.coerceAtLeast(1)
    }
}
