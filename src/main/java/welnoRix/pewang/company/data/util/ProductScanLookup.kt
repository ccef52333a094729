package welnoRix.pewang.company.data.util

import android.net.Uri
import welnoRix.pewang.company.data.model.Product
import welnoRix.pewang.company.data.model.ProductStatus
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.util.Locale

/**
 * A malformed percent-escape keeps the raw segment instead of throwing.
 */
private fun decodePathSegment(seg: String): String =
    runCatching { URLDecoder.decode(seg, StandardCharsets.UTF_8.name()) }.getOrDefault(seg)

/**
 * Accepts raw barcode text, a scanned label URL, or a bare `/label/:token` path.
 * Query [ p | productId ] is returned trimmed as-is.
 * Path form [/label/:token] is URL-decoded; use [findProductForScan]
 * so the token can match [idAliases], SKU, or barcode.
 */
fun extractScanToken(raw: String): String {
    val t = raw.trim()
    if (t.isEmpty()) return t
    if (!t.startsWith("http://", ignoreCase = true) && !t.startsWith("https://", ignoreCase = true)) {
        // Anchored at the start, so "/label/" elsewhere in raw text is left alone.
        val rel = Regex("^/label/([^/?#]+)").find(t)
        if (rel != null) return decodePathSegment(rel.groupValues[1])
        return t
    }
    return try {
        val u = Uri.parse(t)
        // Query p wins over productId, and both win over the path.
        for (key in listOf("p", "productId")) {
            u.getQueryParameter(key)?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
        }
        // The trailing slash is dropped so that "/label/abc/" still matches. Uri.path is already
        // decoded, so the token is used as it stands.
        val path = u.path.orEmpty().trimEnd('/')
        val m = Regex("/label/([^/]+)$").find(path)
        if (m != null) {
            m.groupValues[1]
        } else {
            t
        }
    } catch (_: Exception) {
        // Unparseable URLs fall back to the trimmed input.
        t
    }
}

/**
 * Finds the first active product whose id matches the scan token or its alias in [idAliases],
 * or whose SKU or barcode matches the token case-insensitively.
 */
fun findProductForScan(
    products: List<Product>,
    raw: String,
    idAliases: Map<String, String> = emptyMap(),
): Product? {
    val token = extractScanToken(raw).trim()
    if (token.isEmpty()) return null
    val upper = token.uppercase(Locale.ROOT)
    // Alias keys must match the trimmed token exactly, including case.
    val resolvedId = idAliases[token] ?: token
    // List order decides ties. The id must match case-sensitively, while SKU and barcode ignore
    // case.
    return products.firstOrNull { p ->
        p.status == ProductStatus.Active &&
            (
                p.id == token ||
                    p.id == resolvedId ||
                    p.sku.trim().uppercase(Locale.ROOT) == upper ||
                    p.barcode?.trim()?.uppercase(Locale.ROOT) == upper
                )
    }
}
