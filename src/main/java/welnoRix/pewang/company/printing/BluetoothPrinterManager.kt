package welnoRix.pewang.company.printing

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore

/**
 * Top-level delegate, so there is one DataStore per process for this file name.
 */
private val Context.printerDataStore by preferencesDataStore(name = "hazmy_printer")

/**
 * These key names are persisted. Renaming one loses stored settings.
 */
private val PREF_LAST_ADDRESS = stringPreferencesKey("last_printer_address")
private val PREF_LAST_NAME = stringPreferencesKey("last_printer_name")
private val PREF_AUTO_CUT = booleanPreferencesKey("auto_cut")
