/*
 * Builds short receipt texts for a sale and delivers one to the customer by SMS or WhatsApp. The
 * send function reduces the phone to digits and picks the matching text and wire channel name. It
 * then loads the store config for the API base URL and needs a non-blank bearer token before
 * posting. A missing phone, server address or token returns a status string early. A failed post
 * falls back to opening an app on the device.
 */
package welnoRix.pewang.company.data.integration

import android.content.Context
import android.content.Intent
import android.net.Uri

import welnoRix.pewang.company.data.AppContainer
import welnoRix.pewang.company.data.model.Sale
import welnoRix.pewang.company.data.model.resolvedHazmyApiBaseUrl
import welnoRix.pewang.company.data.util.Money

fun customerReceiptSmsMessage(sale: Sale): String {
    val total = Money.formatKesWebPos(sale.total)
    return "Sample Store receipt ${sale.receiptNo}: $total"
}

fun customerReceiptWhatsappMessage(sale: Sale): String {
    val total = Money.formatKesWebPos(sale.total)
    return "Hi! Your Sample Store receipt ${sale.receiptNo} - Total $total. Asante!"
}

/**
 * Sends the receipt through the integrations API; if that fails, opens the SMS or WhatsApp app
 * with the message prefilled and returns a status text for the user.
 */
suspend fun deliverCustomerReceiptMessage(
    api: HazmyIntegrationsApi,
    context: Context,
    container: AppContainer,
    sale: Sale,
    phoneDigits: String,
    channel: CustomerReceiptChannel,
): String {
    // Drops spaces, plus signs and separators, so "+254 700" becomes "254700"; this digit string
    // goes to the API and into both fallback URIs.
    val digits = phoneDigits.filter { it.isDigit() }
    if (digits.isEmpty()) return "Customer phone is missing"
    val wireChannel = when (channel) {
        CustomerReceiptChannel.Sms -> "sms"
        CustomerReceiptChannel.Whatsapp -> "whatsapp"
    }
    val message = when (channel) {
        CustomerReceiptChannel.Sms -> customerReceiptSmsMessage(sale)
        CustomerReceiptChannel.Whatsapp -> customerReceiptWhatsappMessage(sale)
    }
    val store = container.storeConfigRepository.load()
    // A blank resolved address ends the call before any token lookup or network request.
    val base = store.resolvedHazmyApiBaseUrl("https://store.example")
    if (base.isBlank()) return "Server address not configured"
    // A null token and a blank token both yield the sign-in message.
    val token = api.bearerTokenForApiCalls()?.takeIf { it.isNotBlank() }
        ?: return "Sign in required to send"

    return api.postIntegrationMessageSend(
        base,
        token,
        store.pewang,
        wireChannel,
        digits,
        message,
    ).fold(
        onSuccess = {
            when (channel) {
                // The success text depends only on the channel; the response value is ignored.
                CustomerReceiptChannel.Sms -> "Receipt sent via SMS"
                CustomerReceiptChannel.Whatsapp -> "Receipt sent via WhatsApp"
            }
        },
        onFailure = { e ->
            val label = when (channel) {
                CustomerReceiptChannel.Sms -> "SMS"
                CustomerReceiptChannel.Whatsapp -> "WhatsApp"
            }
            val reason = e.message ?: "$label send failed"
            var hint = "$label not sent: $reason"
            when (channel) {
                // A fallback failure, such as no app able to handle the intent, is caught and only
                // changes the appended hint, so the returned text still starts with the
                // send-failure reason.
                CustomerReceiptChannel.Sms -> {
                    runCatching {
                        val smsIntent = Intent(Intent.ACTION_SENDTO).apply {
                            data = Uri.parse("smsto:$digits")
                            putExtra("sms_body", message)
                        }
                        context.startActivity(Intent.createChooser(smsIntent, "Send SMS"))
                        hint += " Opened SMS app as a fallback."
                    }.onFailure {
                        hint += " Could not open SMS app."
                    }
                }
                CustomerReceiptChannel.Whatsapp -> {
                    runCatching {
                        // Percent-encoding keeps spaces and symbols intact inside the text query
                        // parameter of the wa.me link.
                        val encoded = Uri.encode(message)
                        val uri = Uri.parse("https://wa.me/$digits?text=$encoded")
                        context.startActivity(Intent(Intent.ACTION_VIEW, uri))
                        hint += " Opened WhatsApp as a fallback."
                    }.onFailure {
                        hint += " Could not open WhatsApp."
                    }
                }
            }
            hint
        },
    )
}
