/*
 * Bundles an icon with title, body and nullable action text in a file-private data class.
 */
package welnoRix.pewang.company.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector

private data class Quad(val icon: ImageVector, val title: String, val body: String, val action: String?)
