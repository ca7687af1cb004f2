/*
 * Starts an Alipay OpenAuthTask with a fresh random state embedded in the authorization URL, and
 * passes the SDK callback to AlipayAuth.interpret with that same state. The callback is kept in a
 * field until it fires or the launch throws; each launch replaces the previous one.
 */
package com.dorronex.app.feature.login

import android.app.Activity
import android.os.Bundle
import com.alipay.sdk.app.OpenAuthTask
import com.dorronex.app.core.network.ApiConfig
import java.security.SecureRandom

/**
 * 支付宝授权的 Android 封装（不含 UI）：把随机 state 注入授权链接、调起
 * [OpenAuthTask]，并把 SDK 回调交给 [AlipayAuth.interpret] 判定。
 */
object AlipayAuthLauncher {

    // 持有未完成的 SDK 回调，回调触发或调起失败后清空。
    private var retainedCallback: OpenAuthTask.Callback? = null

    /** 调起支付宝授权（随机 state）。 */
    fun launch(activity: Activity, onOutcome: (AlipayAuthOutcome) -> Unit) {
        val state = randomState()
        val params = HashMap<String, String>()
        params["url"] = AlipayAuth.authorizeUrl(ApiConfig.setting("alipay.appId").orEmpty(), state)

        // The callback captures this launch's state so that interpret checks the reply against it;
        // a null result Bundle becomes an empty map.
        val callback = OpenAuthTask.Callback { code, memo, result ->
            retainedCallback = null
            onOutcome(AlipayAuth.interpret(code, memo, result.toFieldMap(), state))
        }
        retainedCallback = callback
        // 捕获 Throwable：调起 SDK 时的任何错误都转为 Failed。
        try {
            OpenAuthTask(activity).execute(
                "dexinalipayauth",
                OpenAuthTask.BizType.AccountAuth,
                params,
                callback,
                true,
            )
        } catch (e: Throwable) {
            // Any throw while creating or executing the task is reported once as MSG_FAILED.
            retainedCallback = null
            onOutcome(AlipayAuthOutcome.Failed(AlipayAuth.MSG_FAILED))
        }
    }

    private fun randomState(): String {
        val chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
        val bytes = ByteArray(24)
        SecureRandom().nextBytes(bytes)
        val sb = StringBuilder(24)
        // Each random byte is masked to 0..255 and taken modulo 62 to pick a letter or digit,
        // giving 24 characters.
        repeat(24) { i -> sb.append(chars[(bytes[i].toInt() and 0xff) % chars.length]) }
        return sb.toString()
    }
}

private fun Bundle?.toFieldMap(): Map<String, String?> {
    if (this == null) return emptyMap()
    val map = LinkedHashMap<String, String?>()
    for (key in keySet()) {
        map[key] = valueAsString(key)
    }
    return map
}

private fun Bundle.valueAsString(key: String): String? =
    runCatching { getString(key) }.getOrNull() ?: get(key)?.toString()
