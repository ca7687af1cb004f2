/*
 * Runs the login screen: user input is filtered into an immutable UiState held in a StateFlow, and
 * derived properties such as canSend and canLogin decide which requests may start. Each flow
 * (password, SMS, email, reset, WeChat, Alipay) snapshots the state, calls SmsApi in
 * viewModelScope, and writes results back through update. Token responses pass through accept,
 * which either saves them to TokenStore and emits loginSuccess, or keeps the access token in
 * pendingBindingAccess and switches to BIND_PHONE. WeChat binding can return a ticket shown as an
 * AccountLink and confirmed with confirmLink or confirmLinkWithWechat. Countdown and authorization
 * jobs are kept in fields so later calls can cancel them.
 */
package com.dorronex.app.feature.login

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.dorronex.app.core.data.SmsApi
import com.dorronex.app.core.data.TokenStore
import com.dorronex.app.core.network.AlipayLoginRequest
import com.dorronex.app.core.network.ApiResponse
import com.dorronex.app.core.network.BindPhoneConfirmRequest
import com.dorronex.app.core.network.EmailCodeRequest
import com.dorronex.app.core.network.EmailPasswordRequest
import com.dorronex.app.core.network.ErrorMessages
import com.dorronex.app.core.network.LoginSmsRequest
import com.dorronex.app.core.network.PasswordAuthRequest
import com.dorronex.app.core.network.PhoneBindingResult
import com.dorronex.app.core.network.PhonePasswordResetRequest
import com.dorronex.app.core.network.TokenPair
import com.dorronex.app.core.network.WechatLoginRequest

import java.util.concurrent.CancellationException

import javax.inject.Inject

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

import retrofit2.HttpException

// 登录页的视图模型。令牌只写入 TokenStore，不放进界面状态。
internal class LoginViewModel @Inject constructor(
    internal val smsApi: SmsApi,
    private val tokenStore: TokenStore,
) : ViewModel() {
    /**
     * All writes go through update, so coroutines that finish at the same time each change only
     * their own fields without losing the others' changes.
     */
    internal val _uiState = MutableStateFlow(UiState())
    val uiState: StateFlow<UiState> = _uiState.asStateFlow()

    /**
     * There is no replay, so an event emitted while nothing collects is dropped; the one-slot
     * buffer lets tryEmit in accept succeed without suspending when a collector is slow.
     */
    private val _loginSuccess = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val loginSuccess: SharedFlow<Unit> = _loginSuccess.asSharedFlow()

    /**
     * Kept so a new countdown of the same kind replaces the old one; entering or leaving
     * BIND_PHONE also cancels the SMS countdown.
     */
    private var smsResendCountdown: Job? = null
    private var emailResendCountdown: Job? = null
    /**
     * Cancelled by cancelWechatLogin and by unticking the agreement; the job's finally block then
     * clears the loading flags.
     */
    private var wechatAuthorization: Job? = null
    /**
     * Access token from a needBindPhone response, sent as a Bearer header by bindPhone,
     * checkPhoneBinding and confirmPhoneBinding. Cleared on cancelPhoneBinding and after tokens
     * are saved; if it is null, checkNotNull throws and the callers' catch blocks turn that into
     * an error message.
     */
    internal var pendingBindingAccess: String? = null

    /**
     * Holds form fields, in-flight flags and messages; the properties below are recomputed on
     * every read, so they never go stale.
     */
    data class UiState(
        val mode: LoginMode = LoginMode.PASSWORD,
        val phone: String = "",
        val email: String = "",
        val code: String = "",
        val password: String = "",
        val confirmPassword: String = "",
        val passwordVisible: Boolean = false,
        val agreed: Boolean = false,
        val smsCountdown: Int = 0,
        val emailCountdown: Int = 0,
        val sending: Boolean = false,
        val loading: Boolean = false,
        val alipayLoading: Boolean = false,
        val wechatAuthorizing: Boolean = false,
        val bindingProvider: LoginProvider? = null,
        val link: AccountLink? = null,
        val error: String? = null,
        val notice: String? = null,
    ) {
        /**
         * Selects which identity is validated and sent, and which countdown is shown.
         */
        val emailMode: Boolean get() = mode == LoginMode.EMAIL_PASSWORD || mode == LoginMode.EMAIL_REGISTER || mode == LoginMode.EMAIL_RESET
        val resetting: Boolean get() = mode == LoginMode.PHONE_RESET || mode == LoginMode.EMAIL_RESET
        /**
         * True for SMS, BIND_PHONE, both reset modes and EMAIL_REGISTER.
         */
        val needsCode: Boolean get() = mode != LoginMode.PASSWORD && mode != LoginMode.EMAIL_PASSWORD
        val needsPassword: Boolean get() = mode != LoginMode.SMS && mode != LoginMode.BIND_PHONE
        // 手机号必须是 11 位中国大陆手机号，验证码必须是 6 位数字。
        val phoneValid: Boolean get() = phone.matches(PHONE_REGEX)
        // 邮箱只允许 ASCII 地址，@ 之前的部分不超过 64 个字符。
        val emailValid: Boolean get() = email.trim().let { address -> address.substringBefore('@').length <= 64 && address.all { it.code <= 127 } && address.matches(EMAIL_REGEX) }
        // 密码长度为 8 到 64 个字符，且不能全为空白。
        val passwordValid: Boolean get() = password.length in PASSWORD_MIN..PASSWORD_MAX && password.isNotBlank()
        /**
         * Shown only once something is typed in the confirm field; canLogin still requires the two
         * passwords to be equal, even while confirm is empty.
         */
        val passwordMismatch: Boolean get() = mode == LoginMode.EMAIL_REGISTER && confirmPassword.isNotEmpty() && password != confirmPassword
        val thirdPartyLoading: Boolean get() = alipayLoading || wechatAuthorizing
        val countdown: Int get() = if (emailMode) emailCountdown else smsCountdown
        /**
         * BIND_PHONE is left only through cancelPhoneBinding or a finished login, never by a plain
         * mode switch.
         */
        val canChangeMode: Boolean get() = !busy && mode != LoginMode.BIND_PHONE
        /**
         * Example: SMS mode, phone "13800138000", smsCountdown 0, nothing in flight and no link
         * open gives true; during the 60-second countdown it is false.
         */
        val canSend: Boolean get() = needsCode && identityValid && countdown == 0 && !busy && link == null
        /**
         * Example: PASSWORD mode, agreed, valid phone and password "abcdefgh" gives true, because
         * needsCode is false and the code field is ignored.
         */
        val canLogin: Boolean get() = agreed && !busy && identityValid && link == null && (!needsCode || code.matches(CODE_REGEX)) && (!needsPassword || passwordValid) && (mode != LoginMode.EMAIL_REGISTER || password == confirmPassword)
        private val identityValid: Boolean get() = if (emailMode) emailValid else phoneValid
        private val busy: Boolean get() = loading || sending || thirdPartyLoading
    }

    fun onModeChange(mode: LoginMode) {
        val current = _uiState.value
        // BIND_PHONE cannot be requested here; only accept switches to it.
        if (!current.canChangeMode || current.mode == mode || mode == LoginMode.BIND_PHONE) return
        _uiState.update { withMode(it, mode) }
    }

    // 绑定手机号时允许用户退回登录入口重新选择，取消后立即清空绑定凭据。
    fun cancelPhoneBinding() {
        val current = _uiState.value
        // Refuses while a bind, send or account-link confirmation request is running, so its
        // result cannot land after the mode has changed.
        if (current.mode != LoginMode.BIND_PHONE || current.loading || current.sending || current.link?.busy == true) return
        pendingBindingAccess = null
        smsResendCountdown?.cancel()
        // A binding started from email login returns to email password login; any other provider
        // returns to phone password login.
        val nextMode = if (current.bindingProvider == LoginProvider.EMAIL) LoginMode.EMAIL_PASSWORD else LoginMode.PASSWORD
        _uiState.update {
            withMode(it, nextMode).copy(phone = "", smsCountdown = 0, bindingProvider = null, link = null)
        }
    }

    fun onPhoneChange(value: String) {
        val phone = normalizeCnMobile(value)
        // Input is ignored while a request runs. A changed number clears the code and any open
        // link, because both belong to the old number; an unchanged value leaves the state
        // untouched.
        _uiState.update { if (it.sending || it.loading || it.phone == phone) it else it.copy(phone = phone, code = "", link = null, error = null, notice = null) }
    }

    fun onEmailChange(value: String) {
        // Strips line breaks and caps the address at 254 characters; a changed address clears the
        // entered code.
        val email = value.filterNot { it == '\n' || it == '\r' }.take(EMAIL_MAX)
        _uiState.update { if (it.sending || it.loading || it.email == email) it else it.copy(email = email, code = "", error = null, notice = null) }
    }

    // 验证码只接收数字并在提交前限制为 6 位。
    fun onCodeChange(value: String) = _uiState.update { it.copy(code = value.filter(Char::isDigit).take(6), link = null, error = null) }

    // 密码去掉换行后最多保留 64 个字符。
    fun onPasswordChange(value: String) = _uiState.update { it.copy(password = value.filterNot { c -> c == '\n' }.take(PASSWORD_MAX), error = null) }
    /**
     * Follows the same filtering and length cap as the password field.
     */
    fun onConfirmPasswordChange(value: String) = _uiState.update { it.copy(confirmPassword = value.filterNot { c -> c == '\n' }.take(PASSWORD_MAX), error = null) }
    fun onPasswordVisibleChange(visible: Boolean) = _uiState.update { it.copy(passwordVisible = visible) }
    // 取消勾选协议时一并取消进行中的微信授权。
    fun onAgreedChange(value: Boolean) {
        // Cancelling only stops the job; the job's finally block resets wechatAuthorizing and
        // loading.
        if (!value && _uiState.value.wechatAuthorizing) wechatAuthorization?.cancel()
        _uiState.update { it.copy(agreed = value, error = null) }
    }
    /**
     * authorize is supplied by the UI: it receives the app id and suspends until the WeChat SDK
     * reports a result. The flow runs: agreement check, fetch config, authorize, then exchange the
     * code with the server.
     */
    internal fun loginWithWechat(authorize: suspend (String) -> WechatAuthOutcome) {
        if (!canStartThirdPartyLogin()) return
        _uiState.update { it.copy(wechatAuthorizing = true, error = null) }
        wechatAuthorization = viewModelScope.launch {
            try {
                val config = smsApi.getWechatLoginConfig(WechatAuth.PLATFORM)
                val appId = config.data?.appId
                // Login needs a response with code 0, enabled == true and a non-blank appId;
                // anything else shows the not-available message.
                if (config.code != 0 || config.data?.enabled != true || appId.isNullOrBlank()) {
                    _uiState.update { it.copy(error = WechatAuth.MSG_UNAVAILABLE) }
                    return@launch
                }
                when (val outcome = authorize(appId)) {
                    is WechatAuthOutcome.Failed -> _uiState.update { it.copy(error = outcome.message) }
                    is WechatAuthOutcome.Authorized -> {
                        // Switches from authorizing to loading before the token exchange, so busy
                        // stays true and the screen stays locked.
                        _uiState.update { it.copy(loading = true, wechatAuthorizing = false) }
                        val response = smsApi.loginByWechat(WechatLoginRequest(outcome.authCode, WechatAuth.PLATFORM))
                        response.acceptThirdParty(LoginProvider.WECHAT)
                    }
                }
            } catch (error: CancellationException) {
                // Rethrows cancellation so that a user cancel is not shown as a network error; the
                // finally block still runs.
                throw error
            } catch (_: Exception) {
                _uiState.update { it.copy(error = ErrorMessages.NETWORK) }
            } finally {
                // Runs on success, failure and cancellation alike, so the buttons are re-enabled
                // on every path.
                _uiState.update { it.copy(loading = false, wechatAuthorizing = false) }
            }
        }
    }

    fun cancelWechatLogin() {
        if (!_uiState.value.wechatAuthorizing) return
        wechatAuthorization?.cancel()
        // The error is set right after cancel; the job's finally later clears only the flags, so
        // this message stays visible.
        _uiState.update { it.copy(error = WechatAuth.MSG_CANCELLED) }
    }

    // 一键登录入口只显示专用提示。
    fun loginWithOneTap() {
        if (!_uiState.value.canChangeMode) return
        // Guarded by canChangeMode, so nothing happens while a request runs; the message depends
        // on whether the agreement is ticked.
        _uiState.update { it.copy(error = AlternateLoginStub.oneTapMessage(it.agreed)) }
    }

    // 支付宝授权入口：只有协议已同意时才置加载态并返回 true。
    fun beginAlipayLogin(): Boolean {
        // On true, the UI opens Alipay and later reports back through onAlipayAuthOutcome,
        // onAlipayDidNotOpen or onAlipayCameBackWithoutResult.
        if (!canStartThirdPartyLogin()) return false
        _uiState.update { it.copy(alipayLoading = true, error = null) }
        return true
    }

    // 第三方登录入口共用协议检查；协议未同意时给出提示。
    private fun canStartThirdPartyLogin(): Boolean {
        val current = _uiState.value
        if (!current.canChangeMode) return false
        if (!current.agreed) {
            _uiState.update { it.copy(error = AlternateLoginStub.AGREEMENT_REQUIRED) }
            return false
        }
        return true
    }

    // 授权码不写入任何状态；UI 层结果回调只把字符串交给 ViewModel，不记录、不落盘。
    fun onAlipayAuthOutcome(outcome: AlipayAuthOutcome) {
        // Drops callbacks that arrive when no Alipay attempt is active, such as a late result
        // after an earlier callback already cleared the flag.
        if (!_uiState.value.alipayLoading) return
        when (outcome) {
            is AlipayAuthOutcome.Authorized -> exchangeAlipayCode(outcome.authCode)
            is AlipayAuthOutcome.Failed -> _uiState.update { it.copy(alipayLoading = false, error = outcome.message) }
        }
    }

    fun onAlipayDidNotOpen() {
        // Acts only while an attempt is active, so a repeated callback does not overwrite a newer
        // error.
        _uiState.update { if (it.alipayLoading) it.copy(alipayLoading = false, error = AlipayAuth.MSG_NOT_OPENED) else it }
    }

    fun onAlipayCameBackWithoutResult() {
        _uiState.update { if (it.alipayLoading) it.copy(alipayLoading = false, error = AlipayAuth.MSG_NO_RESULT) else it }
    }

    /**
     * alipayLoading stays true during the server exchange and is cleared in finally whatever the
     * outcome.
     */
    private fun exchangeAlipayCode(authCode: String) {
        viewModelScope.launch {
            try {
                smsApi.loginByAlipay(AlipayLoginRequest(authCode)).acceptThirdParty(LoginProvider.ALIPAY)
            } catch (_: Exception) {
                _uiState.update { it.copy(error = AlipayLoginErrors.network()) }
            } finally {
                _uiState.update { it.copy(alipayLoading = false) }
            }
        }
    }

    /**
     * Success needs code 0 and a non-blank access token; the provider is passed on so a
     * needBindPhone response leads to phone binding instead of an error.
     */
    private suspend fun ApiResponse<TokenPair>.acceptThirdParty(provider: LoginProvider) {
        if (code == 0 && data?.accessToken?.isNotBlank() == true) {
            accept(this, provider)
            return
        }
        // Error text depends on the provider. For WeChat, 1000 and 1001 have fixed messages, and
        // code 0 without a token reads as an invalid authorization result.
        val error = when (provider) {
            LoginProvider.ALIPAY -> AlipayLoginErrors.server(code, message)
            LoginProvider.WECHAT -> when (code) {
                1000 -> WechatAuth.MSG_FAILED
                0, 1001 -> WechatAuth.MSG_INVALID_RESULT
                else -> ErrorMessages.messageFor(code, message)
            }
            // Email login errors use the same mapping as the other phone and email modes, based on
            // the current state.
            LoginProvider.EMAIL -> authError(this, _uiState.value)
        }
        _uiState.update { it.copy(error = error) }
    }

    fun sendCode() {
        val current = _uiState.value
        // canSend already rules out a running request, an active countdown, an invalid identity
        // and an open link.
        if (!current.canSend) return
        _uiState.update { it.copy(sending = true, error = null, notice = null) }
        // performSendCode uses the snapshot taken before launch, so edits made during the request
        // do not change what is sent, and clears the sending flag when it ends.
        viewModelScope.launch { performSendCode(current) }
    }

    // 按当前方式调用对应接口。
    fun login() {
        val current = _uiState.value
        // canLogin covers the agreement, field formats, in-flight flags and an open link, so the
        // branches below can rely on valid input.
        if (!current.canLogin) return
        _uiState.update { it.copy(loading = true, error = null, notice = null) }
        viewModelScope.launch {
            try {
                when (current.mode) {
                    LoginMode.PASSWORD -> {
                        // No provider is passed, so a response asking for phone binding is shown
                        // as an error.
                        val response = smsApi.loginByPassword(PasswordAuthRequest(current.phone, current.password))
                        accept(response)
                    }
                    LoginMode.SMS -> {
                        accept(signIn(current))
                    }
                    LoginMode.BIND_PHONE -> {
                        // WeChat binding goes through checkPhoneBinding, which may open an
                        // account-link dialog; other providers bind directly through bindPhone.
                        if (current.bindingProvider == LoginProvider.WECHAT) checkPhoneBinding(current)
                        else accept(signIn(current), current.bindingProvider)
                    }
                    LoginMode.PHONE_RESET, LoginMode.EMAIL_RESET -> resetPassword(current)
                    LoginMode.EMAIL_REGISTER -> accept(signIn(current))
                    LoginMode.EMAIL_PASSWORD -> {
                        val response = smsApi.loginByEmailPassword(PasswordAuthRequest(current.email.trim(), current.password))
                        // Passing EMAIL means a needBindPhone response starts phone binding with
                        // bindingProvider EMAIL.
                        response.acceptThirdParty(LoginProvider.EMAIL)
                    }
                }
            } catch (error: Exception) {
                // Any failure, including a missing binding token from checkNotNull, ends up here;
                // a 401 in BIND_PHONE shows the expired message.
                _uiState.update { it.copy(error = authRequestError(error, it)) }
            } finally {
                _uiState.update { it.copy(loading = false) }
            }
        }
    }

    /**
     * Maps a mode to its sign-in endpoint. Reset modes throw, so login sends them to resetPassword
     * instead.
     */
    internal suspend fun signIn(current: UiState): ApiResponse<TokenPair> = when (current.mode) {
        LoginMode.SMS -> smsApi.loginBySms(LoginSmsRequest(current.phone, current.code))
        LoginMode.BIND_PHONE -> smsApi.bindPhone("Bearer ${checkNotNull(pendingBindingAccess)}", LoginSmsRequest(current.phone, current.code))
        LoginMode.PASSWORD -> smsApi.loginByPassword(PasswordAuthRequest(current.phone, current.password))
        LoginMode.EMAIL_PASSWORD -> smsApi.loginByEmailPassword(PasswordAuthRequest(current.email.trim(), current.password))
        LoginMode.EMAIL_REGISTER -> smsApi.registerByEmail(EmailPasswordRequest(current.email.trim(), current.code, current.password))
        // error() throws IllegalStateException.
        LoginMode.PHONE_RESET, LoginMode.EMAIL_RESET -> error("Password reset does not sign in")
    }

    /**
     * Picks the phone or email endpoint from the snapshot's mode.
     */
    internal suspend fun resetPassword(current: UiState) {
        val response = if (!current.emailMode) smsApi.resetPhonePassword(PhonePasswordResetRequest(current.phone, current.code, current.password))
        else smsApi.resetEmailPassword(EmailPasswordRequest(current.email.trim(), current.code, current.password))
        _uiState.update {
            // On success, returns to the matching password login mode; withMode clears the code
            // and password fields before the notice is set.
            if (response.code == 0) withMode(it, if (current.emailMode) LoginMode.EMAIL_PASSWORD else LoginMode.PASSWORD).copy(notice = "密码已重置，请使用新密码登录")
            else if (response.code == CODE_CODE_WRONG && current.mode == LoginMode.PHONE_RESET) it.copy(code = "", error = "验证码错误或已过期，请重新获取")
            else it.copy(error = authError(response, current))
        }
    }

    /**
     * The central token handler: it rejects a bad response, starts phone binding, or saves tokens
     * and signals success.
     */
    internal suspend fun accept(resp: ApiResponse<TokenPair>, bindingProvider: LoginProvider? = null) {
        val data = resp.data
        // && binds tighter than ||, so the last clause means needBindPhone with no provider; the
        // password, SMS and registration flows reject such responses.
        if (resp.code != 0 || data == null || data.accessToken.isBlank() || data.needBindPhone && bindingProvider == null) {
            _uiState.update { it.copy(error = authError(resp, it)) }
            return
        }
        if (data.needBindPhone) {
            // This token only authorizes the binding requests and is not saved.
            pendingBindingAccess = data.accessToken
            smsResendCountdown?.cancel()
            // Clears the phone and SMS countdown so binding starts with a new number and can send
            // a code at once.
            _uiState.update { withMode(it, LoginMode.BIND_PHONE).copy(phone = "", smsCountdown = 0, bindingProvider = bindingProvider) }
            return
        }
        // Tokens are saved before the pending token is cleared and success is emitted, so a
        // collector that navigates away finds them stored.
        tokenStore.save(data, rememberSession = true)
        pendingBindingAccess = null
        _loginSuccess.tryEmit(Unit)
    }

    // 先核验绑定验证码：账号待关联时进入关联确认，核验通过则直接登录，其余情况提示错误。
    internal suspend fun checkPhoneBinding(current: UiState) {
        // Checks the code against the phone first, without binding.
        val response = smsApi.checkPhoneBinding("Bearer ${checkNotNull(pendingBindingAccess)}", LoginSmsRequest(current.phone, current.code))
        val data = response.data
        // Direct success needs both tokens and no further binding request.
        if (response.code == 0 && data != null && data.accessToken.isNotBlank() && data.refreshToken.isNotBlank() && !data.needBindPhone) {
            accept(response.asTokenPair(), LoginProvider.WECHAT)
            return
        }
        val ticket = data?.ticket
        if (response.code == CODE_LINK_PENDING && data != null && !ticket.isNullOrBlank()) {
            // The third argument is whether status equals "VERIFY", the fourth whether
            // wechatVerify is true; the dialog then needs a password or WeChat verification.
            _uiState.update { it.copy(link = AccountLink(current.phone, ticket, data.status == "VERIFY", data.wechatVerify == true)) }
            return
        }
        _uiState.update { withBindingError(it, response) }
    }

    /**
     * Copies code and message and keeps only the token fields, so accept can handle binding
     * results.
     */
    private fun ApiResponse<PhoneBindingResult>.asTokenPair(): ApiResponse<TokenPair> = ApiResponse(
        code = code,
        message = message,
        data = data?.let { TokenPair(it.accessToken, it.refreshToken, it.needBindPhone) },
    )

    /**
     * Example: wrong code with remainingAttempts 2 shows "还可尝试 2 次"; 0 asks for a new code; a
     * missing count asks to re-enter. Wrong, expired and locked codes also clear the code field.
     */
    private fun withBindingError(it: UiState, response: ApiResponse<PhoneBindingResult>) = when (response.code) {
        CODE_CODE_WRONG -> it.copy(
            code = "",
            error = response.data?.remainingAttempts?.let { remaining ->
                if (remaining > 0) "验证码错误，还可尝试 $remaining 次" else "验证码错误，请重新获取"
            } ?: "验证码错误，请重新输入",
        )
        CODE_CODE_EXPIRED,
        CODE_CODE_LOCKED -> it.copy(code = "", error = ErrorMessages.messageFor(response.code, response.message))
        else -> it.copy(error = authError(response, it))
    }

    fun onLinkPasswordChange(value: String) {
        // Caps the link password at 256 characters. An unchanged value is skipped, and with no
        // open link the state stays null.
        val password = value.filterNot { it == '\n' }.take(LINK_PASSWORD_MAX)
        _uiState.update {
            if (it.link?.password == password) it
            else it.copy(link = it.link?.copy(password = password, error = null))
        }
    }

    fun onLinkPasswordVisibleChange(value: Boolean) {
        _uiState.update { it.copy(link = it.link?.copy(passwordVisible = value)) }
    }

    fun dismissLink() {
        val link = _uiState.value.link ?: return
        // Cannot be closed while a confirmation is running.
        if (link.busy) return
        _uiState.update { it.copy(link = null, error = null) }
    }

    fun confirmLink() {
        val link = _uiState.value.link ?: return
        // canConfirm is defined on AccountLink and decides whether submission may start.
        if (!link.canConfirm) return
        viewModelScope.launch {
            // busy is set inside the coroutine before the request, which blocks dismissLink and a
            // second confirm.
            _uiState.update { it.copy(link = link.copy(busy = true, error = null)) }
            confirmWith(link, null)
        }
    }

    internal fun confirmLinkWithWechat(authorize: suspend (String) -> WechatAuthOutcome) {
        val link = _uiState.value.link ?: return
        // Offered only when the server flagged WeChat verification for this link.
        if (link.busy || !link.wechatVerify) return
        viewModelScope.launch {
            _uiState.update { it.copy(link = link.copy(busy = true, error = null)) }
            try {
                val config = smsApi.getWechatLoginConfig(WechatAuth.PLATFORM)
                val appId = config.data?.appId
                // Uses the same config checks as loginWithWechat, but errors go into the dialog
                // and busy is reset so the user can retry.
                if (config.code != 0 || config.data?.enabled != true || appId.isNullOrBlank()) {
                    _uiState.update { it.copy(link = it.link?.copy(busy = false, error = WechatAuth.MSG_UNAVAILABLE)) }
                    return@launch
                }
                when (val outcome = authorize(appId)) {
                    is WechatAuthOutcome.Failed -> _uiState.update { it.copy(link = it.link?.copy(busy = false, error = outcome.message)) }
                    is WechatAuthOutcome.Authorized -> confirmWith(link, outcome.authCode)
                }
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                _uiState.update { it.copy(link = it.link?.copy(busy = false, error = ErrorMessages.NETWORK)) }
            }
        }
    }

    // 提交账号关联确认；使用微信核验时不提交密码，密码为空时同样不提交。
    private suspend fun confirmWith(link: AccountLink, wechatAuthCode: String?) {
        try {
            // If the token is missing, the throw is caught below and shown as a network error
            // inside the dialog.
            val access = checkNotNull(pendingBindingAccess)
            val password = if (wechatAuthCode == null) link.password.takeIf { it.isNotEmpty() } else null
            val response = smsApi.confirmPhoneBinding("Bearer $access", BindPhoneConfirmRequest(link.phone, link.ticket, password, wechatAuthCode))
            val data = response.data
            if (response.code == 0 && data != null && data.accessToken.isNotBlank() && data.refreshToken.isNotBlank() && !data.needBindPhone) {
                // The dialog is closed before accept saves the tokens and emits success.
                _uiState.update { it.copy(link = null) }
                accept(response.asTokenPair(), LoginProvider.WECHAT)
                return
            }
            // With no attempts left, both the dialog and the code are cleared, so binding restarts
            // from sending a new code.
            if (response.code == CODE_PROOF_FAILED && data != null && data.remainingAttempts == 0) {
                _uiState.update { it.copy(code = "", link = null, error = "核验次数已用完，请重新获取验证码") }
                return
            }
            // Closes the dialog for non-zero codes below 5000, except 1000, proof failure and
            // 2023. Those, codes of 5000 or more, and code 0 without valid tokens keep the dialog
            // open.
            if (response.code != 0 && response.code < 5000 && response.code != 1000 && response.code != CODE_PROOF_FAILED && response.code != CODE_PASSWORD_RESET) {
                _uiState.update { it.copy(link = null, error = authError(response, it)) }
                return
            }
            // Restores the captured link with busy off, keeping the typed password for a retry.
            _uiState.update { it.copy(link = link.copy(busy = false, error = ErrorMessages.messageFor(response.code, response.message))) }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            _uiState.update {
                // A 401 means the binding token was rejected, so the dialog closes with the
                // expired-authorization message.
                if (error is HttpException && error.code() == 401) it.copy(link = null, error = bindingExpiredMessage(it))
                else it.copy(link = link.copy(busy = false, error = ErrorMessages.NETWORK))
            }
        }
    }

    // 把接口错误码转换为界面提示。
    internal fun authError(response: ApiResponse<*>, current: UiState): String = when {
        current.mode == LoginMode.BIND_PHONE && response.code == 2006 -> response.message?.takeIf { it.isNotBlank() } ?: "手机号绑定失败，请重试"
        current.mode == LoginMode.BIND_PHONE && response.code == 1002 -> bindingExpiredMessage(current)
        current.mode == LoginMode.EMAIL_REGISTER && response.code == 2006 -> "无法完成注册，请返回邮箱登录或找回密码"
        // 接口返回成功但缺少有效令牌时，提示重试。
        response.code == 0 -> "登录状态确认失败，请重试"
        else -> ErrorMessages.messageFor(response.code, response.message)
    }

    // 绑定阶段的 401 表示绑定凭据已过期，其余请求异常按网络异常提示。
    internal fun authRequestError(error: Exception, current: UiState) =
        if (current.mode == LoginMode.BIND_PHONE && error is HttpException && error.code() == 401) bindingExpiredMessage(current)
        else ErrorMessages.NETWORK
    /**
     * The provider's displayName prefixes the message; with no provider the prefix is empty.
     */
    private fun bindingExpiredMessage(current: UiState) = if (current.bindingProvider == LoginProvider.EMAIL) {
        "邮箱登录已过期，请返回后重新登录"
    } else {
        (current.bindingProvider?.displayName ?: "") + "授权已过期，请返回后重新授权"
    }

    /**
     * Keeps phone, email, agreement and countdowns, so switching modes does not restart a resend
     * wait.
     */
    private fun withMode(current: UiState, next: LoginMode) = current.copy(
        mode = next,
        code = "",
        password = "",
        confirmPassword = "",
        passwordVisible = false,
        error = null,
        notice = null,
    )

    /**
     * SMS and email countdowns run separately, so switching between phone and email modes does not
     * reset the other.
     */
    internal fun startCountdown(email: Boolean) {
        val job = if (email) emailResendCountdown else smsResendCountdown
        job?.cancel()
        val nextJob = viewModelScope.launch {
            // Shows 60, 59, … 1, one per second; the value reaches 0 about 60 seconds after the
            // send.
            repeat(RESEND_SECONDS) { elapsed ->
                _uiState.update { if (email) it.copy(emailCountdown = RESEND_SECONDS - elapsed) else it.copy(smsCountdown = RESEND_SECONDS - elapsed) }
                delay(1_000)
            }
            // Sets 0 at the end, which lets canSend become true again.
            _uiState.update { if (email) it.copy(emailCountdown = 0) else it.copy(smsCountdown = 0) }
        }

        if (email) {
            emailResendCountdown = nextJob
        } else {
            smsResendCountdown = nextJob
        }
    }

    /**
     * The numeric codes are server response codes that this class compares against.
     */
    private companion object {
        const val PASSWORD_MIN = 8
        const val PASSWORD_MAX = 64
        const val EMAIL_MAX = 254
        const val RESEND_SECONDS = 60
        const val LINK_PASSWORD_MAX = 256
        const val CODE_CODE_WRONG = 2001
        const val CODE_CODE_EXPIRED = 2014
        const val CODE_CODE_LOCKED = 2015
        const val CODE_PROOF_FAILED = 2022
        const val CODE_LINK_PENDING = 2020
        const val CODE_PASSWORD_RESET = 2023
        val PHONE_REGEX = Regex("^1\\d{10}$")
        val EMAIL_REGEX = Regex("^[^\\s@]+@[^\\s@.]+(?:\\.[^\\s@.]+)+$")
        val CODE_REGEX = Regex("^\\d{6}$")

        // 把粘贴或自动填充的号码归一化为大陆手机号数字。
        fun normalizeCnMobile(raw: String): String {
            // 只保留数字，然后裁掉 0086 或 86 前缀。
            val digits = raw.filter(Char::isDigit)
            // Example: "+86 138-0013-8000" gives the digits "8613800138000", 13 long, so "86" is
            // removed, giving "13800138000". "86123" is too short and is kept as it is.
            val withoutPrefix = when {
                // 0086 国际前缀。
                digits.startsWith("0086") && digits.length > 4 -> digits.removePrefix("0086")
                // 86 国家码，仅在号码长于 11 位时裁掉。
                digits.startsWith("86") && digits.length > 11 -> digits.removePrefix("86")
                else -> digits
            }
            // 最多保留 11 位。
            return withoutPrefix.take(11)
        }
    }
}
