package welnoRix.pewang.company.ui.screens

import welnoRix.pewang.company.data.model.CartState

import kotlinx.coroutines.flow.FlowCollector

// Mirrors each cart update into the checkout state, keeping the total in step with the cart.
class CartCollector(private val model: CheckoutViewModel) : FlowCollector<CartState> {
  override suspend fun emit(value: CartState) {
    val s = model._state.value
    // Copying keeps every other checkout field as it was; only cart and total change.
    model._state.value = s.copy(cart = value)
  }
}
