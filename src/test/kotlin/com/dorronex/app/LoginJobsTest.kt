/*
 * Exercises each way into the app from the login screen: password, SMS code, email registration
 * and login, phone password reset, WeChat, Alipay and one-tap login. Codes are never read from the
 * screen. They come from BackendLog, which scans what the backend printed, so a test types the
 * code that was actually issued. The WeChat test switches wechat.standin.user between logins to
 * sign in as different users.
 */
package com.dorronex.app

import com.dorronex.phone.Phone
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginJobsTest {
    /**
     * Touching BackendLog runs its init, so System.out is already being copied before any code is
     * requested and lastCode can find it.
     */
    init { BackendLog }

    @Test
    fun passwordLoginStoresTheTokenAndOpensHome() = Phone.run {
        type("手机号", "13800138000")
        type("密码", "wrong-password")
        tap("我已阅读")
        tap("登录")
        settle(1000)
        // A wrong password must leave the login screen up with an error. The retry passes agree =
        // false because the agreement box is still ticked from the first attempt.
        assertFalse("我的订单" in texts())
        assertShows("密码错误")
        signIn("13800138000", "password1", agree = false)
        assertNotNull(app.tokenStore.accessToken)
    }

    @Test
    fun smsLoginRejectsAWrongCodeAndAcceptsTheSentOne() = Phone.run {
        tap("验证码登录")
        type("手机号", "13800138000")
        tap("获取验证码")
        settle(800)
        assertShows("s 后重发")
        // Types a code that surely differs from the one just issued: 111111 if the real code
        // happens to be 000000, otherwise 000000.
        type("验证码", if (BackendLog.lastCode("13800138000") == "000000") "111111" else "000000")
        tap("我已阅读")
        tap("登录")
        settle(800)
        assertShows("验证码错误")
        type("验证码", BackendLog.lastCode("13800138000"))
        tap("登录")
        settle(1500)
        assertShows("我的订单")
    }

    @Test
    fun emailRegisterSignsInAndTheEmailPasswordThenAsksForAPhone() = Phone.run {
        tap("邮箱注册")
        type("邮箱", "new@example.com")
        typeSentCode("new@example.com")
        type("密码", "secret123")
        // A confirmation one character off is flagged before anything is submitted.
        type("确认密码", "secret124")
        assertShows("两次输入的密码不一致")
        type("确认密码", "secret123")
        tap("我已阅读")
        tap("注册并登录")
        settle(1500)
        assertShows("我的订单")
        signOut()
        tap("邮箱登录")
        type("邮箱", "new@example.com")
        type("密码", "secret123")
        tap("我已阅读")
        tap("登录")
        settle(1500)
        // The newly registered email account has no phone yet, so signing in by email asks to bind
        // one.
        assertShows("绑定手机号")
    }

    @Test
    fun phoneResetSetsTheNewPassword() = Phone.run {
        tap("手机找回密码")
        type("手机号", "13800138000")
        typeSentCode("13800138000")
        type("新密码", "renewed123")
        tap("我已阅读")
        tap("重置密码")
        settle(1000)
        assertShows("密码已重置")
        signIn("13800138000", "renewed123", agree = false)
    }

    @Test
    fun wechatLoginBindsAPhoneAndLinksTheExistingAccount() = Phone.run {
        System.setProperty("wechat.standin.user", "wx-buyer")
        tap("我已阅读")
        tap("微信登录")
        settle(1500)
        assertShows("绑定手机号")
        type("手机号", "13800138000")
        typeSentCode("13800138000")
        tap("登录")
        settle(1000)
        // Binding a phone that already belongs to an account asks for that account's password to
        // link the two.
        assertShows("关联已有账号")
        type("账号密码", "password1")
        tap("验证并关联")
        settle(1500)
        assertShows("我的订单")
        signOut()
        tap("我已阅读")
        tap("微信登录")
        settle(1500)
        // Once linked, the same WeChat user goes straight home.
        assertShows("我的订单")
        signOut()
        System.setProperty("wechat.standin.user", "wx-new")
        tap("我已阅读")
        tap("微信登录")
        settle(1500)
        type("手机号", "13800138000")
        typeSentCode("13800138000")
        tap("登录")
        settle(1000)
        // As wx-new the WeChat check fails; switching back to wx-buyer lets the same tap succeed.
        tap("用微信验证")
        settle(1500)
        assertShows("微信核验失败")
        System.setProperty("wechat.standin.user", "wx-buyer")
        tap("用微信验证")
        settle(1500)
        assertShows("我的订单")
    }

    @Test
    fun thirdPartyAndOneTapWaitForTheAgreementThenAlipayAsksANewAccountForItsPhone() = Phone.run {
        // Alipay is refused before agreeing. One-tap is refused even after agreeing. Alipay then
        // reaches phone binding as a new account.
        tap("支付宝登录")
        assertShows("请先阅读并同意")
        tap("我已阅读")
        tap("一键登录")
        assertShows("手机号一键登录尚未配置")
        tap("支付宝登录")
        settle(1500)
        assertShows("绑定手机号")
    }
}
