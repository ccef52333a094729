/*
 * Pairs an M-Pesa code with an amount held as a Long.
 */
package welnoRix.pewang.company.ui.screens

data class ClaimedMpesaPayment(val code: String, val amountMinor: Long)
