package welnoRix.pewang.company

import androidx.compose.runtime.Composable
import welnoRix.pewang.company.ui.AppRoot
import welnoRix.pewang.company.ui.theme.HazmyPosTheme

@Composable
fun PosApp() {
    HazmyPosTheme { AppRoot() }
}
