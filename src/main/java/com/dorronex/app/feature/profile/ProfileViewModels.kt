/*
 * View models that only their generated factories create; they hold what the factories pass in.
 */
package com.dorronex.app.feature.profile

import android.content.Context
import androidx.lifecycle.ViewModel
import com.dorronex.app.core.data.ProfileStore
import com.dorronex.app.core.data.TokenStore
import com.dorronex.app.core.network.ApiService
import com.dorronex.app.core.network.FeedbackApi
import com.dorronex.app.feature.friend.FriendApi
import javax.inject.Inject

/**
 * Constructor injection only. The dependency graph supplies each service, and the Context comes
 * from whatever binding the graph has for that type.
 */
class ProfileViewModel @Inject constructor(
    private val apiService: ApiService,
    private val friendApi: FriendApi,
    private val tokenStore: TokenStore,
    private val profileStore: ProfileStore,
    private val context: Context,
) : ViewModel()

/**
 * Holds the feedback API that its factory passes in.
 */
class FeedbackViewModel @Inject constructor(
    private val feedbackApi: FeedbackApi,
) : ViewModel()
