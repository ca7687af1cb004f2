/*
 * Builds the one OkHttp/Retrofit client of the app. The base URL is a setting: the system property
 * dorronex.api.baseUrl, else the value in the settings file app.properties shipped with the app;
 * the Alipay app id is the setting alipay.appId.
 */
package com.dorronex.app.core.network

import com.dorronex.app.core.data.TokenStore
import java.util.Properties
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

object ApiConfig {
    private val settings by lazy {
        Properties().apply { ApiConfig::class.java.getResourceAsStream("/app.properties")?.use { load(it) } }
    }

    /** A setting: the system property dorronex.<name>, else the value in app.properties. */
    fun setting(name: String): String? = System.getProperty("dorronex.$name") ?: settings.getProperty(name)

    val baseUrl: String by lazy { setting("api.baseUrl") ?: error("api.baseUrl is not set") }
}

object ApiClient {
    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false }

    /** Sends the stored access token on every call and maps business code 1002 to HTTP 401. */
    fun retrofit(tokenStore: TokenStore): Retrofit {
        val client = OkHttpClient.Builder()
            .addInterceptor { chain ->
                val token = tokenStore.accessToken
                val request = chain.request()
                if (token.isNullOrBlank() || request.header("Authorization") != null) chain.proceed(request)
                else chain.proceed(request.newBuilder().header("Authorization", "Bearer $token").build())
            }
            .addInterceptor(BusinessCodeInterceptor())
            .build()
        return Retrofit.Builder()
            .baseUrl(ApiConfig.baseUrl)
            .client(client)
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build()
    }
}
