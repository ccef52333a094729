/*
 * Builds identifiers and time strings: prefixed ids from base-36 epoch milliseconds plus random
 * characters, UTC ISO-8601 timestamps, receipt numbers and lowercase hex SHA-256 digests.
 */
package welnoRix.pewang.company.data.util

import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.random.Random

object Ids {
    private const val ALPHABET = "abcdefghijklmnopqrstuvwxyz0123456789"

    fun makeId(prefix: String): String {
        val t = System.currentTimeMillis().toString(36)
        // Six characters from the 36-symbol alphabet; ids made in the same millisecond differ only
        // here, as in "sale_<time>_k3x9q1".
        val r = (1..6).map { ALPHABET.random() }.joinToString("")
        return "${prefix}_${t}_${r}"
    }

    fun nowIso(): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }.format(Date())

    fun receiptNumber(): String {
        val df = SimpleDateFormat("yyMMddHHmmss", Locale.US)
        // Uses the device's default time zone, unlike nowIso, then appends a random number from 10
        // to 98.
        return "R" + df.format(Date()) + Random.nextInt(10, 99)
    }

    fun sha256Hex(input: String): String {
        val bytes = MessageDigest.getInstance("SHA-256").digest(input.toByteArray(Charsets.UTF_8))
        return bytes.joinToString(separator = "") { "%02x".format(it) }
    }
}
