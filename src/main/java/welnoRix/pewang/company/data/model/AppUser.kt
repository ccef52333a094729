package welnoRix.pewang.company.data.model

/**
 * RBAC user.
 *
 *   - role: defaults to 'cashier'
 *   - moduleAccess: list of module keys
 *   - pinEnabled: null when not set
 */
data class AppUser(
    val id: String,
    val email: String = "",
    val displayName: String? = null,
    val phone: String? = null,
    val role: String = "cashier",
    val active: Boolean = true,
    val pinHash: String? = null,
    val pinEnabled: Boolean? = null,
    val moduleAccess: List<String> = emptyList(),
    val createdAt: String = "",
)
