// Stand-in for ConfirmApp (the store settings' confirmApp.baseUrl), used by the app's tests and its
// start command: its own M-Pesa payment inbox (loaded from the same seed file as IntegrationsServer,
// but with separate state) behind `x-client-code` / `x-integration-key`, listed by
// GET /api/integration/live and claimed by POST /api/integration/claim.
package stubs

import org.json.JSONObject
import java.io.File

class ConfirmAppServer(
    val port: Int = 54323,
    inbox: File = File("stubs/seed/inbox.json"),
    val clientCode: String = "HAZMY01",
    val integrationKey: String = "local-integration-key",
) : IntegrationStubHttp(port) {
    private val payments = SeededPaymentInbox(inbox)

    /** The payment inbox as it stands (remaining amounts after claims). */
    fun inbox(): List<JSONObject> = synchronized(this) { payments.rows() }

    fun start(): ConfirmAppServer = apply { startServer() }

    override val routes: Map<String, (Call) -> Reply> = mapOf(
        "GET /api/integration/live" to keyed { c ->
            val limit = (wholeNumber(c.query["limit"]) ?: 50).coerceIn(1, 200)
            Reply(200, JSONObject().put("ok", true).put("payments", payments.live(limit)))
        },
        "POST /api/integration/claim" to keyed { c -> payments.claim(c.body, ::ok, ::fail) },
    )

    private fun keyed(handler: (Call) -> Reply): (Call) -> Reply = { c ->
        val code = c.headers.getFirst("x-client-code")?.trim()
        val key = c.headers.getFirst("x-integration-key")?.trim()
        when {
            code.isNullOrEmpty() || key.isNullOrEmpty() -> fail(401, "x-client-code and x-integration-key are required")
            code != clientCode || key != integrationKey -> fail(403, "Invalid client code or integration key")
            else -> handler(c)
        }
    }
}
