package welnoRix.pewang.company.ui.screens

import welnoRix.pewang.company.data.model.CartState

import kotlinx.coroutines.flow.FlowCollector

// Mirrors each cart update into the checkout state.
private class CartCollector(private val model: CheckoutViewModel) : FlowCollector<CartState> {
  override suspend fun emit(value: CartState) {
    val s = model._state.value
    // Copying keeps every other checkout field as it was; only the cart changes.
    model._state.value = s.copy(cart = value)
  }
}
