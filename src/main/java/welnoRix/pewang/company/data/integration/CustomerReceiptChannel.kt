package welnoRix.pewang.company.data.integration

/** How a customer receipt is delivered (SMS or WhatsApp). */
enum class CustomerReceiptChannel {
    /**
     * valueOf() and name use these constant names, so renaming changes them.
     */
    Sms,
    Whatsapp,
}
