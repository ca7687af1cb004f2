/*
 * Private view-model extension that returns the apiService.getMe profile response unchanged.
 */
package com.dorronex.app.feature.order

import com.dorronex.app.core.network.ApiResponse
import com.dorronex.app.core.network.UserProfile

private suspend fun OrderDetailViewModel.fetchMeProfile(): ApiResponse<UserProfile> = apiService.getMe()
