/*
 * Keeps the signed-in cashier's id, name and role in a preferences DataStore and exposes each one
 * as a flow that emits again whenever the stored preferences change; setActiveCashier writes all
 * three keys in a single edit, and clear removes them.
 */
package welnoRix.pewang.company.data.local

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** The signed-in cashier, kept across restarts. */
internal val Context.sessionDataStore by preferencesDataStore(name = "hazmypos_session")

class SessionStore(private val context: Context) {

    private val KEY_ID = stringPreferencesKey("cashier_id")
    private val KEY_NAME = stringPreferencesKey("cashier_name")
    private val KEY_ROLE = stringPreferencesKey("cashier_role")

    // Each flow emits null before setActiveCashier is first called and again after clear.
    val activeCashierIdFlow: Flow<String?> = context.sessionDataStore.data.map { it[KEY_ID] }

    val activeCashierNameFlow: Flow<String?> = context.sessionDataStore.data.map { it[KEY_NAME] }

    val activeCashierRoleFlow: Flow<String?> = context.sessionDataStore.data.map { it[KEY_ROLE] }

    suspend fun setActiveCashier(id: String, name: String?, role: String = "cashier") {
        context.sessionDataStore.edit { prefs ->
            prefs[KEY_ID] = id
            // A null name is stored as an empty string, so the name flow then emits "" rather than
            // null.
            prefs[KEY_NAME] = name ?: ""
            prefs[KEY_ROLE] = role
        }
    }

    suspend fun clear() {
        // Wipes every key in this DataStore, not only the three cashier keys.
        context.sessionDataStore.edit { it.clear() }
    }
}
