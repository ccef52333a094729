/*
 * Two fixed modes, each carrying the text shown for it.
 */
package welnoRix.pewang.company.ui.screens

enum class LabelQrMode(val label: String) { BarcodeOrSku("SKU / Barcode"), StaffUrl("Staff URL") }
