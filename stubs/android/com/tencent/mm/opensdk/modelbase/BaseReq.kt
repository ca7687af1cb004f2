/*
 * Stand-in for the WeChat open SDK's request and response bases.
 */
package com.tencent.mm.opensdk.modelbase

abstract class BaseReq

abstract class BaseResp {
    var errCode: Int = 0

    object ErrCode {
        const val ERR_OK = 0
    }
}
