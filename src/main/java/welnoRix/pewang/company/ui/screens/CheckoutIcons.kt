package welnoRix.pewang.company.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.Inventory2
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/** Top bar back arrow; the tint comes from the app bar's navigationIconContentColor. */
@Composable
fun BackArrowIcon() {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
}

@Composable
fun PersonSilhouetteIcon(tint: Color = LocalContentColor.current, modifier: Modifier = Modifier) {
    Icon(Icons.Filled.Person, contentDescription = null, modifier = modifier, tint = tint)
}

@Composable
fun BoxIcon(tint: Color = LocalContentColor.current) {
    Icon(Icons.Outlined.Inventory2, contentDescription = null, tint = tint)
}

/** Removes a cart line. */
@Composable
fun RemoveIcon() {
    Icon(Icons.Outlined.DeleteOutline, contentDescription = "Remove")
}

@Composable
fun MinusIcon() {
    Icon(Icons.Filled.Remove, contentDescription = "Decrease quantity")
}

@Composable
fun PlusIcon() {
    Icon(Icons.Filled.Add, contentDescription = "Increase quantity")
}
