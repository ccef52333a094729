/*
 * Holds what the point-of-sale screen shows as one immutable value. Every field has a default, so
 * PosState() means not loading and not refreshing, with no products, no message and no pulsed
 * product. Changes are made through copy.
 */
package welnoRix.pewang.company.ui.screens

import welnoRix.pewang.company.data.model.CartState
import welnoRix.pewang.company.data.model.HeldOrder
import welnoRix.pewang.company.data.model.Product

data class PosState(
  val loading: Boolean = false,
  val products: List<Product> = emptyList(),
  val query: String = "",
  val cart: CartState = CartState(),
  val pendingCount: Int = 0,
  val refreshing: Boolean = false,
  val message: String? = null,
  val pulseProductId: String? = null,
  val addFeedbackCount: Long = 0,
  val heldOrders: List<HeldOrder> = emptyList(),
)
