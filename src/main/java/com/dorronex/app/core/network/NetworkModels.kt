/*
 * Wire types of the app's backend: the ApiResponse envelope and the request and response bodies
 * that the view models and screens read.
 */
package com.dorronex.app.core.network

import kotlinx.serialization.Serializable

/** Every reply carries a business code (0 means success), a message and optional data. */
@Serializable
data class ApiResponse<T>(
    val code: Int = 0,
    val message: String = "",
    val data: T? = null,
)

/**
 * Fields absent from the JSON take these defaults, so a reply without tokens decodes to empty
 * strings instead of failing. ApiClient's Json also ignores unknown keys.
 */
@Serializable
data class TokenPair(
    val accessToken: String = "",
    val refreshToken: String = "",
    val needBindPhone: Boolean = false,
)

/** account is a phone number or an email address, depending on the endpoint. */
@Serializable
data class PasswordAuthRequest(val account: String, val password: String)

/**
 * ApiClient's Json leaves encodeDefaults off and sets explicitNulls false. Request fields equal to
 * their default, or null, are therefore left out of the body, and the request classes below rely
 * on that.
 */
@Serializable
data class LoginSmsRequest(val phone: String, val code: String)

@Serializable
data class SmsCodeRequest(val phone: String, val purpose: String)

@Serializable
data class AlipayLoginRequest(val authCode: String)

@Serializable
data class WechatLoginRequest(val code: String, val platform: String)

@Serializable
data class WechatLoginConfig(val enabled: Boolean = false, val appId: String? = null)

@Serializable
data class RefreshTokenRequest(val refreshToken: String)

/**
 * A missing id decodes as 0, and nickname and phone may be absent.
 */
@Serializable
data class UserProfile(
    val id: Long = 0,
    val nickname: String? = null,
    val phone: String? = null,
    val realnameVerified: Boolean = false,
    val noCrimeText: String? = null,
    val noCrimeTextVersion: String? = null,
)

@Serializable
data class TradeStatus(
    val paymentEnabled: Boolean = false,
    val alipayPaymentEnabled: Boolean = false,
    val alipayPaymentSandbox: Boolean = false,
)

@Serializable
data class NoCrimeCommitmentRequest(val version: String)

@Serializable
data class RealnameStartRequest(val name: String, val idNumber: String, val metaInfo: String)

@Serializable
data class RealnameTicket(val certifyId: String)

/**
 * confirmedByProvider has three states: null when the field is absent, or true or false.
 */
@Serializable
data class AcceptanceItem(val seq: Int, val text: String = "", val confirmedByProvider: Boolean? = null)

/**
 * status is a free string rather than an enum, so a new server status decodes without error.
 * Amounts are whole Long cents.
 */
@Serializable
data class Order(
    val id: Long = 0,
    val title: String = "",
    val buyerUserId: Long = 0,
    val providerUserId: Long = 0,
    val status: String = "",
    val amountCents: Long = 0,
    val pendingPaymentNo: String? = null,
    val paidAt: String? = null,
    val acceptanceItems: List<AcceptanceItem> = emptyList(),
    val deliveryNote: String? = null,
    val evidenceKeys: List<String> = emptyList(),
    val rating: Int? = null,
)

/**
 * Times stay as the server's strings; nothing here parses them.
 */
@Serializable
data class OrderStatusLog(
    val fromStatus: String? = null,
    val toStatus: String = "",
    val note: String? = null,
    val createdAt: String = "",
)

@Serializable
data class OrderDispute(
    val id: Long = 0,
    val orderId: Long = 0,
    val type: String = "",
    val note: String = "",
    val status: String = "",
    val photoKeys: List<String> = emptyList(),
)

@Serializable
data class AcceptanceConfirmItem(val seq: Int, val confirmed: Boolean)

@Serializable
data class AcceptConfirmRequest(val items: List<AcceptanceConfirmItem>)

/**
 * A null rejectReason is omitted from the body.
 */
@Serializable
data class AcceptanceRequest(val result: String, val rejectReason: String? = null)

/**
 * Only rating is always sent. With encodeDefaults off, a review with no tags, no content and
 * anonymous false goes out as just {"rating":n}.
 */
@Serializable
data class ReviewRequest(
    val rating: Int,
    val tags: List<String> = emptyList(),
    val content: String? = null,
    val anonymous: Boolean = false,
)

@Serializable
data class DeliverRequest(val note: String, val photoKeys: List<String>)

@Serializable
data class DisputeCreateRequest(val orderId: Long, val type: String, val note: String, val photoKeys: List<String>)

@Serializable
data class DisputePhotosRequest(val photoKeys: List<String>)

@Serializable
data class MockPayCallbackRequest(val paymentNo: String)

@Serializable
data class EvidencePhoto(val key: String = "", val url: String? = null)

@Serializable
enum class SupportMode(val wireCode: String) { FEEDBACK("FEEDBACK"), CLOSED("CLOSED") }

/**
 * The two QR labels fall back to these texts when the reply omits them.
 */
@Serializable
data class SupportCard(
    val contactHint: String = "",
    val mode: SupportMode = SupportMode.FEEDBACK,
    val qrCloseLabel: String = "关闭",
    val qrSaveLabel: String = "保存二维码",
)

@Serializable
data class SkillOption(val id: Long, val name: String? = null, val note: String? = null, val selected: Boolean = false)

/**
 * Carries only the ids to select; saveSkills replies with the updated SkillOption list.
 */
@Serializable
data class SkillsRequest(val skillIds: List<Long>)

@Serializable
data class FavoriteListing(
    val id: Long,
    val title: String = "",
    val categoryName: String = "",
    val skillName: String = "",
    val priceCents: Long = 0,
    val unit: String = "",
)

@Serializable
data class FavoriteState(val favorited: Boolean = false)

@Serializable
data class DisputeSummary(
    val id: Long,
    val orderId: Long,
    val orderTitle: String = "",
    val type: String = "",
    val status: String = "",
    val createdAt: String = "",
)

/**
 * If the reply has no pageSize, 10 is assumed.
 */
@Serializable
data class PageData<T>(val list: List<T> = emptyList(), val pageSize: Int = 10, val total: Long = 0)

/**
 * Replies use contactName, provinceCode and similar names, while AddressDraft sends name, province
 * and so on. Editing an address therefore needs a field-by-field copy.
 */
@Serializable
data class SavedAddress(
    val id: Long,
    val contactName: String = "",
    val contactPhone: String = "",
    val provinceCode: String = "",
    val cityCode: String = "",
    val areaCode: String? = null,
    val detailAddress: String = "",
    val isDefault: Boolean = false,
)

@Serializable
data class AddressDraft(
    val name: String = "",
    val phone: String = "",
    val province: String = "",
    val city: String = "",
    val area: String? = null,
    val detail: String = "",
    val isDefault: Boolean = false,
)

/**
 * publicId has no default, so one list item missing it fails the whole ActivitiesApi.list decode,
 * which HomeScreen then counts as failed.
 */
@Serializable
data class ActivityItem(
    val publicId: String,
    val title: String = "",
    val category: String? = null,
    val coverUrl: String? = null,
    val addressText: String = "",
    val startAt: String? = null,
    val scheduleText: String? = null,
    val categoryLabel: String? = null,
    val feeStatus: String? = null,
    val feeText: String? = null,
    val sourceType: String? = null,
    val organizerName: String? = null,
    val distanceM: Int? = null,
)

/**
 * Adds location, texts, links and tags to the list item's fields. Every field is optional except
 * publicId.
 */
@Serializable
data class ActivityDetailData(
    val publicId: String,
    val title: String = "",
    val category: String? = null,
    val coverUrl: String? = null,
    val addressText: String = "",
    val startAt: String? = null,
    val scheduleText: String? = null,
    val categoryLabel: String? = null,
    val feeStatus: String? = null,
    val feeText: String? = null,
    val sourceType: String? = null,
    val lat: Double? = null,
    val lng: Double? = null,
    val summary: String? = null,
    val detail: String? = null,
    val registrationText: String? = null,
    val registrationUrl: String? = null,
    val organizerName: String? = null,
    val sourceUrl: String? = null,
    val coverCreditUrl: String? = null,
    val placeId: String? = null,
    val interestTags: List<String> = emptyList(),
)

@Serializable
data class ActivityPlace(val placeId: String, val name: String = "", val addressText: String = "")

@Serializable
data class UploadedCover(val coverUrl: String = "")

/**
 * placeId has no default and must be passed, yet a null value is left out of the body. Empty
 * strings equal to their defaults are left out too.
 */
@Serializable
data class ActivityPublishRequest(
    val placeId: String?,
    val coverUri: String? = null,
    val detail: String = "",
    val registrationText: String = "",
    val registrationUrl: String = "",
    val sourceUrl: String = "",
)

@Serializable
data class NotificationItem(val id: Long, val title: String = "", val body: String = "", val read: Boolean = false)

/**
 * Keyed by String? so a nullable category can be looked up directly. A null or unknown code
 * returns null.
 */
val activityCategoryLabels: Map<String?, String> = mapOf(
    "OUTDOOR" to "户外",
    "CULTURE" to "文化",
    "SPORTS" to "运动",
    "VOLUNTEER" to "公益",
    "SOCIAL" to "社交",
)

/**
 * The same lookup rule applies to sourceType. HomeScreen's personal flag tests for USER
 * separately.
 */
val activitySourceLabels: Map<String?, String> = mapOf(
    "OFFICIAL" to "官方发布",
    "USER" to "个人发布",
    "PARTNER" to "合作方",
)

/** Relative cover paths are served by the backend; absolute https URLs pass through. */
fun resolveCoverUrl(coverUrl: String?): String? = when {
    // A null or blank cover gives null.
    coverUrl.isNullOrBlank() -> null
    coverUrl.startsWith("https://") || coverUrl.startsWith("http://") -> coverUrl
    else -> ApiConfig.baseUrl + coverUrl.removePrefix("/")
}
