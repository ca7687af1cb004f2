/*
 * Sends one authorization request to the WeChat client through its open SDK and suspends until
 * the client answers through the SDK's event handler, or until the wait times out.
 */
package com.dorronex.app.feature.login

import android.content.Context
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import kotlinx.coroutines.withTimeoutOrNull

object WechatAuthLauncher {
    private const val TIMEOUT_MS = 120_000L

    suspend fun authorize(context: Context, appId: String): WechatAuthOutcome {
        val api = WXAPIFactory.createWXAPI(context, appId, true)
        if (!api.isWXAppInstalled || !api.registerApp(appId)) return WechatAuthOutcome.Failed(WechatAuth.MSG_UNVERIFIED_CLIENT)
        val attempt = WechatAuthAttempt(appId)
        api.setEventHandler(object : IWXAPIEventHandler {
            override fun onReq(req: BaseReq) = Unit
            override fun onResp(resp: BaseResp) {
                attempt.accept((resp as? SendAuth.Resp)?.state, resp.errCode, (resp as? SendAuth.Resp)?.code)
            }
        })
        val req = SendAuth.Req().apply {
            scope = "snsapi_userinfo"
            state = attempt.state
        }
        if (!api.sendReq(req)) return WechatAuthOutcome.Failed(WechatAuth.MSG_FAILED)
        return withTimeoutOrNull(TIMEOUT_MS) { attempt.result.await() } ?: WechatAuthOutcome.Failed(WechatAuth.MSG_TIMEOUT)
    }
}
