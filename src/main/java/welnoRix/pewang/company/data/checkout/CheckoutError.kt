/*
 * A runtime exception that carries a code and optional details alongside its message.
 */
package welnoRix.pewang.company.data.checkout

class CheckoutError(
    val code: String,
    message: String,
    val details: String? = null,
) : RuntimeException(message)
