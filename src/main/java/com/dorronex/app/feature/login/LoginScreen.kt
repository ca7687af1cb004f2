/*
 * The login screen: mode tabs, the fields each mode needs, the send-code and login buttons, the
 * agreement, third-party entries (one-tap, WeChat, Alipay), phone binding and the account-link
 * dialog, all wired to LoginViewModel through the screen's action classes.
 */
package com.dorronex.app.feature.login

import android.app.Activity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.dorronex.app.core.designsystem.DorronexType
import com.dorronex.app.core.designsystem.warmAction
import com.dorronex.app.core.designsystem.warmInk2

/**
 * The order matters: `chunked(3)` lays these out as a row of three phone and email login modes and
 * a row of three register and reset modes. `BIND_PHONE` has no tab and is reached only through the
 * flow.
 */
private val modeLabels = listOf(
    LoginMode.PASSWORD to "密码登录",
    LoginMode.SMS to "验证码登录",
    LoginMode.EMAIL_PASSWORD to "邮箱登录",
    LoginMode.EMAIL_REGISTER to "邮箱注册",
    LoginMode.PHONE_RESET to "手机找回密码",
    LoginMode.EMAIL_RESET to "邮箱找回密码",
)

@Composable
internal fun LoginScreen(onLoginSuccess: () -> Unit, viewModel: LoginViewModel = hiltViewModel()) {
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // Keyed by the view model, so the success collection starts once and is not restarted by
    // recomposition.
    LaunchedEffect(viewModel) { viewModel.loginSuccess.collect(LoginSuccessCollector(onLoginSuccess)) }
    // The Alipay watch runs only while `alipayLoading` is true.
    AlipayOpenWatch(state.alipayLoading, viewModel)
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(if (state.mode == LoginMode.BIND_PHONE) "绑定手机号" else "登录有伴", style = DorronexType.navTitle)
        // While binding a phone the mode tabs are replaced by a single back-to-login button.
        if (state.mode == LoginMode.BIND_PHONE) {
            TextButton(onClick = CancelPhoneBindingAction(viewModel)) { Text("返回登录") }
        } else {
            val onMode = LoginModeChangeAction(viewModel)
            modeLabels.chunked(3).forEach { row ->
                Row { row.forEach { (mode, label) -> TextButton(onClick = { onMode(mode) }, enabled = state.canChangeMode) { Text(label) } } }
            }
        }
        // Email modes show the email field; every other mode, `BIND_PHONE` included, shows the
        // phone field.
        if (state.emailMode) {
            LoginField(state.email, viewModel::onEmailChange, "邮箱", KeyboardType.Email)
        } else {
            LoginField(state.phone, viewModel::onPhoneChange, "手机号", KeyboardType.Phone)
        }
        if (state.needsCode) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) { LoginField(state.code, viewModel::onCodeChange, "验证码", KeyboardType.Number) }
                TextButton(onClick = LoginFieldsSendCodeAction(viewModel), enabled = state.canSend) {
                    // While `countdown` is above zero the label shows the seconds left, for
                    // example "42s 后重发". `canSend` decides whether the button can be pressed.
                    Text(if (state.countdown > 0) "${state.countdown}s 后重发" else "获取验证码")
                }
            }
        }
        if (state.needsPassword) {
            // The label switches to 新密码 in reset modes. The eye icon flips `passwordVisible`,
            // which swaps the masking transformation.
            LoginField(
                state.password, viewModel::onPasswordChange, if (state.resetting) "新密码" else "密码", KeyboardType.Password,
                if (state.passwordVisible) VisualTransformation.None else PasswordVisualTransformation(),
            ) {
                androidx.compose.material3.IconButton(onClick = { viewModel.onPasswordVisibleChange(!state.passwordVisible) }) {
                    LoginFieldsPasswordIcon(state)
                }
            }
        }
        if (state.mode == LoginMode.EMAIL_REGISTER) {
            // The confirmation field is always masked and has no visibility toggle. The mismatch
            // text shows only in email register mode.
            LoginField(state.confirmPassword, viewModel::onConfirmPasswordChange, "确认密码", KeyboardType.Password, PasswordVisualTransformation())
            if (state.passwordMismatch) Text("两次输入的密码不一致", color = warmAction)
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(checked = state.agreed, onCheckedChange = AgreementChangeAction(viewModel))
            Text("我已阅读并同意《用户协议》与《隐私政策》", style = DorronexType.caption, color = warmInk2)
        }
        Button(onClick = LoginAction(viewModel), enabled = state.canLogin, modifier = Modifier.fillMaxWidth()) {
            // Reset wording takes precedence, then register, then plain login.
            Text(if (state.resetting) "重置密码" else if (state.mode == LoginMode.EMAIL_REGISTER) "注册并登录" else "登录")
        }
        state.error?.let { Text(it, color = warmAction) }
        state.notice?.let { Text(it, color = warmInk2) }
        // Third-party entries are hidden during phone binding.
        if (state.mode != LoginMode.BIND_PHONE) {
            Row {
                TextButton(onClick = OneTapLoginAction(viewModel)) { Text("一键登录") }
                // While WeChat authorization is pending, the WeChat entry becomes a cancel button.
                if (state.wechatAuthorizing) {
                    TextButton(onClick = CancelWechatLoginRef(viewModel)) { Text("取消微信授权") }
                } else {
                    TextButton(onClick = { viewModel.loginWithWechat(WechatAuthAction(context.applicationContext)) }) { Text("微信登录") }
                }
                // Alipay launches only when `beginAlipayLogin` returns true. The launcher needs
                // the screen's context as an Activity.
                TextButton(onClick = {
                    if (viewModel.beginAlipayLogin()) AlipayAuthLauncher.launch(context as Activity, AlipayAuthOutcomeAction(viewModel))
                }) { Text("支付宝登录") }
            }
        }
    }
    // The link dialog is drawn over the screen for as long as `state.link` is non-null.
    state.link?.let { link -> AccountLinkDialog(link, viewModel, context) }
}

/**
 * While an Alipay attempt runs: if the app has not gone to the background within a few seconds,
 * Alipay did not open; if it comes back to the front and no result follows, Alipay returned none.
 */
@Composable
private fun AlipayOpenWatch(active: Boolean, viewModel: LoginViewModel) {
    val owner = LocalLifecycleOwner.current
    val decor = (LocalContext.current as? Activity)?.window?.decorView
    // The effect restarts when `active`, the lifecycle owner or the window changes. When it turns
    // inactive it is disposed through the returned object.
    DisposableEffect(active, owner, decor) {
        // Inactive or windowless cases return a disposable without posting anything or adding an
        // observer.
        if (!active) return@DisposableEffect AlipayOpenWatchIdle()
        if (decor == null) return@DisposableEffect AlipayOpenWatchNoWindow()
        // Shared by the observer and the watchdog; both run on the main thread (lifecycle events
        // and `decorView` posts).
        var left = false
        // For example, if Alipay opens within 3 s, ON_STOP has set `left` and the watchdog does
        // nothing; if the app never stopped, it reports that Alipay did not open.
        val watchdog = Runnable { if (!left) viewModel.onAlipayDidNotOpen() }
        val cameBack = Runnable { viewModel.onAlipayCameBackWithoutResult() }
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) left = true
            // Only a resume after the app has stopped schedules the came-back check, 1.5 s later.
            // Each such resume posts another check.
            if (event == Lifecycle.Event.ON_RESUME && left) decor.postDelayed(cameBack, ALIPAY_RESULT_WAIT_MS)
        }
        owner.lifecycle.addObserver(observer)
        decor.postDelayed(watchdog, ALIPAY_OPEN_WAIT_MS)
        // The observer, the view and both runnables go to the returned disposable, which the
        // effect hands back for disposal.
        AlipayOpenWatchRelease(owner, observer, decor, watchdog, cameBack)
    }
}

private const val ALIPAY_OPEN_WAIT_MS = 3_000L
private const val ALIPAY_RESULT_WAIT_MS = 1_500L

@Composable
private fun LoginField(
    value: String,
    onChange: (String) -> Unit,
    label: String,
    keyboardType: KeyboardType,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    trailingIcon: (@Composable () -> Unit)? = null,
) {
    // Every login field is single-line and takes the keyboard type given for its mode.
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(label) },
        singleLine = true,
        visualTransformation = visualTransformation,
        trailingIcon = trailingIcon,
        keyboardOptions = androidx.compose.foundation.text.KeyboardOptions(keyboardType = keyboardType),
        modifier = Modifier.fillMaxWidth(),
    )
}

@Composable
private fun AccountLinkDialog(link: AccountLink, viewModel: LoginViewModel, context: android.content.Context) {
    // Dismissing by tapping outside calls the same action as the cancel button. Cancel is disabled
    // while busy; an outside tap is not.
    AlertDialog(
        onDismissRequest = DismissLinkRef(viewModel),
        title = { Text("关联已有账号") },
        text = {
            Column {
                Text("手机号 ${link.phone} 已注册有伴账号，关联后可用微信登录该账号。", color = warmInk2)
                // When proof is needed the link error appears as the password field's supporting
                // text. Otherwise it is shown as plain text.
                if (link.needsProof) {
                    AccountLinkField(
                        value = link.password,
                        onValueChange = LinkPasswordChangeRef(viewModel),
                        label = "账号密码",
                        placeholder = "输入该账号的登录密码",
                        keyboardType = KeyboardType.Password,
                        enabled = !link.busy,
                        isError = link.error != null,
                        supportingText = link.error.orEmpty(),
                        visualTransformation = if (link.passwordVisible) VisualTransformation.None else PasswordVisualTransformation(),
                        trailingIcon = { PasswordVisibilityToggle(link, LinkPasswordVisibleChangeRef(viewModel)) },
                    )
                } else {
                    link.error?.let { Text(it, color = warmAction) }
                }
                // WeChat verification is offered only when the link allows it, and is disabled
                // while a link request is busy.
                if (link.wechatVerify) {
                    TextButton(onClick = { viewModel.confirmLinkWithWechat(WechatAuthAction(context.applicationContext)) }, enabled = !link.busy) {
                        Text("用微信验证")
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = ConfirmLinkRef(viewModel), enabled = link.canConfirm) { AccountLinkButtonText(link) } },
        dismissButton = { TextButton(onClick = DismissLinkRef(viewModel), enabled = !link.busy) { Text("取消") } },
    )
}
