package welnoRix.pewang.company.ui

import kotlinx.coroutines.flow.MutableStateFlow
import welnoRix.pewang.company.data.model.CartState
import welnoRix.pewang.company.data.model.Sale

/** The one cart shared by POS, scan and checkout, and the last sale the receipt shows. */
object CartHolder {
    val cart = MutableStateFlow(CartState())

    @Volatile var lastSale: Sale? = null

    @Volatile var lastSyncedOnline: Boolean = true

    @Volatile var lastSyncError: String? = null
}
