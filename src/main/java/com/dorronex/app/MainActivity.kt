/*
 * The app's one activity: it restores the session, then shows the login screen until a token is
 * stored and the home page after that, with a back stack of screens on top.
 */
package com.dorronex.app

import android.app.Activity
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.Modifier
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.MutableCreationExtras
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import kotlinx.coroutines.runBlocking

/** One screen on the back stack, with its own view models and route arguments. */
class NavEntry(val route: String, val args: Map<String, Any?>, private val app: DorronexApp) :
    ViewModelStoreOwner, HasDefaultViewModelProviderFactory {
    override val viewModelStore = ViewModelStore()
    override val defaultViewModelProviderFactory: ViewModelProvider.Factory get() = app
    override val defaultViewModelCreationExtras: CreationExtras
        get() = MutableCreationExtras().apply { set(DorronexApp.ROUTE_ARGS, args) }
}

class MainActivity : Activity() {
    private val backStack = mutableStateListOf<NavEntry>()

    fun navigate(route: String, args: Map<String, Any?> = emptyMap()) {
        backStack.add(NavEntry(route, args, application as DorronexApp))
    }

    fun back(): Boolean {
        if (backStack.size <= 1) return false
        backStack.removeAt(backStack.lastIndex).viewModelStore.clear()
        return true
    }

    /** Drops every screen and starts again from the given one, as after login or logout. */
    fun reset(route: String) {
        backStack.forEach { it.viewModelStore.clear() }
        backStack.clear()
        navigate(route)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (!back()) super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val app = application as DorronexApp
        runBlocking { app.tokenStore.restore() }
        reset(if (app.tokenStore.signedIn.value) ROUTE_HOME else ROUTE_LOGIN)
        setContent {
            val signedIn by app.tokenStore.signedIn.collectAsState()
            val entry = backStack.last()
            MaterialTheme {
                Box(Modifier.fillMaxSize()) {
                    CompositionLocalProvider(LocalViewModelStoreOwner provides entry) {
                        DorronexScreen(this@MainActivity, app, entry, signedIn)
                    }
                }
            }
        }
    }
}
