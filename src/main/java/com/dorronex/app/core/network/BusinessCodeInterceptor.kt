/*
 * Passes each request on down the chain, then scans a size-limited, unconsumed copy of a 200 body
 * with a regex and rebuilds the response with a new status on a match.
 */
package com.dorronex.app.core.network

import okhttp3.Interceptor
import okhttp3.Response
import java.util.regex.Pattern

/**
 * 检测响应体里的业务 code=1002 并映射为 HTTP 401。
 *
 * 只检查 HTTP 200 的响应；响应体通过 peek 读取，最多 [MAX_PEEK_BYTES] 字节，读取失败时原样返回。
 */
class BusinessCodeInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val response = chain.proceed(chain.request())
        if (response.code != 200) return response

        val peeked = try {
            // peekBody leaves the original body unread, so callers can still consume it.
            response.peekBody(MAX_PEEK_BYTES).string()
        } catch (e: Exception) {
            return response
        }

        return if (UNAUTHORIZED_CODE.matcher(peeked).find()) {
            // Headers and body are kept; only status and message change.
            response.newBuilder().code(401).message("business code 1002").build()
        } else {
            response
        }
    }

    private companion object {
        const val MAX_PEEK_BYTES = 1L * 1024 * 1024
        /**
         * The trailing \b rejects longer numbers such as 10023.
         */
        val UNAUTHORIZED_CODE = Pattern.compile("\"code\"\\s*:\\s*1002\\b")
    }
}
