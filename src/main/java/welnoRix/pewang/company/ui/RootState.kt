package welnoRix.pewang.company.ui

import welnoRix.pewang.company.data.model.StoreConfig

/** What start-up found: which screen the splash hands over to, and why setup is needed. */
data class RootState(
    val phase: Phase = Phase.Loading,
    val config: StoreConfig? = null,
    val cashierId: String? = null,
    val cashierName: String? = null,
    val message: String? = null,
) {
    enum class Phase { Loading, NeedsSetup, NeedsSignIn, Ready }
}
