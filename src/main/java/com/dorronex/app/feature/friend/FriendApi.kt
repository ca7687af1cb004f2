/*
 * Friend-request privacy endpoints: which ways others may use to send a friend request.
 */
package com.dorronex.app.feature.friend

import com.dorronex.app.core.network.ApiResponse
import kotlinx.serialization.Serializable
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.PUT

/**
 * Each flag allows one way of being sent a friend request. A field missing from the JSON decodes
 * as true because of the defaults.
 */
@Serializable
data class FriendPrivacySettings(
    val byPhone: Boolean = true,
    val byAccount: Boolean = true,
    val byQrCode: Boolean = true,
    val byGroup: Boolean = true,
)

interface FriendApi {
    @GET("friends/privacy")
    suspend fun privacy(): ApiResponse<FriendPrivacySettings>

    /**
     * The update sends all four flags together, and the response carries the settings the server
     * now holds.
     */
    @PUT("friends/privacy")
    suspend fun updatePrivacy(@Body body: FriendPrivacySettings): ApiResponse<FriendPrivacySettings>
}
