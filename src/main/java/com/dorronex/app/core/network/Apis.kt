/*
 * Retrofit interfaces of the app's backend, one per area, with exactly the endpoints the view
 * models call. Every reply is wrapped in ApiResponse.
 */
package com.dorronex.app.core.network

import okhttp3.MultipartBody
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Paths carry no leading slash, so Retrofit resolves them under the path of ApiConfig.baseUrl,
 * which must end with a slash.
 */
interface ApiService {
    @GET("me")
    suspend fun getMe(): ApiResponse<UserProfile>

    @GET("trade/status")
    suspend fun getTradeStatus(): ApiResponse<TradeStatus>

    @POST("me/no-crime-commitment")
    suspend fun commitNoCrime(@Body body: NoCrimeCommitmentRequest): ApiResponse<Unit>

    /**
     * The real-name check has two steps. start returns a RealnameTicket, and finish sends that
     * ticket back and returns the updated UserProfile.
     */
    @POST("realname/start")
    suspend fun startRealname(@Body body: RealnameStartRequest): ApiResponse<RealnameTicket>

    @POST("realname/finish")
    suspend fun finishRealname(@Body body: RealnameTicket): ApiResponse<UserProfile>
}

/**
 * Orders are addressed by Long path ids, while payments are addressed by their String paymentNo.
 */
interface OrderApi {
    @GET("orders")
    suspend fun listOrders(): ApiResponse<List<Order>>

    @GET("orders/{id}")
    suspend fun getOrder(@Path("id") id: Long): ApiResponse<Order>

    @GET("orders/{id}/status-logs")
    suspend fun getStatusLogs(@Path("id") id: Long): ApiResponse<List<OrderStatusLog>>

    @GET("orders/{id}/dispute")
    suspend fun getDispute(@Path("id") id: Long): ApiResponse<OrderDispute>

    /**
     * The caller supplies the key, and Retrofit sends it unchanged in the Idempotency-Key header.
     */
    @POST("payments")
    suspend fun payOrder(@Header("Idempotency-Key") key: String, @Body request: PayOrderRequest): ApiResponse<PayOrderIntent>

    @POST("payments/{paymentNo}/sync")
    suspend fun syncPayment(@Path("paymentNo") paymentNo: String): ApiResponse<Unit>

    @POST("payments/mock-callback")
    suspend fun mockPayCallback(@Body body: MockPayCallbackRequest): ApiResponse<Unit>

    @POST("orders/{id}/accept")
    suspend fun acceptOrder(@Path("id") id: Long, @Body body: AcceptConfirmRequest): ApiResponse<Unit>

    @POST("orders/{id}/start")
    suspend fun startOrder(@Path("id") id: Long): ApiResponse<Unit>

    @Multipart
    @POST("orders/{id}/evidence")
    suspend fun uploadEvidencePhoto(@Path("id") id: Long, @Part photo: MultipartBody.Part): ApiResponse<EvidencePhoto>

    /**
     * The key is a path segment that Retrofit URL-encodes, so a slash inside it is sent as %2F.
     */
    @GET("orders/{id}/evidence/{key}")
    suspend fun getEvidencePhoto(@Path("id") id: Long, @Path("key") key: String): ApiResponse<EvidencePhoto>

    @POST("orders/{id}/deliver")
    suspend fun deliverOrder(@Path("id") id: Long, @Body body: DeliverRequest): ApiResponse<Unit>

    @POST("orders/{id}/acceptance")
    suspend fun submitAcceptance(@Path("id") id: Long, @Body body: AcceptanceRequest): ApiResponse<Unit>

    @POST("orders/{id}/cancel")
    suspend fun cancelOrder(@Path("id") id: Long): ApiResponse<Unit>

    @POST("orders/{id}/review")
    suspend fun evaluate(@Path("id") id: Long, @Body body: ReviewRequest): ApiResponse<Unit>

    /**
     * Takes the order id in the body, whereas adding photos to an existing dispute puts it in the
     * path.
     */
    @POST("disputes")
    suspend fun createDispute(@Body body: DisputeCreateRequest): ApiResponse<Unit>

    @POST("orders/{id}/dispute/photos")
    suspend fun addDisputePhotos(@Path("id") id: Long, @Body body: DisputePhotosRequest): ApiResponse<Unit>
}

/**
 * Activities are addressed by their String publicId. Adding and removing a favorite share one path
 * and differ only by POST or DELETE.
 */
interface ActivitiesApi {
    @GET("activities")
    suspend fun list(): ApiResponse<List<ActivityItem>>

    @GET("activities/{publicId}")
    suspend fun detail(@Path("publicId") publicId: String): ApiResponse<ActivityDetailData>

    @GET("activities/favorites")
    suspend fun favorites(): ApiResponse<List<ActivityItem>>

    @POST("activities/{publicId}/favorite")
    suspend fun addFavorite(@Path("publicId") publicId: String): ApiResponse<Unit>

    @DELETE("activities/{publicId}/favorite")
    suspend fun removeFavorite(@Path("publicId") publicId: String): ApiResponse<Unit>
}

interface ActivityPublicationApi {
    /**
     * An empty query is still sent, as q=.
     */
    @GET("activity-places")
    suspend fun searchPlaces(@Query("q") query: String): ApiResponse<List<ActivityPlace>>

    /**
     * The returned coverUrl may be relative; resolveCoverUrl turns it into a full URL.
     */
    @Multipart
    @POST("activity-publications/cover")
    suspend fun uploadCover(@Part cover: MultipartBody.Part): ApiResponse<UploadedCover>

    @POST("activity-publications")
    suspend fun publish(@Body body: ActivityPublishRequest): ApiResponse<ActivityDetailData>
}

interface FeedbackApi {
    @GET("support/card")
    suspend fun supportCard(): ApiResponse<SupportCard>
}

/**
 * HomeScreen uses only each item's title, for the broadcast strip.
 */
interface NotificationsApi {
    @GET("notifications")
    suspend fun list(): ApiResponse<List<NotificationItem>>
}

/**
 * Listings are keyed by Long ids, unlike activities. Favorites and disputes are paged by a page
 * number, and each address write replies with the whole address list.
 */
interface PersonalCenterApi {
    @GET("me/skills")
    suspend fun skills(): ApiResponse<List<SkillOption>>

    @PUT("me/skills")
    suspend fun saveSkills(@Body body: SkillsRequest): ApiResponse<List<SkillOption>>

    @GET("me/favorites")
    suspend fun favorites(@Query("page") page: Int): ApiResponse<PageData<FavoriteListing>>

    @GET("listings/{id}/favorite")
    suspend fun favorite(@Path("id") id: Long): ApiResponse<FavoriteState>

    @POST("listings/{id}/favorite")
    suspend fun addFavorite(@Path("id") id: Long): ApiResponse<Unit>

    @DELETE("listings/{id}/favorite")
    suspend fun removeFavorite(@Path("id") id: Long): ApiResponse<Unit>

    @GET("me/disputes")
    suspend fun disputes(@Query("page") page: Int): ApiResponse<PageData<DisputeSummary>>

    @GET("me/addresses")
    suspend fun addresses(): ApiResponse<List<SavedAddress>>

    @POST("me/addresses")
    suspend fun createAddress(@Body body: AddressDraft): ApiResponse<List<SavedAddress>>

    @PUT("me/addresses/{id}")
    suspend fun updateAddress(@Path("id") id: Long, @Body body: AddressDraft): ApiResponse<List<SavedAddress>>

    @DELETE("me/addresses/{id}")
    suspend fun removeAddress(@Path("id") id: Long): ApiResponse<List<SavedAddress>>
}
