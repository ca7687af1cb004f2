/*
 * Builds the Alipay authorization URL and turns the SDK callback into an AlipayAuthOutcome.
 * interpret first filters on the SDK code. It then scans all status fields as one text for cancel,
 * network and deny tokens, in that order. Only after that does it accept an auth code whose state
 * matches. field and containsToken do the case-insensitive lookup and matching.
 */
package com.dorronex.app.feature.login

/**
 * 支付宝快捷登录（仅授权登录）纯逻辑：构造授权链接、回调结果判定、错误映射。
 * 不依赖 Android 框架。
 */
object AlipayAuth {

    /** 支付宝 SDK 结果码。 */
    const val OK = 9000
    const val DUPLEX = 5000
    const val NOT_INSTALLED = 4001
    const val SYS_ERR = 4000

    const val MSG_NOT_INSTALLED = "未安装支付宝，或开放平台未登记本应用的包名与签名"
    const val MSG_OPENING = "正在打开支付宝…"
    const val MSG_NOT_OPENED = "未能打开支付宝。请确认已安装支付宝后重试"
    const val MSG_CANCEL = "已取消支付宝授权"
    const val MSG_NETWORK = "网络异常，请稍后重试"
    const val MSG_DENY = "支付宝授权被拒绝"
    const val MSG_DUPLEX = "操作太频繁，请稍后再试"
    const val MSG_FAILED = "支付宝授权失败，请重试"
    const val MSG_NO_RESULT = "支付宝没有返回授权结果，请重试"
    const val MSG_INVALID_CODE = "授权码无效，请重新授权"
    const val MSG_INVALID_RESULT = "授权结果无效，请重试"

    /**
     * 生成授权链接，作为 url 参数传给 [com.alipay.sdk.app.OpenAuthTask]。
     * @param appId 开放平台应用 ID。
     * @param state 用于校验回调的随机值。
     */
    fun authorizeUrl(appId: String, state: String): String =
        "https://authweb.alipay.com/auth?auth_type=PURE_OAUTH_SDK&app_id=$appId&scope=auth_user&state=$state"

    /**
     * 判定支付宝授权回调。
     *
     * @param sdkCode [com.alipay.sdk.app.OpenAuthTask] 回调的结果码。
     * @param memo 支付宝返回的描述信息。
     * @param fields 授权回调字段（auth_code/result_code/result_status/auth_status/state）。
     * @param expectedState 授权链接中携带的 state，用于校验。
     */
    fun interpret(
        sdkCode: Int,
        memo: String?,
        fields: Map<String, String?>,
        expectedState: String,
    ): AlipayAuthOutcome {
        // Only OK goes on to parsing; every other code, known or not, ends at once as a Failed
        // message.
        when (sdkCode) {
            NOT_INSTALLED -> return AlipayAuthOutcome.Failed(MSG_NOT_INSTALLED)
            DUPLEX -> return AlipayAuthOutcome.Failed(MSG_DUPLEX)
            SYS_ERR -> return AlipayAuthOutcome.Failed(MSG_FAILED)
            OK -> Unit // fall through to result parsing
            else -> return AlipayAuthOutcome.Failed(MSG_FAILED)
        }

        // Joins the non-blank status fields and the trimmed memo with spaces, e.g. result_code
        // USER_CANCEL plus memo 用户取消 gives USER_CANCEL 用户取消.
        val failureText = listOfNotNull(
            field(fields, "result_code", "resultCode"),
            field(fields, "resultStatus", "result_status"),
            field(fields, "authStatus", "auth_status"),
            field(fields, "memo"),
            memo?.trim()?.takeIf { it.isNotEmpty() },
        ).joinToString(" ")

        // Cancel is checked before deny, so text holding both 6001 and FAIL maps to MSG_CANCEL.
        if (containsToken(failureText, "6001", "USER_CANCEL", "USER_BACK", "取消")) {
            return AlipayAuthOutcome.Failed(MSG_CANCEL)
        }
        if (containsToken(failureText, "6002", "网络")) {
            return AlipayAuthOutcome.Failed(MSG_NETWORK)
        }
        // Matching is by substring, so a status such as FAILED also contains FAIL and yields
        // MSG_DENY.
        if (containsToken(failureText, "USER_REFUSE", "REFUSE", "DENY", "拒绝", "FAIL")) {
            return AlipayAuthOutcome.Failed(MSG_DENY)
        }

        val authCode = field(fields, "auth_code", "authCode")
        val resultCode = field(fields, "result_code", "resultCode")
        val resultState = field(fields, "state")
        // A missing result code counts as accepted, as do SUCCESS in any letter case, 9000 and
        // 200.
        val resultAccepted = resultCode == null || resultCode.equals("SUCCESS", true) ||
            resultCode == "9000" || resultCode == "200"
        if (resultAccepted && !authCode.isNullOrEmpty()) {
            // The returned state is compared only when it is non-empty; an absent state still lets
            // the code through.
            if (!resultState.isNullOrEmpty() && resultState != expectedState) {
                return AlipayAuthOutcome.Failed(MSG_INVALID_RESULT)
            }
            return AlipayAuthOutcome.Authorized(authCode)
        }
        // A code with a rejected result is a general failure; no code at all is reported as an
        // invalid code.
        if (!authCode.isNullOrEmpty()) return AlipayAuthOutcome.Failed(MSG_FAILED)
        return AlipayAuthOutcome.Failed(MSG_INVALID_CODE)
    }

    /**
     * Tries each alias in order, matching map keys without regard to case, and returns the first
     * trimmed non-empty value, or null if there is none.
     */
    private fun field(fields: Map<String, String?>, vararg names: String): String? {
        for (name in names) {
            val value = fields.entries.firstOrNull { it.key.equals(name, ignoreCase = true) }
                ?.value?.trim()
            if (!value.isNullOrEmpty()) return value
        }
        return null
    }

    private fun containsToken(text: String, vararg tokens: String): Boolean {
        val upper = text.uppercase()
        return tokens.any { upper.contains(it.uppercase()) }
    }
}
