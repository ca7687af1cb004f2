/*
 * Keeps a nickname and a phone string in a Preferences DataStore and exposes each one as a Flow
 * that emits an empty string while its key is unset. The save methods trim their input before
 * writing it. clear removes both keys in a single edit, so observers see both values become empty
 * together.
 */
package com.dorronex.app.core.data

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.edit
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

@Singleton
class ProfileStore @Inject constructor(
    private val dataStore: DataStore<Preferences>
) {
    private object Keys {
        val NICKNAME = stringPreferencesKey("profile_nickname")
        val PHONE = stringPreferencesKey("profile_phone")
    }

    /**
     * DataStore emits whenever any preference changes, so each flow can emit again with an
     * unchanged value.
     */
    val nickname: Flow<String> = dataStore.data.map { it[Keys.NICKNAME].orEmpty() }
    val phone: Flow<String> = dataStore.data.map { it[Keys.PHONE].orEmpty() }

    suspend fun saveNickname(value: String) {
        // For example, "  Ann " is stored as "Ann", and input of only spaces is stored as "",
        // which readers cannot tell apart from an unset key.
        dataStore.edit { prefs -> prefs[Keys.NICKNAME] = value.trim() }
    }

    suspend fun savePhone(value: String) {
        dataStore.edit { prefs -> prefs[Keys.PHONE] = value.trim() }
    }

    suspend fun clear() {
        dataStore.edit { prefs ->
            prefs.remove(Keys.NICKNAME)
            prefs.remove(Keys.PHONE)
        }
    }
}
