/*
 * Result of one WeChat authorization: an auth code to exchange with the server, or a message.
 */
package com.dorronex.app.feature.login

sealed class WechatAuthOutcome {
    data class Authorized(val authCode: String) : WechatAuthOutcome()
    data class Failed(val message: String) : WechatAuthOutcome()
}
