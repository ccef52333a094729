/*
 * Supplies the app's Material theme: one fixed light colour scheme with custom primary and
 * secondary colours, applied to whatever content it wraps.
 */
package welnoRix.pewang.company.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val SuccessGreen = Color(0xFF2E7D32)

private val HazmyColors = lightColorScheme(
    primary = Color(0xFF0D47A1),
    onPrimary = Color.White,
    secondary = Color(0xFF00796B),
    onSecondary = Color.White,
)

@Composable
fun HazmyPosTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = HazmyColors, content = content)
}
