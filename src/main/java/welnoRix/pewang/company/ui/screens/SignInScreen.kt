/*
 * Drives cashier sign-in from SignInViewModel state. The cashier list loads on entry and tapping a
 * card selects that cashier. The PIN pad then pushes digits, and the fourth digit submits at once.
 * A non-null signedInUserId hands control back through onSuccess. The system back key and the
 * toolbar arrow both clear a selection, which returns to the list. Which view shows is decided in
 * a fixed order: a selected cashier first, then loading, then error or empty list, then the
 * cashier grid.
 */
package welnoRix.pewang.company.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Backspace
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import welnoRix.pewang.company.data.AppContainer
import welnoRix.pewang.company.data.model.AppUser

/** Cashier sign-in: pick an active cashier, then type their 4-digit PIN. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SignInScreen(container: AppContainer, onSuccess: () -> Unit) {
    // The factory runs only when the current ViewModelStoreOwner holds no SignInViewModel yet, so
    // PIN state survives recomposition and configuration changes.
    val vm = viewModel<SignInViewModel>(
        factory = viewModelFactory { initializer { SignInViewModel(container) } },
    )
    val state by vm.state.collectAsState()
    // Runs load each time the screen enters composition, including a return to it while the same
    // view model is still alive.
    LaunchedEffect(Unit) { vm.load() }
    // Keyed on the user id, so the effect reruns only when that id changes. onSuccess fires once
    // per new non-null id, not on every recomposition.
    LaunchedEffect(state.signedInUserId) { if (state.signedInUserId != null) onSuccess() }
    // Enabled only while a cashier is selected. On the cashier list, back presses go to whatever
    // other handler is registered.
    BackHandler(enabled = state.selected != null) { vm.clearSelection() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Sign in") },
                navigationIcon = {
                    if (state.selected != null) {
                        // The arrow exists only while a cashier is selected and does the same as
                        // the system back key.
                        IconButton(onClick = vm::clearSelection) {
                            Icon(Icons.Filled.ArrowBack, contentDescription = "Back to cashiers")
                        }
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.primary,
                    navigationIconContentColor = MaterialTheme.colorScheme.onPrimary,
                    titleContentColor = MaterialTheme.colorScheme.onPrimary,
                ),
            )
        },
    ) { padding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .background(MaterialTheme.colorScheme.background),
        ) {
            // Copied into a local val so that the `selected != null` branch can smart-cast it. A
            // delegated property such as state.selected cannot be smart-cast.
            val selected = state.selected
            when {
                // Checked first, so the PIN pad stays up even if loading or an error is set
                // meanwhile. The fourth-digit check reads vm.state.value rather than the composed
                // state, because the composed state still holds the PIN from before this tap.
                selected != null -> PinPad(
                    user = selected,
                    state = state,
                    onDigit = { d ->
                        vm.pushDigit(d)
                        // The fourth digit submits at once; there is no confirm key.
                        if (vm.state.value.pin.length == 4) vm.submit()
                    },
                    onDelete = vm::popDigit,
                )
                // Shown only while no cashier is selected.
                state.loading -> Column(
                    modifier = Modifier.align(Alignment.Center),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    CircularProgressIndicator()
                    Spacer(Modifier.height(12.dp))
                    Text("Loading cashiers…", style = MaterialTheme.typography.bodyMedium)
                }
                // Covers both a failed load and a successful load with no users. An error message
                // takes precedence over the "No active cashiers" text and switches the colour to
                // the error colour.
                state.error != null || state.users.isEmpty() -> Column(
                    modifier = Modifier.align(Alignment.Center).padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        state.error ?: "No active cashiers found.",
                        color = if (state.error != null) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onBackground,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Spacer(Modifier.height(16.dp))
                    // Calls load again. The same button serves the error case and the empty-list
                    // case.
                    OutlinedButton(onClick = vm::load) { Text("Retry") }
                }
                else -> Column(Modifier.fillMaxSize().padding(16.dp)) {
                    Text("Who is selling?", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(12.dp))
                    // Adaptive columns fit as many 150dp-minimum cells as the width allows. For
                    // example, 328dp of usable width with 12dp gaps gives (328+12)/(150+12) = 2.1,
                    // so 2 columns.
                    LazyVerticalGrid(
                        columns = GridCells.Adaptive(150.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                        contentPadding = PaddingValues(bottom = 16.dp),
                    ) {
                        // Items are keyed by user id so that cards keep their identity when the
                        // list reloads. Lazy grids reject duplicate keys, so ids must be unique.
                        items(state.users, key = { it.id }) { user ->
                            Card(onClick = { vm.select(user) }) {
                                Column(
                                    modifier = Modifier.fillMaxWidth().padding(16.dp),
                                    horizontalAlignment = Alignment.CenterHorizontally,
                                ) {
                                    Initial(user)
                                    Spacer(Modifier.height(8.dp))
                                    // Falls back to the email when no display name is set. Initial
                                    // and PinPad use the same fallback.
                                    Text(user.displayName ?: user.email, fontWeight = FontWeight.SemiBold)
                                    // Uppercases only the first character, so "cashier" becomes
                                    // "Cashier" and the rest is left unchanged.
                                    Text(
                                        user.role.replaceFirstChar { it.uppercase() },
                                        style = MaterialTheme.typography.bodySmall,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws a 48dp circle holding the first character of the display name or email, uppercased. A name
 * starting with "k" shows "K", and an empty string leaves the circle blank.
 */
@Composable
private fun Initial(user: AppUser) {
    Box(
        modifier = Modifier.size(48.dp).background(MaterialTheme.colorScheme.primaryContainer, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            (user.displayName ?: user.email).take(1).uppercase(),
            color = MaterialTheme.colorScheme.onPrimaryContainer,
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * Stateless: it draws what SignInState holds and reports taps back through onDigit and onDelete,
 * leaving PIN length checks and submission to the caller.
 */
@Composable
private fun PinPad(
    user: AppUser,
    state: SignInState,
    onDigit: (Int) -> Unit,
    onDelete: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(user.displayName ?: user.email, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        Text("Enter your 4-digit PIN", style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(12.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            // Always draws four dots and fills those whose index is below the PIN length. A PIN of
            // "12" fills the first two; any digits beyond four would not show.
            repeat(4) { i ->
                val filled = i < state.pin.length
                Box(
                    Modifier.size(16.dp).background(
                        if (filled) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceVariant,
                        CircleShape,
                    ),
                )
            }
        }
        Spacer(Modifier.height(8.dp))
        // The fixed 24dp height keeps the keypad from shifting when the spinner or error text
        // appears or disappears.
        Box(Modifier.height(24.dp), contentAlignment = Alignment.Center) {
            when {
                // While verifying, the spinner replaces any earlier PIN error. When neither
                // applies, the box stays empty.
                state.verifying -> CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                state.pinError != null -> Text(state.pinError, color = MaterialTheme.colorScheme.error)
            }
        }
        Spacer(Modifier.height(8.dp))
        // Each number is both the label and the digit passed to onDigit. null is a blank cell to
        // the left of 0, and -1 marks the Delete key.
        val keys = listOf(listOf(1, 2, 3), listOf(4, 5, 6), listOf(7, 8, 9), listOf(null, 0, -1))
        keys.forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp), modifier = Modifier.padding(vertical = 4.dp)) {
                row.forEach { key ->
                    Box(Modifier.size(56.dp), contentAlignment = Alignment.Center) {
                        // Both digit and delete keys are disabled while verifying, so the PIN
                        // cannot change during a check.
                        when (key) {
                            // Draws nothing, but the surrounding 56dp Box still takes its space,
                            // so 0 stays under 8 and Delete under 9.
                            null -> Unit
                            -1 -> IconButton(onClick = onDelete, enabled = !state.verifying, modifier = Modifier.size(56.dp)) {
                                Icon(Icons.AutoMirrored.Filled.Backspace, contentDescription = "Delete")
                            }
                            else -> FilledTonalButton(
                                onClick = { onDigit(key) },
                                enabled = !state.verifying,
                                shape = CircleShape,
                                modifier = Modifier.size(56.dp),
                                contentPadding = PaddingValues(0.dp),
                            ) {
                                Text("$key", style = MaterialTheme.typography.headlineSmall)
                            }
                        }
                    }
                }
            }
        }
    }
}
