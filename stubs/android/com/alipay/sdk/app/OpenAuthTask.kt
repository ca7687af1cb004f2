/*
 * Stand-in for the Alipay SDK's sign-in call (the sign-in service is not rebuilt). It answers as
 * the Alipay client would after the user agrees: success with an auth code for the account named
 * by the system property alipay.standin.user, and the state sent in the request URL. A request
 * without an app id is refused with an exception, as the SDK refuses an unregistered app.
 */
package com.alipay.sdk.app

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import java.net.URI
import java.util.UUID

class OpenAuthTask(private val activity: Activity) {
    enum class BizType { AccountAuth }

    fun interface Callback {
        fun onResult(resultCode: Int, memo: String?, bundle: Bundle?)
    }

    fun execute(scheme: String, bizType: BizType, params: Map<String, String>, callback: Callback, isShowLoading: Boolean) {
        val query = URI(params.getValue("url")).rawQuery.split('&').associate { it.substringBefore('=') to it.substringAfter('=') }
        require(!query["app_id"].isNullOrBlank()) { "app_id is missing" }
        val user = System.getProperty("alipay.standin.user", "alipay-user")
        val result = Bundle().apply {
            putString("auth_code", "alipay:$user:${UUID.randomUUID()}")
            putString("result_code", "SUCCESS")
            putString("state", query["state"])
        }
        Handler(Looper.getMainLooper()).post { callback.onResult(9000, "", result) }
    }
}

/**
 * Stand-in for the Alipay payment call. It never pays: like a user who leaves the cashier, it
 * answers 6001 (cancelled).
 */
class PayTask(private val activity: Activity) {
    fun payV2(orderInfo: String, isShowPayLoading: Boolean): Map<String, String> =
        mapOf("resultStatus" to "6001", "memo" to "用户中途取消", "result" to "")
}
