/*
 * Immutable product admin list state that starts out loading and keeps all rows separate from the
 * filtered rows.
 */
package welnoRix.pewang.company.ui.screens

import welnoRix.pewang.company.data.repository.ProductAdminRow

data class ProductAdminListState(
  val loading: Boolean = true,
  val query: String = "",
  val rows: List<ProductAdminRow> = emptyList(),
  val filtered: List<ProductAdminRow> = emptyList(),
  val message: String? = null,
)
