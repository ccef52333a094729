/*
 * Pairs a product with an integer quantity as one admin row.
 */
package welnoRix.pewang.company.data.repository

import welnoRix.pewang.company.data.model.Product

data class ProductAdminRow(
    val product: Product,
    val quantity: Int,
)
