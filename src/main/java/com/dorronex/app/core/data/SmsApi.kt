/*
 * Declares the suspend Retrofit endpoints for authentication, each wrapping its payload in
 * ApiResponse. The login, email registration and token refresh calls return a TokenPair. The
 * code-sending and password-reset calls return ApiResponse<Unit>. The phone-binding calls take the
 * Authorization header value as an explicit argument, so every caller must supply it.
 */
package com.dorronex.app.core.data

import com.dorronex.app.core.network.AlipayLoginRequest
import com.dorronex.app.core.network.ApiResponse
import com.dorronex.app.core.network.BindPhoneConfirmRequest
import com.dorronex.app.core.network.EmailCodeRequest
import com.dorronex.app.core.network.EmailPasswordRequest
import com.dorronex.app.core.network.LoginSmsRequest
import com.dorronex.app.core.network.PasswordAuthRequest
import com.dorronex.app.core.network.PhoneBindingResult
import com.dorronex.app.core.network.PhonePasswordResetRequest
import com.dorronex.app.core.network.RefreshTokenRequest
import com.dorronex.app.core.network.SmsCodeRequest
import com.dorronex.app.core.network.TokenPair
import com.dorronex.app.core.network.WechatLoginConfig
import com.dorronex.app.core.network.WechatLoginRequest
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

interface SmsApi {
    @POST("auth/login/password")
    suspend fun loginByPassword(@Body body: PasswordAuthRequest): ApiResponse<TokenPair>

    /**
     * Uses the same PasswordAuthRequest body as loginByPassword; only the path differs.
     */
    @POST("auth/login/email/password")
    suspend fun loginByEmailPassword(@Body body: PasswordAuthRequest): ApiResponse<TokenPair>

    @POST("auth/login/sms")
    suspend fun loginBySms(@Body body: LoginSmsRequest): ApiResponse<TokenPair>

    @POST("auth/login/alipay")
    suspend fun loginByAlipay(@Body body: AlipayLoginRequest): ApiResponse<TokenPair>

    /**
     * Sends platform as a query string on a GET request and returns a WechatLoginConfig rather
     * than tokens.
     */
    @GET("auth/wechat/config")
    suspend fun getWechatLoginConfig(@Query("platform") platform: String): ApiResponse<WechatLoginConfig>

    @POST("auth/login/wechat")
    suspend fun loginByWechat(@Body body: WechatLoginRequest): ApiResponse<TokenPair>

    /**
     * Uses the same LoginSmsRequest body as loginBySms but adds the Authorization header, and
     * returns a fresh TokenPair.
     */
    @POST("auth/bind-phone")
    suspend fun bindPhone(
        @Header("Authorization") authorization: String,
        @Body body: LoginSmsRequest
    ): ApiResponse<TokenPair>

    /**
     * Takes the same header and body as bindPhone but returns a PhoneBindingResult instead of
     * tokens.
     */
    @POST("auth/bind-phone/check")
    suspend fun checkPhoneBinding(
        @Header("Authorization") authorization: String,
        @Body body: LoginSmsRequest
    ): ApiResponse<PhoneBindingResult>

    /**
     * Uses a separate BindPhoneConfirmRequest body and, like the check call, returns a
     * PhoneBindingResult.
     */
    @POST("auth/bind-phone/confirm")
    suspend fun confirmPhoneBinding(
        @Header("Authorization") authorization: String,
        @Body body: BindPhoneConfirmRequest
    ): ApiResponse<PhoneBindingResult>

    /**
     * Posts to the same auth/sms-code path with the same body as sendSmsCode; it differs only in
     * carrying the Authorization header.
     */
    @POST("auth/sms-code")
    suspend fun sendBindingSmsCode(
        @Header("Authorization") authorization: String,
        @Body body: SmsCodeRequest
    ): ApiResponse<Unit>

    @POST("auth/password/reset/phone")
    suspend fun resetPhonePassword(@Body body: PhonePasswordResetRequest): ApiResponse<Unit>

    @POST("auth/password/reset/email")
    suspend fun resetEmailPassword(@Body body: EmailPasswordRequest): ApiResponse<Unit>

    /**
     * Takes no Authorization header, so the request body alone is sent.
     */
    @POST("auth/token/refresh")
    suspend fun refreshToken(@Body body: RefreshTokenRequest): ApiResponse<TokenPair>

    @POST("auth/register/email")
    suspend fun registerByEmail(@Body body: EmailPasswordRequest): ApiResponse<TokenPair>

    @POST("auth/email-code")
    suspend fun sendEmailCode(@Body body: EmailCodeRequest): ApiResponse<Unit>

    @POST("auth/sms-code")
    suspend fun sendSmsCode(@Body body: SmsCodeRequest): ApiResponse<Unit>
}
