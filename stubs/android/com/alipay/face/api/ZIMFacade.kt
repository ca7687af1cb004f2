/*
 * Stand-in for the face-verification SDK (not rebuilt), under the class names the app looks up by
 * reflection. It reports every check as passed (code 1000) for the certification it is given.
 */
package com.alipay.face.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

object ZIMFacade {
    private var installed = false

    @JvmStatic
    fun install(context: Context) {
        installed = true
    }

    @JvmStatic
    fun getMetaInfos(context: Context): String = if (installed) "{\"device\":\"robolectric\",\"sdk\":\"standin\"}" else ""
}

class ZIMResponse(val code: Int)

interface ZIMCallback {
    fun response(response: ZIMResponse)
}

class ZIMFacadeBuilder private constructor() {
    fun verify(certifyId: String, useMsgBox: Boolean, extParams: HashMap<*, *>, callback: ZIMCallback) {
        Handler(Looper.getMainLooper()).post { callback.response(ZIMResponse(if (certifyId.isBlank()) 2006 else 1000)) }
    }

    companion object {
        @JvmStatic
        fun create(activity: Activity): ZIMFacadeBuilder = ZIMFacadeBuilder()
    }
}
