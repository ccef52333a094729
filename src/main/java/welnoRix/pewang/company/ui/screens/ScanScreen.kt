/*
 * Turns a scanned or typed code into a cart addition and shows the outcome. Input collects in one
 * text field, and any of three triggers calls the local submit: a newline arriving in the text,
 * the keyboard's Done action, or an Enter key release. Submit trims the code, clears the field,
 * asks the view model to match it against the loaded products, and records a message and a matched
 * flag. Everything below the field reads only view-model state: load progress and product count,
 * the last result, and the cart's count, total and lines.
 */
package welnoRix.pewang.company.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import welnoRix.pewang.company.data.AppContainer
import welnoRix.pewang.company.data.util.Money
import welnoRix.pewang.company.data.util.findProductForScan

/**
 * Keyboard-wedge scanning: a hardware scanner types the code into the focused field and ends it
 * with Enter (a person can type it too). A match over the cached products goes into the shared cart.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ScanScreen(container: AppContainer, onClose: () -> Unit) {
    // viewModel() returns the instance already held by the current ViewModelStoreOwner, so the
    // factory, and with it the container hand-off, runs only when that owner has none yet.
    val vm: PosViewModel = viewModel(factory = viewModelFactory { initializer { PosViewModel(container) } })
    val state by vm.state.collectAsState()
    // The field's text lives here, and submit empties it, so each scan starts from a blank field.
    var code by remember { mutableStateOf("") }
    var result by remember { mutableStateOf<String?>(null) }
    // Starts true, but it is only read once result is non-null, which means after the first
    // non-blank submit.
    var matched by remember { mutableStateOf(true) }
    val focus = remember { FocusRequester() }
    // Runs once when the screen enters composition, so scanner keystrokes land in the field
    // without the user tapping it first.
    LaunchedEffect(Unit) { focus.requestFocus() }

    fun submit(raw: String) {
        val c = raw.trim()
        // The field is cleared before the blank check, so input made only of spaces is thrown away
        // without any message.
        code = ""
        if (c.isEmpty()) return
        // Matches against the product list as of the last recomposition. While products are still
        // loading that list can be empty, and then every code reports no match.
        matched = vm.addProductIfScanMatches(c, state.products)
        // The product is looked up a second time with the same list and code just to get its name.
        // For example, a barcode matching a product named "Milk 500ml" shows "Added Milk 500ml".
        result = if (matched) "Added ${findProductForScan(state.products, c)?.name}" else "No product matches \"$c\""
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Scan") },
                navigationIcon = { IconButton(onClick = onClose) { Icon(Icons.Filled.Close, contentDescription = "Close") } },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.primary,
                    titleContentColor = MaterialTheme.colorScheme.onPrimary,
                    navigationIconContentColor = MaterialTheme.colorScheme.onPrimary,
                ),
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("Scan a barcode or label, or type a barcode or SKU and press Enter.")
            OutlinedTextField(
                value = code,
                // A scanner may deliver its closing Enter as a newline in the text.
                onValueChange = { v -> if ('\n' in v) submit(v.substringBefore('\n')) else code = v },
                label = { Text("Code") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { submit(code) }),
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(focus)
                    .onPreviewKeyEvent { e ->
                        val enter = e.key == Key.Enter || e.key == Key.NumPadEnter
                        // Submits on key release only, so one press submits once. Returning true
                        // for both press and release keeps the field from handling Enter itself.
                        if (enter && e.type == KeyEventType.KeyUp) submit(code)
                        enter
                    },
            )
            // Shows the product count only once loading has finished; before that a zero count
            // could look like an empty catalogue.
            Text(
                if (state.loading) "Loading products…" else "${state.products.size} products on this device",
                style = MaterialTheme.typography.bodySmall,
            )
            // Nothing is shown until the first non-blank code has been submitted. After that, the
            // text's colour follows the matched flag.
            result?.let {
                Text(
                    it,
                    fontWeight = FontWeight.SemiBold,
                    color = if (matched) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error,
                )
            }
            // itemCount and total both come from the view model's cart, so they change only when
            // its state flow emits.
            Text(
                "Cart: ${state.cart.itemCount} item(s) · ${Money.formatKES(state.cart.total)}",
                style = MaterialTheme.typography.bodyMedium,
            )
            // One line per cart entry, in the cart's own order, e.g. "2 × Bread".
            state.cart.lines.forEach { line ->
                Text("${line.qty} × ${line.product.name}", style = MaterialTheme.typography.bodySmall)
            }
            Button(onClick = onClose, modifier = Modifier.fillMaxWidth()) { Text("Back to sale") }
        }
    }
}
