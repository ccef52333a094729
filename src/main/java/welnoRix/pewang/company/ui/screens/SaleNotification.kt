/*
 * Sends an admin notice for one finished sale.
 */
package welnoRix.pewang.company.ui.screens

import welnoRix.pewang.company.data.integration.PosAdminSaleNotify
import welnoRix.pewang.company.data.repository.SaleRepository

class SaleNotification(
  private val model: CheckoutViewModel,
  private val result: SaleRepository.SaleResult,
) {
  suspend fun notify() {
    // runCatching drops any failure, so a failed notice never reaches the caller or undoes the
    // sale.
    runCatching { PosAdminSaleNotify.notifyAfterSale(model.integrationsApi, model.container, result.sale) }
  }
}
