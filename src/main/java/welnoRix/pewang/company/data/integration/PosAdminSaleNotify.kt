/*
 * Builds a plain-text sale summary and delivers it to a fixed list of admin phones over two
 * channels. notifyAfterSale loads the store config, resolves the server address, gets a bearer
 * token and reads stock for the sold products before it sends anything. Any failure in that setup
 * returns early with no message sent. It then passes the sale and stock map to buildMessage and
 * posts the text once per phone per channel. Send failures are collected rather than thrown, so
 * every attempt still runs.
 */
package welnoRix.pewang.company.data.integration

import welnoRix.pewang.company.data.AppContainer
import welnoRix.pewang.company.data.model.PaymentMethod
import welnoRix.pewang.company.data.model.Sale
import welnoRix.pewang.company.data.model.resolvedHazmyApiBaseUrl
import welnoRix.pewang.company.data.util.Money

/**
 * After a POS sale: notifies the store admins by WhatsApp and SMS, including how many units of each item
 * remain in stock.
 *
 * Set [ADMIN_ALERT_PHONES] in **full international form** without `+` or spaces (Kenya: `254…`).
 */
object PosAdminSaleNotify {
    private val ADMIN_ALERT_PHONES = listOf(
        "254700000001",
        "254700000002",
    )

    /**
     * Lines are joined with "\n" in a fixed order: header, receipt, seller, total, then a numbered
     * entry and stock line for each item, and finally the payment summary.
     */
    fun buildMessage(sale: Sale, stockByProductId: Map<String, Int>): String {
        // Seller falls back from the trimmed cashier name to the trimmed cashier id, then to
        // "Staff". For example, name "  " and id "c7" gives "c7".
        val soldBy = sale.cashierName?.trim()?.takeIf { it.isNotEmpty() }
            ?: sale.cashierId.trim().ifEmpty { "Staff" }
        val lines = buildList {
            add("New Sale Record")
            add("")
            add("Receipt: ${sale.receiptNo}")
            add("Sold by: $soldBy")
            add("Total: ${Money.formatKesWebPos(sale.total)}")
            add("")
            add("Items sold:")
            sale.items.forEachIndexed { index, item ->
                val stock = stockByProductId[item.productId] ?: 0
                add("${index + 1}. ${item.name.trim()}, qty ${item.qty}, ${Money.formatKesWebPos(item.total)}")
                add("   Stock left: $stock")
            }
            add("")
            // Only positive amounts are listed. Cash 0 with M-Pesa 500 shows just the M-Pesa part,
            // and an empty result becomes "Not recorded".
            val payLine = sale.payments
                .filter { it.amount > 0L }
                .joinToString(", ") { p ->
                    val label = when (p.method) {
                        PaymentMethod.Cash -> "Cash"
                        PaymentMethod.Mpesa -> "M-Pesa"
                        PaymentMethod.Card -> "Card"
                        PaymentMethod.Mixed -> "Mixed"
                        PaymentMethod.Bank -> "Bank"
                        PaymentMethod.Cheque -> "Cheque"
                    }
                    "$label ${Money.formatKesWebPos(p.amount)}"
                }
                .ifBlank { "Not recorded" }
            add("Payment: $payLine")
        }
        return lines.joinToString("\n")
    }

    /**
     * Sends to every number in [ADMIN_ALERT_PHONES] on **WhatsApp then SMS** for that same number.
     * [Result.failure] if any attempt failed.
     */
    suspend fun notifyAfterSale(
        api: HazmyIntegrationsApi,
        container: AppContainer,
        sale: Sale,
    ): Result<Unit> {
        // Exceptions from loading the config come back as a failure result instead of propagating.
        val configRes = runCatching { container.storeConfigRepository.load() }
        configRes.onFailure { return Result.failure(it) }
        val cfg = configRes.getOrThrow()
        val base = cfg.resolvedHazmyApiBaseUrl("https://store-api.example")
        if (base.isBlank()) {
            return Result.failure(IllegalStateException("Server address is not configured."))
        }
        val bearer = api.bearerTokenForApiCalls()
            ?: return Result.failure(IllegalStateException("Sign in required to send messages."))

        // Each product is looked up once even when it appears on several sale lines.
        val ids = sale.items.map { it.productId }.distinct()
        // A failed stock lookup returns before anything is sent, so no alert reports a stock
        // figure that was never read.
        val stockMap = runCatching { container.productAdminRepository.fetchStockMap(ids) }.getOrElse { return Result.failure(it) }
        val text = buildMessage(sale, stockMap)

        val channels = listOf("whatsapp", "sms")
        val failures = ArrayList<String>()
        // Two phones times two channels gives four posts, WhatsApp before SMS for each phone. A
        // failed post does not stop the remaining ones.
        for (phone in ADMIN_ALERT_PHONES) {
            for (ch in channels) {
                api.postIntegrationMessageSend(base, bearer, cfg.pewang, ch, phone, text).fold(
                    onSuccess = { },
                    onFailure = { e ->
                        failures.add("$ch->$phone: ${e.message ?: "send failed"}")
                    },
                )
            }
        }
        // Partial delivery still returns failure, with each entry formatted as "channel->phone:
        // reason".
        return if (failures.isEmpty()) {
            Result.success(Unit)
        } else {
            Result.failure(
                IllegalStateException(
                    "Some sale alerts failed: ${failures.joinToString(" | ")}",
                ),
            )
        }
    }
}
