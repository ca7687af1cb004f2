/*
 * Stand-in for the WeChat open SDK (the sign-in service is not rebuilt). The "client" is always
 * installed and answers each SendAuth request as a user who agrees, with an auth code for the
 * account named by the system property wechat.standin.user.
 */
package com.tencent.mm.opensdk.openapi

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import java.util.UUID

interface IWXAPIEventHandler {
    fun onReq(req: BaseReq)
    fun onResp(resp: BaseResp)
}

class IWXAPI internal constructor(private val appId: String) {
    private var handler: IWXAPIEventHandler? = null
    val isWXAppInstalled: Boolean get() = true

    fun registerApp(appId: String): Boolean = appId == this.appId

    fun setEventHandler(handler: IWXAPIEventHandler) {
        this.handler = handler
    }

    fun sendReq(req: BaseReq): Boolean {
        if (req !is SendAuth.Req) return false
        val user = System.getProperty("wechat.standin.user", "wechat-user")
        val resp = SendAuth.Resp().apply {
            errCode = BaseResp.ErrCode.ERR_OK
            code = "wechat:$user:${UUID.randomUUID()}"
            state = req.state
        }
        Handler(Looper.getMainLooper()).post { handler?.onResp(resp) }
        return true
    }
}

object WXAPIFactory {
    fun createWXAPI(context: Context, appId: String, checkSignature: Boolean): IWXAPI = IWXAPI(appId)
}
