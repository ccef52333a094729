package welnoRix.pewang.company.printing

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import welnoRix.pewang.company.data.model.StoreConfig
import welnoRix.pewang.company.data.util.Money
import java.io.ByteArrayOutputStream

/**
 * Draws one price label (store title, product name, price, SKU) as a black-and-white bitmap the
 * width of the roll, and turns bitmaps into ESC/POS raster commands (GS v 0).
 */
object ThermalPriceLabelRenderer {
    /** Printable dots per line: 384 on 58mm rolls, 576 on 80mm ("80" as in EscPos). */
    private fun widthDots(config: StoreConfig): Int = if (config.thermalPaperWidth == "80") 576 else 384

    private const val MARGIN = 8

    /** Bands of at most this many rows per GS v 0 command, so small printer buffers keep up. */
    private const val BAND_ROWS = 128

    /** The caller recycles the returned bitmap. */
    fun renderLabel(item: PriceLabelPrintItem, config: StoreConfig, title: String): Bitmap {
        val width = widthDots(config)
        val textWidth = (width - 2 * MARGIN).toFloat()
        val titlePaint = paint(22f, bold = false)
        val namePaint = paint(28f, bold = true)
        val pricePaint = paint(48f, bold = true)
        val skuPaint = paint(22f, bold = false)

        // The name wraps to at most two lines; each other line is cut to fit the width.
        val lines = mutableListOf<Pair<String, Paint>>()
        title.trim().takeIf { it.isNotEmpty() }?.let { lines += fit(it, titlePaint, textWidth) to titlePaint }
        wrap(item.name.trim(), namePaint, textWidth).forEach { lines += it to namePaint }
        lines += fit(Money.formatKES(item.priceMinor), pricePaint, textWidth) to pricePaint
        item.sku.trim().takeIf { it.isNotEmpty() }?.let { lines += fit("SKU $it", skuPaint, textWidth) to skuPaint }

        val height = MARGIN * 2 + lines.sumOf { (_, p) -> lineHeight(p) }
        val bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        bmp.eraseColor(Color.WHITE)
        val canvas = Canvas(bmp)
        var y = MARGIN.toFloat()
        for ((text, p) in lines) {
            val x = (width - p.measureText(text)) / 2f
            y += -p.fontMetrics.ascent
            canvas.drawText(text, x, y, p)
            y += p.fontMetrics.descent + LINE_GAP
        }
        return bmp
    }

    /**
     * Appends [bmp] as GS v 0 raster bands: one bit per dot, most significant bit leftmost, set for
     * dark, opaque pixels.
     */
    fun appendRaster(out: ByteArrayOutputStream, bmp: Bitmap) {
        val w = bmp.width
        val h = bmp.height
        val bytesPerRow = (w + 7) / 8
        val pixels = IntArray(w * h)
        bmp.getPixels(pixels, 0, w, 0, 0, w, h)
        var top = 0
        while (top < h) {
            val rows = minOf(BAND_ROWS, h - top)
            out.write(byteArrayOf(0x1D, 0x76, 0x30, 0x00))
            out.write(bytesPerRow and 0xFF)
            out.write((bytesPerRow shr 8) and 0xFF)
            out.write(rows and 0xFF)
            out.write((rows shr 8) and 0xFF)
            for (row in top until top + rows) {
                for (bx in 0 until bytesPerRow) {
                    var b = 0
                    for (bit in 0 until 8) {
                        val x = bx * 8 + bit
                        if (x < w && isDark(pixels[row * w + x])) b = b or (0x80 shr bit)
                    }
                    out.write(b)
                }
            }
            top += rows
        }
    }

    private const val LINE_GAP = 4f

    private fun isDark(argb: Int): Boolean {
        if (Color.alpha(argb) < 128) return false
        val lum = (Color.red(argb) * 299 + Color.green(argb) * 587 + Color.blue(argb) * 114) / 1000
        return lum < 128
    }

    private fun paint(size: Float, bold: Boolean): Paint = Paint().apply {
        color = Color.BLACK
        textSize = size
        isAntiAlias = false
        typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
    }

    private fun lineHeight(p: Paint): Int =
        kotlin.math.ceil(p.fontMetrics.descent - p.fontMetrics.ascent + LINE_GAP).toInt()

    /** Cuts [text] with "..." until it fits [maxWidth]. */
    private fun fit(text: String, p: Paint, maxWidth: Float): String {
        if (p.measureText(text) <= maxWidth) return text
        var t = text
        while (t.isNotEmpty() && p.measureText("$t...") > maxWidth) t = t.dropLast(1)
        return "$t..."
    }

    /** Word-wraps [text] to [maxWidth] in at most two lines; what does not fit ends in "...". */
    private fun wrap(text: String, p: Paint, maxWidth: Float): List<String> {
        val words = text.split(Regex("\\s+")).filter { it.isNotEmpty() }
        val lines = mutableListOf<String>()
        var cur = ""
        for (word in words) {
            val next = if (cur.isEmpty()) word else "$cur $word"
            if (cur.isEmpty() || p.measureText(next) <= maxWidth) cur = next
            else {
                lines += cur
                cur = word
            }
        }
        if (cur.isNotEmpty()) lines += cur
        if (lines.size <= 2) return lines.map { fit(it, p, maxWidth) }
        // The words past the second line join it, so fit() cuts that line with "...".
        return listOf(fit(lines[0], p, maxWidth), fit(lines.drop(1).joinToString(" "), p, maxWidth))
    }
}
