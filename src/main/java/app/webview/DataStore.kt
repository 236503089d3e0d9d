/*
 * Keeps one Preferences DataStore per files dir in a map guarded by its own lock, so every Context
 * of the app gets the same store. DataStore fails when two active instances use one file.
 */
package app.webview

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import java.io.File

private val dataStores = HashMap<File, DataStore<Preferences>>()

/** One store for each app data folder, kept under its files dir. */
val Context.dataStore: DataStore<Preferences>
    get() = synchronized(dataStores) {
        dataStores.getOrPut(filesDir) {
            PreferenceDataStoreFactory.create { File(filesDir, "datastore/tokens.preferences_pb") }
        }
    }
