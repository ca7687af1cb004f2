/*
 * Turns a business error code plus optional server text into a user-facing message. messageFor
 * matches explicit codes first, then falls back by thousand-wide range, and uses server text only
 * for a few codes and for codes outside 1000–4999. coverMessage and listingOrderMessage pass
 * specific 1001 server texts through verbatim and otherwise delegate to messageFor.
 */
package com.dorronex.app.core.network

/**
 * 业务错误码 → 用户友好提示。
 */
object ErrorMessages {
    const val NETWORK = "网络异常，请稍后重试"

    @Suppress("CyclomaticComplexMethod", "ReturnCount")
    fun messageFor(code: Int, serverMessage: String?): String = when (code) {
        // 1xxx 通用
        1001 -> paramMessage(serverMessage)
        1002 -> "登录已过期，请重新登录"
        1003 -> "没有操作权限"
        1004 -> "操作太频繁，请稍后再试"
        1005, 4004 -> "操作正在处理中，请勿重复提交"
        // Null or blank server text falls back to the fixed default.
        1007 -> serverMessage?.takeIf { it.isNotBlank() } ?: "内容未通过安全审核"
        1008 -> serverMessage?.takeIf { it.isNotBlank() } ?: "内容安全审核未完成，已拒绝发布"
        // 2xxx 账号 / 认证
        2001 -> "验证码错误或已过期"
        2002 -> "请先绑定手机号"
        2003 -> "请先完成实名认证"
        2004 -> "账号已被封禁"
        2005 -> "账号或密码错误"
        2006 -> "无法完成注册"
        2014 -> "验证码已过期，请重新获取"
        2015 -> "验证码错误次数过多，请重新获取"
        2020 -> "该手机号已有有伴账号，请确认是否关联"
        2021,
        2022,
        2023,
        -> serverMessage?.takeIf { it.isNotBlank() } ?: "暂不能关联到这个账号，请稍后重试"
        2024 -> "确认已过期，请重新验证手机号"
        2013 -> "请先确认无犯罪记录承诺"
        2016 -> "发布正在处理中，请稍后查看结果"
        2007,
        2008,
        2009,
        2010,
        2011,
        2012,
        -> serverMessage?.takeIf { it.isNotBlank() } ?: "操作失败，请稍后重试"
        // 3xxx 订单
        3001 -> "订单不存在或已删除"
        3002 -> "当前订单状态不支持该操作"
        3003 -> "请先确认验收条款"
        3004 -> "该订单已评价过"
        // 4xxx 资金
        4001 -> "支付渠道异常，请稍后重试"
        4002 -> "分账失败，请联系客服"
        4003 -> "余额不足"
        4005 -> "提现审核未通过"
        4007 -> "报价已过期，请重新预估"
        4008 -> "费率或余额已变化，请重新确认"
        4009 -> "当前暂停受理新提现申请"
        else -> when {
            // Unlisted codes get a per-range default, e.g. 2099 yields the account text and
            // ignores the server text; only codes below 1000 or from 5000 up reach the server-text
            // fallback.
            code in 1000 until 2000 -> "请求失败，请稍后重试"
            code in 2000 until 3000 -> "账号异常，请稍后重试"
            code in 3000 until 4000 -> "订单操作失败，请稍后重试"
            code in 4000 until 5000 -> "资金操作失败，请联系客服"
            else -> serverMessage?.takeIf { it.isNotBlank() } ?: "操作失败，请稍后重试"
        }
    }

    // 照片校验的参数错误直接展示服务端原文
    fun coverMessage(code: Int, serverMessage: String?): String? =
        if (code == 1001 && serverMessage == "照片须为不超过 5 MB 的有效 PNG 或 JPEG，像素总数不能超过 1500 万") {
            // Exact equality: any change in the server wording drops to messageFor, which gives
            // the generic parameter text.
            serverMessage
        } else {
            messageFor(code, serverMessage)
        }

    // 挂牌下单的已知参数错误直接展示服务端原文
    fun listingOrderMessage(code: Int, serverMessage: String?): String? =
        if (code == 1001 &&
            setOf("不能购买自己挂牌的服务", "挂牌不存在或已删除", "挂牌不在售，无法下单", "挂牌缺少验收条款，无法下单")
                .contains(serverMessage)
        ) {
            // Cannot throw: the set holds only non-null strings, so contains(null) is false and a
            // null never reaches here.
            checkNotNull(serverMessage)
        } else {
            messageFor(code, serverMessage)
        }

    private fun paramMessage(serverMessage: String?): String = when {
        // A null server text compares false here, so it gets the generic text.
        serverMessage?.contains("72 bytes") == true -> "密码过长，请缩短后再试"
        else -> "请求参数有误，请检查后重试"
    }
}
