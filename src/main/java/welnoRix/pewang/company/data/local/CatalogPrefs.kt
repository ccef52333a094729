/*
 * Saves and reads one Long timestamp, in epoch milliseconds, in a Preferences DataStore named
 * hazmypos_catalog, reached through a Context extension property.
 */
package welnoRix.pewang.company.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * The delegate keeps one DataStore per process for this file name, which matters because two
 * active DataStores on the same file fail at runtime.
 */
internal val Context.catalogPrefsDataStore: DataStore<Preferences> by preferencesDataStore(name = "hazmypos_catalog")

/** Persists the time of the last product fetch from the server. */
class CatalogPrefs(
    private val context: Context,
) {
    private val lastFetchKey = longPreferencesKey("last_product_fetch_epoch_ms")

    // Returns null until a time has been saved, and first() reads the current value once instead
    // of watching for changes.
    suspend fun lastServerFetchMillis(): Long? =
        context.catalogPrefsDataStore.data.map { it[lastFetchKey] }.first()

    // edit applies the write atomically and suspends until it has been persisted.
    suspend fun setLastServerFetchMillis(epochMs: Long) {
        context.catalogPrefsDataStore.edit { it[lastFetchKey] = epochMs }
    }
}
