/*
 * Unit-tests rules without Phone or Robolectric. It checks how BusinessCodeInterceptor maps a JSON
 * business code to an HTTP status and which text ErrorMessages picks for a code. It also checks
 * how AlipayAuth.interpret turns an SDK result into an outcome, and how LoginViewModel filters
 * typed input and enables its buttons.
 */
package com.dorronex.app

import com.dorronex.app.core.data.SmsApi
import com.dorronex.app.core.data.TokenStore
import com.dorronex.app.core.network.BusinessCodeInterceptor
import com.dorronex.app.core.network.ErrorMessages
import com.dorronex.app.feature.login.AlipayAuth
import com.dorronex.app.feature.login.AlipayAuthOutcome
import com.dorronex.app.feature.login.LoginMode
import com.dorronex.app.feature.login.LoginViewModel
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import java.nio.file.Files
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.ResponseBody.Companion.toResponseBody
import okio.Path.Companion.toOkioPath
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import retrofit2.Retrofit

class RulesTest {
    /**
     * Builds a client whose second interceptor answers every call with HTTP 200 and the given
     * body. BusinessCodeInterceptor, added first, wraps it, so the returned status is whatever it
     * makes of that body.
     */
    private fun statusFor(body: String): Int = OkHttpClient.Builder()
        .addInterceptor(BusinessCodeInterceptor())
        .addInterceptor { chain ->
            okhttp3.Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                .body(body.toResponseBody()).build()
        }
        .build().newCall(Request.Builder().url("http://127.0.0.1/api/me").build()).execute().use { it.code }

    @Test
    fun onlyBusinessCode1002BecomesHttp401() {
        assertEquals(401, statusFor("""{"code": 1002, "message": "expired"}"""))
        assertEquals(200, statusFor("""{"code":10023,"message":"other"}"""))
        assertEquals(200, statusFor("""{"code":0,"data":{"note":"code 1002"}}"""))
    }

    @Test
    fun errorMessagesPreferTheCodeTextThenTheRangeThenTheServerText() {
        assertEquals("请先完成实名认证", ErrorMessages.messageFor(2003, "server text"))
        assertEquals("密码过长，请缩短后再试", ErrorMessages.messageFor(1001, "exceeds 72 bytes"))
        assertEquals("请求参数有误，请检查后重试", ErrorMessages.messageFor(1001, null))
        assertEquals("账号异常，请稍后重试", ErrorMessages.messageFor(2099, "server text"))
        assertEquals("暂不能关联到这个账号，请稍后重试", ErrorMessages.messageFor(2021, " "))
        assertEquals("server text", ErrorMessages.messageFor(5001, "server text"))
    }

    @Test
    fun alipayOutcomesFollowTheSdkCodeThenTheStatusTextThenTheState() {
        fun interpret(code: Int, vararg fields: Pair<String, String?>) = AlipayAuth.interpret(code, null, mapOf(*fields), "S1")
        assertEquals(AlipayAuthOutcome.Failed(AlipayAuth.MSG_NOT_INSTALLED), interpret(AlipayAuth.NOT_INSTALLED))
        assertEquals(AlipayAuthOutcome.Failed(AlipayAuth.MSG_FAILED), interpret(6004))
        // With SDK success, each case isolates one reason to fail: a cancel marker in result_code,
        // a failed auth_status, or a state other than S1.
        assertEquals(AlipayAuthOutcome.Failed(AlipayAuth.MSG_CANCEL), interpret(AlipayAuth.OK, "result_code" to "USER_CANCEL FAIL"))
        assertEquals(AlipayAuthOutcome.Failed(AlipayAuth.MSG_DENY), interpret(AlipayAuth.OK, "auth_status" to "FAILED", "auth_code" to "c"))
        assertEquals(AlipayAuthOutcome.Failed(AlipayAuth.MSG_INVALID_RESULT), interpret(AlipayAuth.OK, "auth_code" to "c", "state" to "S2"))
        // Field names match regardless of case, result_code "success" passes in lower case, and
        // the auth code is trimmed from " c " to "c".
        assertEquals(AlipayAuthOutcome.Authorized("c"), interpret(AlipayAuth.OK, "AUTH_CODE" to " c ", "result_code" to "success", "state" to "S1"))
        assertEquals(AlipayAuthOutcome.Failed(AlipayAuth.MSG_FAILED), interpret(AlipayAuth.OK, "auth_code" to "c", "result_code" to "X"))
        // With no auth code at all, the outcome is an invalid code.
        assertEquals(AlipayAuthOutcome.Failed(AlipayAuth.MSG_INVALID_CODE), interpret(AlipayAuth.OK))
    }

    @Test
    fun loginInputIsFilteredAndGatesTheButtons() {
        val tokenStore = TokenStore(PreferenceDataStoreFactory.createWithPath {
            Files.createTempDirectory("login").resolve("t.preferences_pb").toOkioPath()
        })
        val smsApi = Retrofit.Builder().baseUrl("http://127.0.0.1/").build().create(SmsApi::class.java)
        val model = LoginViewModel(smsApi, tokenStore)
        // Filtering drops the 86 prefix and separators from the phone, keeps only digits in the
        // code capped at six (12a34567 becomes 123456), and strips the newline from the password.
        model.onPhoneChange("+86 138-0013-8000")
        model.onCodeChange("12a34567")
        model.onPasswordChange("pass\nword1")
        val state = model.uiState.value
        assertEquals("13800138000", state.phone)
        assertEquals("123456", state.code)
        assertEquals("password1", state.password)
        // canLogin needs agreement, a password that is not too short, and in email registration a
        // matching confirmation. canSend needs SMS mode and no running countdown.
        assertFalse(state.canLogin)
        assertTrue(state.copy(agreed = true).canLogin)
        assertFalse(state.copy(agreed = true, password = "short").canLogin)
        assertTrue(state.copy(mode = LoginMode.SMS).canSend)
        assertFalse(state.copy(mode = LoginMode.SMS, smsCountdown = 30).canSend)
        assertFalse(state.copy(agreed = true, mode = LoginMode.EMAIL_REGISTER, email = "a@b.cn", confirmPassword = "password2").canLogin)
    }
}
