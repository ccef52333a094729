/*
 * Turns a sale and the store settings into one ESC/POS byte stream for a thermal printer, and also
 * builds a printer test slip and batches of price labels. buildReceipt takes the paper width (32
 * or 42 chars) from the config and sizes every row to it. It then writes the header, info rows,
 * item table, totals, payments, policy and footer in that order. Every byte goes through the text
 * and byte helpers into a ByteArrayOutputStream. Alignment and bold are switched on just before a
 * piece and back off right after, so each section starts from left-aligned normal text; amounts
 * arrive in minor units and print as rounded whole units.
 */
package welnoRix.pewang.company.printing

import welnoRix.pewang.company.data.model.Sale
import welnoRix.pewang.company.data.model.SaleItem
import welnoRix.pewang.company.data.model.StoreConfig
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToLong

/**
 * ESC/POS receipt builder (58mm = 32 cols, 80mm = 42 cols).
 */
object EscPos {
    private const val ESC: Byte = 0x1B
    private const val GS: Byte = 0x1D

    private const val LINE_WIDTH_58MM = 32
    private const val LINE_WIDTH_80MM = 42

    /**
     * Any thermalPaperWidth other than "80", including "58" or an unexpected value, gets 32
     * columns.
     */
    private fun lineWidthChars(config: StoreConfig): Int =
        if (config.thermalPaperWidth == "80") LINE_WIDTH_80MM else LINE_WIDTH_58MM

    /** Compact Item / Qty / Price / Total widths for thermal rolls. */
    private data class Cols(val name: Int, val qty: Int, val unit: Int, val total: Int)

    /**
     * Widths plus the three separating spaces fill the line exactly: 12+3+7+7+3 = 32 and
     * 19+3+8+9+3 = 42.
     */
    private fun columnSizes(w: Int): Cols =
        if (w <= LINE_WIDTH_58MM) {
            Cols(12, 3, 7, 7)
        } else {
            Cols(19, 3, 8, 9)
        }

    /**
     * Trims first, then cuts. When more than three chars fit, the tail becomes "...", so
     * "Chocolate Biscuits" at 10 gives "Chocola...". At 3 or fewer it is a plain cut, and a zero
     * or negative width yields "".
     */
    private fun truncateReceiptLabel(text: String, maxChars: Int): String {
        val t = text.trim()
        if (maxChars <= 0) return ""
        if (t.length <= maxChars) return t
        if (maxChars <= 3) return t.take(maxChars)
        return t.take(maxChars - 3) + "..."
    }

    /**
     * Product label for the item column: truncated to roughly two column widths and
     * word-wrapped to the column width.
     */
    private fun thermalItemNameFragments(raw: String, nameColWidth: Int): List<String> {
        // Caps the name at two column widths minus room for the ellipsis: width 12 gives cap 21,
        // width 19 gives 35. maxOf keeps the cap at least one column wide for tiny widths.
        val cap = maxOf(nameColWidth, nameColWidth * 2 - 3)
        val s = truncateReceiptLabel(raw, cap)
        // wrap can still yield more than two fragments when word breaks fall early.
        // appendItemBlock prints all but the last fragment on lines of their own.
        return wrap(s, nameColWidth)
    }

    /** Numeric Item / QTY / Price / Total row (name chunk is the last fragment on wrap). */
    private fun itemTableRow(
        nameFragment: String,
        qty: Int,
        unitMinor: Long,
        lineMinor: Long,
        cols: Cols,
    ): String {
        val q = qty.toString()
        val u = formatAmtTable(unitMinor)
        val t = formatAmtTable(lineMinor)
        // A qty or amount wider than its cell takes the room from the name cell, so the row still
        // fits the line and no digit is cut off.
        val over = maxOf(0, q.length - cols.qty) + maxOf(0, u.length - cols.unit) + maxOf(0, t.length - cols.total)
        // On 58mm a line total of "1,250,000" is 9 chars, 2 over its 7-char cell, so the name cell
        // shrinks to 10 and the row stays 32 wide. coerceAtLeast keeps padEnd from getting a
        // negative width.
        val nameWidth = (cols.name - over).coerceAtLeast(0)
        // take followed by padEnd yields exactly nameWidth chars, so the numeric cells line up
        // under the header.
        val nameCell = nameFragment.take(nameWidth).padEnd(nameWidth)
        val qtyCell = q.padStart(cols.qty)
        val uCell = u.padStart(cols.unit)
        val tCell = t.padStart(cols.total)
        return "$nameCell $qtyCell $uCell $tCell"
    }

    private fun headerTableRow(cols: Cols): String {
        // "ITEM" fits both layouts, so truncation only matters for a name column narrower than 4.
        val ln = truncateReceiptLabel("ITEM", cols.name).padEnd(cols.name)
        val qty = "QTY".padStart(cols.qty)
        val unit = "PRICE".padStart(cols.unit)
        val tot = "TOTAL".padStart(cols.total)
        return "$ln $qty $unit $tot"
    }

    private fun appendItemBlock(
        out: ByteArrayOutputStream,
        item: SaleItem,
        cols: Cols,
        w: Int,
        showCodes: Boolean,
    ) {
        // wrap never returns an empty list, and the guard below still keeps last() from throwing
        // on an empty result.
        var nameParts = thermalItemNameFragments(item.name, cols.name)
        if (nameParts.isEmpty()) nameParts = listOf("")
        // Every fragment but the last gets its own full-width line; the last one shares the
        // numeric row.
        for (li in 0 until nameParts.lastIndex) {
            text(out, nameParts[li].take(w).padEnd(w))
            byte(out, 10)
        }
        // Table row: last name fragment beside QTY/unit/line (not the full-width name above it).
        text(out, itemTableRow(
            nameParts.last(),
            item.qty,
            item.unitPrice,
            item.total,
            cols,
        ).take(w))
        byte(out, 10)
        // SKU and shelf lines print only when codes are enabled and each value is non-blank after
        // trimming. shelfCode may be null; sku is used as non-null.
        if (showCodes) {
            item.sku.trim().takeIf { it.isNotEmpty() }?.let { sku ->
                text(out, "  # $sku".take(w))
                byte(out, 10)
            }
            item.shelfCode?.trim()?.takeIf { it.isNotEmpty() }?.let { shelf ->
                text(out, "  shelf $shelf".take(w))
                byte(out, 10)
            }
        }
    }

    private fun normalizeDigits(v: String): String = v.filter { it.isDigit() }

    private fun receiptContactNumbers(config: StoreConfig): List<String> {
        // The WhatsApp number comes first, so it gets the "Tel / WhatsApp" label. When it is
        // missing, the support phone takes index 0 and that label.
        val raw = listOfNotNull(
            config.whatsappNumber?.trim()?.takeIf { it.isNotEmpty() },
            config.pewang.supportPhone?.trim()?.takeIf { it.isNotEmpty() },
        )
        val seen = linkedSetOf<String>()
        // Compares by digits only, so one number written with spaces, dashes or a plus sign prints
        // once, and entries with no digits are dropped. The printed text keeps the original
        // formatting.
        return raw.filter { r ->
            val d = normalizeDigits(r)
            if (d.isEmpty() || d in seen) false else {
                seen.add(d)
                true
            }
        }
    }

    private fun receiptContactLineLabel(index: Int): String =
        if (index == 0) "Tel / WhatsApp" else "Tel"

    /** Splits a VAT-inclusive amount into net and VAT parts. */
    private fun splitInclusiveToNetAndVat(minorInclusive: Long, vatPct: Double): Pair<Long, Long> {
        // Negative amounts are clamped to zero before splitting.
        val gross = maxOf(0L, minorInclusive)
        if (vatPct <= 0 || gross <= 0L) return gross to 0L
        // Backs VAT out of a gross price: 11600 minor at 16% gives 11600*16/116 = 1600 VAT and
        // 10000 net. Net is gross minus the rounded VAT, so the two parts add back to the gross.
        val vatMinor = (gross * vatPct / (100.0 + vatPct)).roundToLong()
        val netMinor = gross - vatMinor
        return netMinor to vatMinor
    }

    private fun formatVatPctLabel(vatPct: Double): String {
        val r = vatPct.roundToLong()
        // Whole percentages print without decimals, so 16.0 gives "16". Others lose trailing zeros
        // from toString, so 7.5 stays "7.5".
        return if (abs(vatPct - r) < 1e-9) r.toString() else vatPct.toString().trimEnd('0').trimEnd('.')
    }

    private val receiptDateFmt = DateTimeFormatter.ofPattern("d MMM yyyy, HH:mm", Locale.UK)

    private fun formatReceiptDateTime(iso: String): String {
        // Input that cannot be parsed is printed as-is, with the T replaced by a space and the
        // text cut to 22 chars.
        val z = parseIsoToZoned(iso) ?: return iso.replace('T', ' ').take(22)
        return z.format(receiptDateFmt)
    }

    /**
     * Tries three shapes in turn. Text with an explicit offset keeps that offset, an instant
     * ending in Z is shown in the device zone, and a bare local timestamp is read as device-local.
     */
    private fun parseIsoToZoned(iso: String): ZonedDateTime? {
        val s = iso.trim()
        return try {
            OffsetDateTime.parse(s).toZonedDateTime()
        } catch (_: Exception) {
            try {
                Instant.parse(s).atZone(ZoneId.systemDefault())
            } catch (_: Exception) {
                try {
                    // Drops fractional seconds and a trailing Z and keeps at most seconds
                    // precision. Under 16 chars there is not even date, hour and minute, so it
                    // returns null instead of parsing.
                    val noFrac = s.substringBefore('.').removeSuffix("Z").take(19)
                    if (noFrac.length < 16) null else LocalDateTime.parse(
                        noFrac,
                        DateTimeFormatter.ISO_LOCAL_DATE_TIME,
                    ).atZone(ZoneId.systemDefault())
                } catch (_: Exception) {
                    null
                }
            }
        }
    }

    /**
     * Writes one line, not a wrapped block: text past w is cut, so callers wrap first. Blank input
     * prints nothing, not even a line feed.
     */
    private fun centeredNormalLines(s: String, w: Int, out: ByteArrayOutputStream) {
        val t = s.trim().take(w)
        if (t.isEmpty()) return
        // Centers this line only; alignment returns to left after the line feed, so later rows are
        // unaffected.
        byte(out, ESC, 0x61, 1)
        text(out, t)
        byte(out, 10)
        byte(out, ESC, 0x61, 0)
    }

    private fun sectionTitle(title: String, w: Int, out: ByteArrayOutputStream) {
        // The leading line feed leaves a blank line between the section title and what came
        // before.
        byte(out, 10)
        byte(out, ESC, 0x61, 1)
        byte(out, ESC, 0x45, 1)
        text(out, title.take(w))
        byte(out, ESC, 0x45, 0)
        byte(out, ESC, 0x61, 0)
        byte(out, 10)
    }

    /**
     * The rule is capped at 48 dashes; at 32 or 42 columns it spans the full width.
     */
    private fun hr(w: Int): String = "-".repeat(minOf(w, 48))

    private fun lrLine(label: String, value: String, w: Int): String {
        val gap = 1
        val v = value.take(w)
        // One space is reserved between label and value, and the value wins when both don't fit.
        // With w 32 and a 20-char value, the label gets at most 11 chars, then padding pushes the
        // value flush right.
        val maxLabel = maxOf(w - v.length - gap, 0)
        val l = label.take(maxLabel)
        val pad = maxOf(w - l.length - v.length, 0)
        return l + " ".repeat(pad) + v
    }

    /** Label + right bold value, same visual width as one line (e.g. Receipt #). */
    private fun lrLineRightBold(out: ByteArrayOutputStream, label: String, boldValue: String, w: Int) {
        val gap = 1
        val v = boldValue.take(w)
        val maxLabel = maxOf(w - v.length - gap, 0)
        val l = label.take(maxLabel)
        val pad = maxOf(w - l.length - v.length, 0)
        // Same layout arithmetic as lrLine, but written in pieces so that only the value sits
        // inside bold on/off.
        text(out, l)
        text(out, " ".repeat(pad))
        byte(out, ESC, 0x45, 1)
        text(out, v)
        byte(out, ESC, 0x45, 0)
    }

    private fun wrap(text: String, width: Int): List<String> {
        // Splits on any run of whitespace, so repeated spaces and newlines collapse into single
        // spaces.
        val words = text.split(Regex("\\s+")).filter { it.isNotEmpty() }
        val lines = mutableListOf<String>()
        var cur = ""
        for (word in words) {
            val next = if (cur.isEmpty()) word else "$cur $word"
            // Greedy fill: words join the current line while it stays within width.
            if (next.length <= width) cur = next
            else {
                if (cur.isNotEmpty()) lines.add(cur)
                if (word.length <= width) cur = word
                else {
                    // A word longer than the width is hard-split into width-sized chunks, each on
                    // its own line. "ABCDEFGHIJKLMNO" at 12 gives "ABCDEFGHIJKL" and "MNO", and
                    // the next word starts a fresh line.
                    var i = 0
                    while (i < word.length) {
                        lines.add(word.substring(i, minOf(i + width, word.length)))
                        i += width
                    }
                    cur = ""
                }
            }
        }
        if (cur.isNotEmpty()) lines.add(cur)
        // Empty or all-space text gives one empty line, so callers get at least one element.
        return if (lines.isEmpty()) listOf("") else lines
    }

    private fun formatAmtTable(minor: Long): String {
        // Minor units are rounded to whole units, not truncated: 125050 becomes 1250.5 and prints
        // "1,251". Locale.US fixes the comma grouping whatever the device locale.
        val whole = (minor / 100.0).roundToLong()
        return String.format(Locale.US, "%,d", whole)
    }

    private fun formatKesAscii(minor: Long): String {
        val whole = (minor / 100.0).roundToLong()
        val s = String.format(Locale.US, "%,d", whole)
        // Same rounding as formatAmtTable plus a currency prefix, so receipt totals show no cents.
        return "Ksh $s"
    }

    /**
     * Known wire values map to fixed labels regardless of case. Anything else is upper-cased with
     * underscores turned into spaces.
     */
    private fun paymentLabel(wire: String): String = when (wire.lowercase(Locale.US)) {
        "mpesa" -> "M-PESA"
        "cash" -> "CASH"
        "card" -> "CARD"
        "mixed" -> "MIXED"
        else -> wire.uppercase(Locale.US).replace('_', ' ')
    }

    /**
     * Returns the whole print job as bytes; nothing is sent to a printer here. Passing autoCut
     * false leaves the paper uncut after the trailing feeds.
     */
    fun buildReceipt(sale: Sale, config: StoreConfig, autoCut: Boolean = true): ByteArray {
        val out = ByteArrayOutputStream()
        val w = lineWidthChars(config)
        val cols = columnSizes(w)
        val showCodes = config.receiptShowProductCodes

        byte(out, ESC, 0x40) // init
        byte(out, ESC, 0x74, 0) // code page 0

        // Store title — compact, centered
        byte(out, ESC, 0x61, 1)
        byte(out, ESC, 0x21, 0x18) // emphasized + double height
        byte(out, ESC, 0x45, 1)
        // The store name is cut to 22 chars even on 80mm paper and printed bold in the size mode
        // set above.
        text(out, config.storeName.take(minOf(w, 22)))
        byte(out, ESC, 0x45, 0)
        // The size mode is cleared before the line feed, so the next lines print at normal size.
        byte(out, ESC, 0x21, 0)
        byte(out, 10)

        config.receiptHeaderSubtitle?.trim()?.takeIf { it.isNotBlank() }?.let { centeredNormalLines(it, w, out) }
        receiptContactNumbers(config).forEachIndexed { index, num ->
            centeredNormalLines("${receiptContactLineLabel(index)}  $num", w, out)
        }
        config.storeLocation?.trim()?.takeIf { it.isNotBlank() }?.let { loc ->
            for (line in wrap(loc, w)) {
                centeredNormalLines(line, w, out)
            }
        }
        config.receiptTaxPin?.trim()?.takeIf { it.isNotBlank() }?.let { pin ->
            centeredNormalLines("PIN $pin", w, out)
        }

        // Returns to left alignment for the info rows even when no centered header line ran.
        byte(out, ESC, 0x61, 0)
        text(out, hr(w))
        byte(out, 10)
        lrLineRightBold(out, "Receipt #:", sale.receiptNo, w)
        byte(out, 10)
        text(out, lrLine("Date", formatReceiptDateTime(sale.createdAt), w))
        byte(out, 10)
        // Falls back to the cashier id when no name is stored; either one is cut to 24 chars.
        text(out, lrLine("Cashier", (sale.cashierName ?: sale.cashierId).take(24), w))
        byte(out, 10)
        sale.customerName?.trim()?.takeIf { it.isNotBlank() }?.let { cust ->
            text(out, lrLine("Customer", cust.take(22), w))
            byte(out, 10)
        }
        sale.customerPhone?.trim()?.takeIf { it.isNotBlank() }?.let { phone ->
            text(out, lrLine("Phone", phone.take(24), w))
            byte(out, 10)
        }

        // The bold header row sits between two rules and uses the same column widths as every item
        // row.
        sectionTitle("LINE ITEMS", w, out)
        text(out, hr(w))
        byte(out, 10)
        byte(out, ESC, 0x45, 1)
        text(out, headerTableRow(cols))
        byte(out, ESC, 0x45, 0)
        byte(out, 10)
        text(out, hr(w))
        byte(out, 10)

        for (item in sale.items) {
            appendItemBlock(out, item, cols, w, showCodes)
        }

        text(out, hr(w))
        byte(out, 10)

        val vatPct = config.vatPct
        // With VAT set, the VAT-inclusive subtotal is shown split into net and VAT; otherwise a
        // single subtotal line prints.
        if (vatPct > 0) {
            val (net, vat) = splitInclusiveToNetAndVat(sale.subtotal, vatPct)
            text(out, lrLine("SUBTOTAL excl. VAT", formatKesAscii(net), w))
            byte(out, 10)
            text(out, lrLine("VAT ${formatVatPctLabel(vatPct)}%", formatKesAscii(vat), w))
            byte(out, 10)
        } else {
            text(out, lrLine("SUBTOTAL", formatKesAscii(sale.subtotal), w))
            byte(out, 10)
        }
        if (sale.discountTotal > 0) {
            text(out, lrLine("Discount", "-${formatKesAscii(sale.discountTotal)}", w))
            byte(out, 10)
        }
        if (vatPct > 0) {
            // VAT is split again from the final total, so after a discount this figure differs
            // from the VAT line above. At 16%, a subtotal of 11600 and a total of 10440 give 1600
            // and 1440.
            val (_, totalVat) = splitInclusiveToNetAndVat(sale.total, vatPct)
            text(out, lrLine("VAT in total", formatKesAscii(totalVat), w))
            byte(out, 10)
        }
        byte(out, ESC, 0x45, 1)
        text(out, lrLine("TOTAL", formatKesAscii(sale.total), w))
        byte(out, ESC, 0x45, 0)
        byte(out, 10)

        sectionTitle("PAYMENT", w, out)
        text(out, hr(w))
        byte(out, 10)
        // Each payment prints its method and amount, plus its reference when non-blank, so a split
        // payment lists every part in turn.
        for (p in sale.payments) {
            text(out, lrLine("Payment", paymentLabel(p.method.wire), w))
            byte(out, 10)
            text(out, lrLine("Amount", formatKesAscii(p.amount), w))
            byte(out, 10)
            p.reference?.trim()?.takeIf { it.isNotBlank() }?.let { ref ->
                text(out, lrLine("Transaction ID", ref.take(24), w))
                byte(out, 10)
            }
        }
        // The change line appears only when the amount is positive.
        if (sale.changeDue > 0) {
            text(out, lrLine("Change", formatKesAscii(sale.changeDue), w))
            byte(out, 10)
        }

        val policy = config.receiptReturnPolicy?.trim()?.takeIf { it.isNotBlank() }
        if (policy != null) {
            sectionTitle("RETURN POLICY", w, out)
            text(out, hr(w))
            byte(out, 10)
            // The author's line breaks are kept, blank lines are skipped, and each remaining line
            // is word-wrapped to the paper width.
            policy.split(Regex("\\n+")).forEach { line ->
                val t = line.trim()
                if (t.isEmpty()) return@forEach
                for (wl in wrap(t, w)) {
                    text(out, wl.take(w))
                    byte(out, 10)
                }
            }
        }

        config.receiptFooter?.trim()?.takeIf { it.isNotBlank() }?.let { f ->
            byte(out, 10)
            text(out, hr(w))
            byte(out, 10)
            byte(out, ESC, 0x61, 1)
            for (line in wrap(f, w)) {
                text(out, line)
                byte(out, 10)
            }
            byte(out, ESC, 0x61, 0)
        }

        byte(out, 10)
        byte(out, 10)
        byte(out, 10)

        if (autoCut) byte(out, GS, 0x56, 0) // full cut
        return out.toByteArray()
    }

    /**
     * Uses the fixed 58mm width and a fixed fallback title when storeName is null or blank; no
     * store config is read.
     */
    fun buildTest(storeName: String?, autoCut: Boolean = true): ByteArray {
        val out = ByteArrayOutputStream()
        byte(out, ESC, 0x40)
        byte(out, ESC, 0x61, 1)
        byte(out, ESC, 0x45, 1)
        text(out, "PRINTER TEST")
        byte(out, 10)
        byte(out, ESC, 0x45, 0)
        text(out, (storeName?.takeIf { it.isNotBlank() } ?: "Hazmy").take(LINE_WIDTH_58MM))
        byte(out, 10)
        text(out, "XP-P503A / 58mm OK")
        byte(out, 10)
        // Stamps the device's current local time, so each test slip shows when it was printed.
        text(out, SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date()).take(LINE_WIDTH_58MM))
        byte(out, 10)
        byte(out, 10)
        byte(out, 10)
        if (autoCut) byte(out, GS, 0x56, 0)
        return out.toByteArray()
    }

    /** Batch price tags, printed in groups of two separated by a dashed line. */
    fun buildPriceLabels(
        labels: List<PriceLabelPrintItem>,
        config: StoreConfig,
        storeName: String?,
        autoCut: Boolean = true,
    ): ByteArray {
        val out = ByteArrayOutputStream()
        val w = lineWidthChars(config)
        // A non-blank storeName argument overrides the configured store name; the title is cut to
        // the line width.
        val title = (storeName?.takeIf { it.isNotBlank() } ?: config.storeName).take(w)

        // Each label is repeated copies times, with zero or negative counts printing once. Every
        // repeat carries copies = 1.
        val expanded = labels.flatMap { item ->
            val copies = maxOf(item.copies, 1)
            List(copies) { item.copy(copies = 1) }
        }

        // Labels are grouped in pairs; the last group holds a single label when the total is odd.
        val rows: List<List<PriceLabelPrintItem>> = expanded.chunked(2)

        byte(out, ESC, 0x40)
        byte(out, ESC, 0x74, 0)
        byte(out, ESC, 0x61, 0)

        rows.forEachIndexed { rowIndex, rowItems ->
            rowItems.forEach { item ->
                val bmp = ThermalPriceLabelRenderer.renderLabel(item, config, title)
                // try/finally recycles the bitmap even when appending the raster throws.
                try {
                    ThermalPriceLabelRenderer.appendRaster(out, bmp)
                } finally {
                    bmp.recycle()
                }
                // The label's QR value is printed centered under its raster by the printer itself.
                byte(out, ESC, 0x61, 1)
                appendQrCode(out, item.qrValue)
                byte(out, ESC, 0x61, 0)
                byte(out, 10)
            }
            // The dashed separator goes only between groups, never after the last one.
            if (rowIndex < rows.lastIndex) {
                text(out, "-".repeat(minOf(w, 32)))
                byte(out, 10)
            }
        }

        byte(out, 10)
        if (autoCut) byte(out, GS, 0x56, 0)
        return out.toByteArray()
    }

    /**
     * Keeps tab, CR, LF and printable ASCII, and turns every other char into '?'. One char
     * therefore maps to one byte, so the column widths hold.
     */
    private fun text(out: ByteArrayOutputStream, s: String) {
        val ascii = s.map { c ->
            when {
                c == '\n' || c == '\r' || c == '\t' -> c
                c.code in 32..126 -> c
                else -> '?'
            }
        }.joinToString("")
        out.write(ascii.toByteArray(Charsets.US_ASCII))
    }

    /**
     * Only the low 8 bits are written, so an int above 255 wraps.
     */
    private fun byte(out: ByteArrayOutputStream, b: Int) {
        out.write(b and 0xFF)
    }

    private fun byte(out: ByteArrayOutputStream, a: Byte, b: Int) {
        out.write(a.toInt() and 0xFF)
        out.write(b and 0xFF)
    }

    private fun byte(out: ByteArrayOutputStream, a: Byte, b: Int, c: Int) {
        out.write(a.toInt() and 0xFF)
        out.write(b and 0xFF)
        out.write(c and 0xFF)
    }

    /** ESC/POS QR (GS ( k): model 2, size 5, error correction M. */
    private fun appendQrCode(out: ByteArrayOutputStream, value: String) {
        // A blank value emits no QR commands at all, though the caller's centering bytes around
        // this call still go out.
        if (value.isBlank()) return
        out.write(byteArrayOf(GS, 0x28, 0x6B, 0x04, 0x00, 0x31, 0x41, 0x32, 0x00)) // Model 2
        out.write(byteArrayOf(GS, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x43, 0x05)) // Size 5
        out.write(byteArrayOf(GS, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x45, 0x30)) // Error M (48)
        // Chars outside ASCII are encoded as '?' bytes by the US_ASCII charset.
        val data = value.toByteArray(Charsets.US_ASCII)
        // The store-data length counts the data plus the 3 bytes that follow pH, sent low byte
        // then high byte. For 40 data bytes the length is 43, so pL is 43 and pH is 0.
        val pL = (data.size + 3) and 0xFF
        val pH = ((data.size + 3) shr 8) and 0xFF
        out.write(byteArrayOf(GS, 0x28, 0x6B, pL.toByte(), pH.toByte(), 0x31, 0x50, 0x30))
        out.write(data)
        out.write(byteArrayOf(GS, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x51, 0x30)) // print
    }
}
