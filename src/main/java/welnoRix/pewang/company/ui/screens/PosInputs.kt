/*
 * Groups the product list, cart, held orders, query and status values into one immutable value
 * that can be passed along and compared as a whole.
 */
package welnoRix.pewang.company.ui.screens

import welnoRix.pewang.company.data.model.CartState
import welnoRix.pewang.company.data.model.HeldOrder
import welnoRix.pewang.company.data.model.Product

data class PosInputs(
  val products: List<Product>,
  val cart: CartState,
  val heldOrders: List<HeldOrder>,
  val query: String,
  val pending: Int,
  val refreshing: Boolean,
)
