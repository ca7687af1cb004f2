/*
 * Builds the app's object graph: the DataStore, TokenStore and ProfileStore, one Retrofit client
 * and its APIs. It is also the view model factory behind hiltViewModel(): each view model class,
 * named by its generated Hilt map key, is created through its generated *_Factory.
 */
package com.dorronex.app

import android.app.Application
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import com.dorronex.app.core.data.ProfileStore
import com.dorronex.app.core.data.SmsApi
import com.dorronex.app.core.data.TokenStore
import com.dorronex.app.core.network.ActivitiesApi
import com.dorronex.app.core.network.ActivityPublicationApi
import com.dorronex.app.core.network.ApiClient
import com.dorronex.app.core.network.ApiService
import com.dorronex.app.core.network.FeedbackApi
import com.dorronex.app.core.network.NotificationsApi
import com.dorronex.app.core.network.OrderApi
import com.dorronex.app.core.network.PersonalCenterApi
import com.dorronex.app.feature.activities.ActivityDetailViewModel
import com.dorronex.app.feature.activities.ActivityFavoritesViewModel
import com.dorronex.app.feature.activities.ActivityFavoritesViewModel_HiltModules_KeyModule_Provide_LazyMapKey
import com.dorronex.app.feature.activities.ActivityPlaceDetailViewModel_Factory
import com.dorronex.app.feature.activities.ActivityPlaceDetailViewModel_HiltModules_KeyModule_Provide_LazyMapKey
import com.dorronex.app.feature.activities.ActivityPublicationViewModel_Factory
import com.dorronex.app.feature.activities.ActivityPublicationViewModel_HiltModules_KeyModule_Provide_LazyMapKey
import com.dorronex.app.feature.activities.ActivityRecordsViewModel_Factory
import com.dorronex.app.feature.activities.ActivityRecordsViewModel_HiltModules_KeyModule_Provide_LazyMapKey
import com.dorronex.app.feature.friend.FriendApi
import com.dorronex.app.feature.home.HomeApi
import com.dorronex.app.feature.login.LoginViewModel
import com.dorronex.app.feature.notifications.NotificationViewModel_Factory
import com.dorronex.app.feature.notifications.NotificationViewModel_HiltModules_KeyModule_Provide_LazyMapKey
import com.dorronex.app.feature.order.OrderDetailViewModel_Factory
import com.dorronex.app.feature.order.OrderDetailViewModel_HiltModules_KeyModule_Provide_LazyMapKey
import com.dorronex.app.feature.order.OrderListViewModel_Factory
import com.dorronex.app.feature.order.OrderListViewModel_HiltModules_KeyModule_Provide_LazyMapKey
import com.dorronex.app.feature.profile.FeedbackViewModel_Factory
import com.dorronex.app.feature.profile.FeedbackViewModel_HiltModules_KeyModule_Provide_LazyMapKey
import com.dorronex.app.feature.profile.FriendPrivacyViewModel_Factory
import com.dorronex.app.feature.profile.FriendPrivacyViewModel_HiltModules_KeyModule_Provide_LazyMapKey
import com.dorronex.app.feature.profile.PersonalCenterViewModel_Factory
import com.dorronex.app.feature.profile.PersonalCenterViewModel_HiltModules_KeyModule_Provide_LazyMapKey
import com.dorronex.app.feature.profile.ProfileViewModel_Factory
import com.dorronex.app.feature.profile.ProfileViewModel_HiltModules_KeyModule_Provide_LazyMapKey
import com.dorronex.app.feature.profile.RealnameViewModel
import com.dorronex.app.feature.profile.RealnameViewModel_Factory
import kotlin.reflect.KClass
import okio.Path.Companion.toOkioPath

/**
 * The application object doubles as the ViewModelProvider.Factory that every NavEntry hands out as
 * its default factory, so hiltViewModel() calls end in create below. All lateinit fields are
 * assigned in onCreate, and reading any of them before Application.onCreate has run throws
 * UninitializedPropertyAccessException.
 */
class DorronexApp : Application(), ViewModelProvider.Factory {
    /**
     * One TokenStore serves the whole process. The Retrofit interceptor reads its token,
     * MainActivity restores it, HomeScreen clears it on logout, and LoginViewModel and
     * ProfileViewModel receive this same instance.
     */
    lateinit var tokenStore: TokenStore
    lateinit var profileStore: ProfileStore
    /**
     * These public API fields are the ones screens reach through the app: HomeScreen reads
     * activitiesApi, homeApi and notificationsApi directly, while the rest are only handed to view
     * model constructors.
     */
    lateinit var apiService: ApiService
    lateinit var orderApi: OrderApi
    lateinit var activitiesApi: ActivitiesApi
    lateinit var notificationsApi: NotificationsApi
    lateinit var homeApi: HomeApi
    /**
     * Keyed by the JVM class name that create looks up. Each lambda builds a new view model from a
     * SavedStateHandle of the entry's route arguments, and only the ActivityPublication and
     * OrderDetail factories use that handle.
     */
    private lateinit var viewModels: Map<String, (SavedStateHandle) -> ViewModel>

    override fun onCreate() {
        super.onCreate()
        // A single DataStore for the process backs both stores below. Preferences DataStore allows
        // only one active instance per file, and building it here keeps it to one per process.
        val dataStore: DataStore<Preferences> = PreferenceDataStoreFactory.createWithPath {
            filesDir.resolve("dorronex.preferences_pb").toOkioPath()
        }
        // Both stores write into the same preferences file, so their key names must stay distinct.
        tokenStore = TokenStore(dataStore)
        profileStore = ProfileStore(dataStore)
        // Every API below is created from this one Retrofit instance and shares its OkHttp client.
        // That client's interceptor reads tokenStore.accessToken on each call, not once here.
        val retrofit = ApiClient.retrofit(tokenStore)
        // Kept local, like the later APIs that are not stored in fields, so only the view model
        // lambdas that capture them can reach them.
        val smsApi = retrofit.create(SmsApi::class.java)
        apiService = retrofit.create(ApiService::class.java)
        orderApi = retrofit.create(OrderApi::class.java)
        activitiesApi = retrofit.create(ActivitiesApi::class.java)
        notificationsApi = retrofit.create(NotificationsApi::class.java)
        homeApi = retrofit.create(HomeApi::class.java)
        val publicationApi = retrofit.create(ActivityPublicationApi::class.java)
        val feedbackApi = retrofit.create(FeedbackApi::class.java)
        val personalCenterApi = retrofit.create(PersonalCenterApi::class.java)
        val friendApi = retrofit.create(FriendApi::class.java)
        // Most keys come from the generated lazyClassKeyName. LoginViewModel,
        // ActivityDetailViewModel and RealnameViewModel are keyed by their class name directly,
        // which works only while that equals modelClass.java.name. mapOf keeps the last value for
        // a repeated key, and the this passed to ProfileViewModel is the application itself.
        viewModels = mapOf(
            LoginViewModel::class.java.name to { _ -> LoginViewModel(smsApi, tokenStore) },
            ActivityDetailViewModel::class.java.name to { _ -> ActivityDetailViewModel(activitiesApi) },
            ActivityFavoritesViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName to { _ -> ActivityFavoritesViewModel(activitiesApi) },
            ActivityPlaceDetailViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName to { _ -> ActivityPlaceDetailViewModel_Factory.newInstance(publicationApi) },
            ActivityPublicationViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName to { handle -> ActivityPublicationViewModel_Factory.newInstance(publicationApi, activitiesApi, handle) },
            ActivityRecordsViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName to { _ -> ActivityRecordsViewModel_Factory.newInstance(publicationApi) },
            NotificationViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName to { _ -> NotificationViewModel_Factory.newInstance(notificationsApi) },
            OrderDetailViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName to { handle -> OrderDetailViewModel_Factory.newInstance(handle, orderApi, apiService) },
            OrderListViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName to { _ -> OrderListViewModel_Factory.newInstance(orderApi) },
            FeedbackViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName to { _ -> FeedbackViewModel_Factory.newInstance(feedbackApi) },
            FriendPrivacyViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName to { _ -> FriendPrivacyViewModel_Factory.newInstance(friendApi) },
            PersonalCenterViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName to { _ -> PersonalCenterViewModel_Factory.newInstance(personalCenterApi, feedbackApi) },
            ProfileViewModel_HiltModules_KeyModule_Provide_LazyMapKey.lazyClassKeyName to { _ -> ProfileViewModel_Factory.newInstance(apiService, friendApi, tokenStore, profileStore, this) },
            RealnameViewModel::class.java.name to { _ -> RealnameViewModel_Factory.newInstance(apiService) },
        )
    }

    /**
     * Finds the lambda by the requested class's JVM name, wraps the entry's route arguments in a
     * SavedStateHandle and casts the result to T. For example, navigate("order", mapOf("id" to
     * "42")) leads OrderDetailViewModel_Factory to receive a handle holding id = "42".
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: KClass<T>, extras: CreationExtras): T {
        // A class missing from the map fails with an IllegalStateException naming it, at the first
        // hiltViewModel() call for that class.
        val create = viewModels[modelClass.java.name] ?: error("No factory for ${modelClass.java.name}")
        // The handle is built fresh from the route arguments on each creation, and with no
        // ROUTE_ARGS extra it starts empty. The cast is unchecked, so a lambda registered under
        // the wrong key fails only where the caller uses T.
        return create(SavedStateHandle(extras[ROUTE_ARGS] ?: emptyMap())) as T
    }

    /**
     * NavEntry puts this key into its defaultViewModelCreationExtras. The key is this single
     * object instance, so lookups must use this exact reference.
     */
    companion object {
        /** The arguments of the navigation entry that asks for the view model. */
        val ROUTE_ARGS = object : CreationExtras.Key<Map<String, Any?>> {}
    }
}
