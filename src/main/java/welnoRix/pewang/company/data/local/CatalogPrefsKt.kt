@file:JvmName("CatalogPrefsKt")

package welnoRix.pewang.company.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * Kept top-level so one DataStore serves this file name across the process.
 */
internal val Context.catalogPrefsDataStore: DataStore<Preferences> by preferencesDataStore(name = "hazmypos_catalog")
