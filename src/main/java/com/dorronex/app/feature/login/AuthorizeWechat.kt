package com.dorronex.app.feature.login

import android.content.Context

/** 拉起微信授权；appContext 需为 ApplicationContext */
suspend fun authorizeWechat(
    appContext: Context?,
    appId: String,
): WechatAuthOutcome = WechatAuthLauncher.authorize(appContext!!, appId)
