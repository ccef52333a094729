/*
 * Drives the cashier sign-in screen by keeping one SignInState in a StateFlow and replacing it
 * with copies on each action. load fills the cashier list, select and the digit methods build a
 * PIN, and submit checks it on viewModelScope. The session store is written before signedInUserId
 * is set, so anything watching that field sees the session already recorded.
 */
package welnoRix.pewang.company.ui.screens

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import welnoRix.pewang.company.data.AppContainer
import welnoRix.pewang.company.data.model.AppUser
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * SignInViewModel
 *
 * Two-step cashier sign-in:
 *   1. List active cashiers (`loadActiveUsers`) so the user can pick theirs.
 *   2. Verify the 4-digit PIN through the user repository. On match, write
 *      the active cashier into `SessionStore`.
 */
class SignInViewModel(
    private val container: AppContainer,
) : ViewModel() {

    private val _state = MutableStateFlow(SignInState())
    val state: StateFlow<SignInState> = _state.asStateFlow()

    fun load() {
        // Clearing error here means a retry does not keep showing the previous failure message.
        _state.value = _state.value.copy(loading = true, error = null)
        viewModelScope.launch {
            container.userRepository.loadActiveUsers()
                .onSuccess { users ->
                    _state.value = _state.value.copy(loading = false, users = users)
                }
                .onFailure { e ->
                    _state.value = _state.value.copy(
                        loading = false,
                        error = e.message ?: "Could not reach the server.",
                    )
                }
        }
    }

    fun select(user: AppUser) {
        _state.value = _state.value.copy(selected = user, pin = "", pinError = null)
    }

    fun clearSelection() {
        _state.value = _state.value.copy(selected = null, pin = "", pinError = null)
    }

    fun pushDigit(d: Int) {
        val cur = _state.value
        // Caps the PIN at four characters: with pin "1234", further taps are ignored.
        if (cur.pin.length >= 4) return
        // Appends the digit's decimal text, and any edit clears a previous wrong-PIN message.
        _state.value = cur.copy(pin = cur.pin + d, pinError = null)
    }

    fun popDigit() {
        val cur = _state.value
        if (cur.pin.isEmpty()) return
        _state.value = cur.copy(pin = cur.pin.dropLast(1), pinError = null)
    }

    fun submit() {
        val cur = _state.value
        val user = cur.selected ?: return
        if (cur.pin.length != 4) return  // PIN must be exactly four digits
        // verifying is set before the coroutine starts.
        _state.value = cur.copy(pinError = null, verifying = true)
        viewModelScope.launch {
            // Checks the PIN captured at submit time, so digits typed during verification are not
            // used.
            val ok = container.userRepository.verifyPin(user, cur.pin)
            if (!ok) {
                // A wrong PIN empties the pad so the cashier re-enters all four digits.
                _state.value = _state.value.copy(pin = "", pinError = "PIN is incorrect", verifying = false)
                return@launch
            }
            // The session name falls back to the email when displayName is null.
            container.sessionStore.setActiveCashier(user.id, user.displayName ?: user.email, user.role)
            _state.value = _state.value.copy(verifying = false, signedInUserId = user.id)
        }
    }
}
