/*
 * Runs app startup and publishes its outcome through one state flow. bootstrap launches a
 * coroutine that checks backend configuration, signs in within 45 seconds, then loads store
 * settings and the active cashier within 30 seconds. Any timeout, failed sign-in or thrown
 * exception ends in NeedsSetup with a user-facing message. Success ends in NeedsSignIn or Ready,
 * depending on whether a cashier id is stored. retryBootstrap clears the state to Loading before
 * running the same sequence again.
 */
package welnoRix.pewang.company.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import welnoRix.pewang.company.data.AppContainer
import welnoRix.pewang.company.data.BackendService
import welnoRix.pewang.company.data.model.StoreConfig
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

class RootViewModel(
    private val container: AppContainer,
) : ViewModel() {

    /**
     * Only this class writes the flow; it starts from RootState() defaults, and observers read it
     * through the read-only state.
     */
    private val _state = MutableStateFlow(RootState())
    val state: StateFlow<RootState> = _state.asStateFlow()

    fun bootstrap() {
        viewModelScope.launch {
            try {
                if (!BackendService.isConfigured()) {
                    _state.value = _state.value.copy(phase = RootState.Phase.NeedsSetup, message = null)
                    return@launch
                }

                // withTimeoutOrNull yields null only on timeout, so a timeout is checked
                // separately from a returned Result that failed.
                val authResult = withTimeoutOrNull(45_000) {
                    container.authRepository.ensureSignedIn()
                }
                if (authResult == null) {
                    _state.value = _state.value.copy(
                        phase = RootState.Phase.NeedsSetup,
                        message = "Signing in timed out. Check Wi‑Fi or mobile data and open the app again.",
                    )
                    return@launch
                }
                if (authResult.isFailure) {
                    val fail = authResult.exceptionOrNull()
                    // copy keeps any earlier config and cashier fields; only phase and message
                    // change here.
                    _state.value = _state.value.copy(
                        phase = RootState.Phase.NeedsSetup,
                        message = fail?.message ?: "Could not sign in to your store.",
                    )
                    return@launch
                }

                // One 30-second limit covers the config load and both flow reads; first() suspends
                // until each flow emits, so a flow that never emits ends as a timeout.
                val loaded = withTimeoutOrNull(30_000) {
                    // Fall back to a default config when the stored one can't be loaded.
                    val cfg = runCatching { container.storeConfigRepository.load() }
                        .getOrElse { StoreConfig() }
                    val cashierId = container.sessionStore.activeCashierIdFlow.first()
                    val cashierName = container.sessionStore.activeCashierNameFlow.first()
                    Triple(cfg, cashierId, cashierName)
                }
                if (loaded == null) {
                    _state.value = _state.value.copy(
                        phase = RootState.Phase.NeedsSetup,
                        message = "Loading store settings timed out. Check your connection and try again.",
                    )
                    return@launch
                }
                val (cfg, cashierId, cashierName) = loaded

                // A fresh RootState replaces the old one, so a stale message is dropped; a null or
                // blank cashier id such as "" gives NeedsSignIn.
                _state.value = RootState(
                    phase = if (cashierId.isNullOrBlank()) {
                        RootState.Phase.NeedsSignIn
                    } else {
                        RootState.Phase.Ready
                    },
                    config = cfg,
                    cashierId = cashierId,
                    cashierName = cashierName,
                    message = null,
                )
            } catch (e: Exception) {
                _state.value = _state.value.copy(
                    phase = RootState.Phase.NeedsSetup,
                    message = e.message ?: "Something went wrong during startup.",
                )
            }
        }
    }

    fun retryBootstrap() {
        // bootstrap never sets Loading itself, so the reset here shows Loading and clears the old
        // message and data while the retry runs.
        _state.value = RootState(phase = RootState.Phase.Loading)
        bootstrap()
    }
}
