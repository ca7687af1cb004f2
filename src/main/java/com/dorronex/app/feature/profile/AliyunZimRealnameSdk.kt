/*
 * Implements RealnameSdk by reaching the face-verification SDK only through reflection, so it
 * builds and runs without it. metaInfo installs the facade and reads its meta info. verify builds
 * a ZIMFacadeBuilder for the activity and passes it a dynamic proxy in place of ZIMCallback. The
 * proxy routes the response call through verifyCallback. Lookup and invocation failures become an
 * empty string or a -1 code rather than exceptions.
 */
package com.dorronex.app.feature.profile

import android.app.Activity
import android.content.Context
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.util.HashMap

/**
 * Thin reflection boundary over the Aliyun `ZIMFacade` SDK, which isn't a compile-time dependency
 * of this build.
 */
class AliyunZimRealnameSdk : RealnameSdk {

    override fun metaInfo(context: Context): String {
        val facade = facade() ?: return ""
        return runCatching {
            // install is called statically, with a null receiver, before getMetaInfos; a
            // non-String result becomes empty.
            facade.getMethod("install", Context::class.java).invoke(null, context)
            (facade.getMethod("getMetaInfos", Context::class.java).invoke(null, context) as? String).orEmpty()
        }.getOrDefault("")
    }

    override fun verify(activity: Activity, certifyId: String, onResult: (code: Int) -> Unit) {
        val facade = facade()
        val callbackClass = runCatching { Class.forName("com.alipay.face.api.ZIMCallback") }.getOrNull()
        // If either class fails to load, the caller receives -1 synchronously and no builder is
        // created.
        if (facade == null || callbackClass == null) {
            onResult(-1)
            return
        }
        runCatching {
            val builder = Class.forName("com.alipay.face.api.ZIMFacadeBuilder")
                .getMethod("create", Activity::class.java)
                .invoke(null, activity)
            val proxy = Proxy.newProxyInstance(
                callbackClass.classLoader,
                arrayOf(callbackClass),
            ) { _, method, args -> verifyCallback(onResult, method, args) }
            // The lookup uses a primitive boolean; the call passes certifyId, true and an empty
            // map.
            builder.javaClass.getMethod(
                "verify",
                String::class.java,
                Boolean::class.javaPrimitiveType,
                HashMap::class.java,
                callbackClass,
            ).invoke(builder, certifyId, true, HashMap<String, String>(), proxy)
        }.onFailure {
            onResult(-1)
        }
    }

    private fun verifyCallback(onResult: (code: Int) -> Unit, method: Method, args: Array<Any?>?): Any? {
        if (method.name == "response" && !args.isNullOrEmpty()) {
            val response = args[0]
            // getCode is read reflectively; a null response, a missing method or a non-Int value
            // gives -1.
            val code = runCatching { response?.javaClass?.getMethod("getCode")?.invoke(response) as? Int }
                .getOrNull() ?: -1
            onResult(code)
        }
        return null
    }

    private fun facade(): Class<*>? = runCatching { Class.forName("com.alipay.face.api.ZIMFacade") }.getOrNull()
}
