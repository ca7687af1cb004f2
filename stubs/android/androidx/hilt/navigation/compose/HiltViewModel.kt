/*
 * Stand-in for hilt-navigation-compose: the view model comes from the current ViewModelStoreOwner,
 * created by the application, which is the ViewModelProvider.Factory that knows every view model.
 */
package androidx.hilt.navigation.compose

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel

@Composable
inline fun <reified VM : ViewModel> hiltViewModel(
    viewModelStoreOwner: ViewModelStoreOwner = checkNotNull(LocalViewModelStoreOwner.current),
    key: String? = null,
): VM = viewModel(viewModelStoreOwner, key, LocalContext.current.applicationContext as ViewModelProvider.Factory)
