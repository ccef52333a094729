/*
 * Holds the navigation route names and the argument key for product editing. productEditRoute
 * builds the product edit route from an optional product id.
 */
package welnoRix.pewang.company.ui

object Routes {
    const val Splash = "splash"
    const val Setup = "setup"
    const val SignIn = "signin"
    const val Pos = "pos"
    const val Checkout = "checkout"
    const val History = "history"
    const val Receipt = "receipt"
    const val Scan = "scan"
    const val Settings = "settings"
    const val ProductAdmin = "product_admin"
    const val ProductEdit = "product_edit"
    const val PriceLabels = "price_labels"

    const val ProductEditArg = "productId"

    /**
     * A null or blank id gives "product_edit/new"; an id "abc" gives "product_edit/abc".
     */
    fun productEditRoute(productId: String? = null): String =
        if (productId.isNullOrBlank()) "$ProductEdit/new" else "$ProductEdit/$productId"
}
