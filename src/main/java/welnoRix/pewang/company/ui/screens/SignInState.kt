package welnoRix.pewang.company.ui.screens

import welnoRix.pewang.company.data.model.AppUser

/**
 * Replaced whole through copy; signedInUserId stays null until a PIN matches, so the screen can
 * react to it.
 */
data class SignInState(
    val loading: Boolean = false,
    val users: List<AppUser> = emptyList(),
    val error: String? = null,

    /** User tapped on the cashier grid, awaiting a PIN. */
    val selected: AppUser? = null,
    /** PIN being typed (max 4 digits). */
    val pin: String = "",
    /** Error message to show under the PIN pad after a wrong PIN. */
    val pinError: String? = null,

    val verifying: Boolean = false,

    /** Set once the active cashier has been written into the session. */
    val signedInUserId: String? = null,
)
