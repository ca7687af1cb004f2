/*
 * Tracks one WeChat authorization attempt. A random state token identifies the attempt, and accept
 * turns a matching callback into one outcome that callers await through result.
 */
package com.dorronex.app.feature.login

import kotlinx.coroutines.CompletableDeferred
import java.util.UUID

class WechatAuthAttempt(
    val appId: String
) {
    /** Opaque per-attempt value placed in the WeChat state parameter and echoed by the receiver. */
    val state: String = UUID.randomUUID().toString().replace("-", "")
    val result = CompletableDeferred<WechatAuthOutcome>()

    fun accept(returnedState: String?, errCode: Int, authCode: String?): Boolean {
        // A mismatched or null state is ignored and reported as false.
        if (returnedState != state) return false
        // WeChat error codes: 0 success, -2 cancelled by user, -4 authorization denied.
        val outcome = when (errCode) {
            0 ->
                authCode?.takeIf(String::isNotBlank)?.let(WechatAuthOutcome::Authorized)
                    ?: WechatAuthOutcome.Failed(WechatAuth.MSG_INVALID_RESULT)
            -2 ->
                WechatAuthOutcome.Failed(WechatAuth.MSG_CANCELLED)
            -4 ->
                WechatAuthOutcome.Failed(WechatAuth.MSG_DENIED)
            else ->
                WechatAuthOutcome.Failed(WechatAuth.MSG_FAILED)
        }
        // complete returns false once an outcome is set, so only the first matching callback
        // counts.
        return result.complete(outcome)
    }
}
