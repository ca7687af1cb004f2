/*
 * Holds the access and refresh tokens. A remembered session is also written to the Preferences
 * DataStore so that the next start finds it; otherwise the tokens live in memory only.
 */
package com.dorronex.app.core.data

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.dorronex.app.core.network.TokenPair
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first

/**
 * Created once in DorronexApp.onCreate and shared by the HTTP interceptor, MainActivity and the
 * login and profile view models.
 */
@Singleton
class TokenStore @Inject constructor(
    private val dataStore: DataStore<Preferences>,
) {
    private val access = stringPreferencesKey("access_token")
    private val refresh = stringPreferencesKey("refresh_token")
    /**
     * Stays false until restore or save runs.
     */
    private val _signedIn = MutableStateFlow(false)
    val signedIn: StateFlow<Boolean> = _signedIn.asStateFlow()

    /**
     * Volatile because the OkHttp interceptor reads it on network threads while coroutines write
     * it.
     */
    @Volatile
    var accessToken: String? = null
        private set

    /**
     * Signed in exactly when the stored access token is non-blank. The refresh token is not read.
     */
    suspend fun restore() {
        val prefs = dataStore.data.first()
        accessToken = prefs[access]
        _signedIn.value = !accessToken.isNullOrBlank()
    }

    /**
     * The in-memory token is set before the write, so calls made while the write is pending
     * already carry it. signedIn turns true only after the write completes.
     */
    suspend fun save(tokens: TokenPair, rememberSession: Boolean) {
        accessToken = tokens.accessToken
        if (rememberSession) {
            dataStore.edit {
                it[access] = tokens.accessToken
                it[refresh] = tokens.refreshToken
            }
        }
        _signedIn.value = true
    }

    /**
     * Removes both stored keys whether or not the session was remembered. The false signedIn then
     * sends the UI to login.
     */
    suspend fun clear() {
        accessToken = null
        dataStore.edit {
            it.remove(access)
            it.remove(refresh)
        }
        _signedIn.value = false
    }
}
