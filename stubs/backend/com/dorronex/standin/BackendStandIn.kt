/*
 * Stand-in for the app's backend server, which is not part of this repository. A small in-memory
 * HTTP server (JDK HttpServer) that answers every endpoint of the app's Retrofit interfaces with
 * replies computed from what was stored and sent before. SMS and email codes are printed to the
 * log instead of being sent. Payments answer like an unpaid payment service: nothing here marks an
 * order paid. Activity covers (placeholders and uploaded posters) are served under api/covers/,
 * each with its credit beside it; evidence photos are served over HTTPS on a second port, with
 * the stand-in's own certificate (standin-tls.p12), as the signed links of a file store.
 * Run alone with main(port), or start it from a test with BackendStandIn(0).start().
 */
package com.dorronex.standin

import com.dorronex.app.core.network.AcceptConfirmRequest
import com.dorronex.app.core.network.AcceptanceItem
import com.dorronex.app.core.network.AcceptanceRequest
import com.dorronex.app.core.network.ActivityDetailData
import com.dorronex.app.core.network.ActivityItem
import com.dorronex.app.core.network.ActivityPlace
import com.dorronex.app.core.network.ActivityPublishRequest
import com.dorronex.app.core.network.AddressDraft
import com.dorronex.app.core.network.AlipayLoginRequest
import com.dorronex.app.core.network.BindPhoneConfirmRequest
import com.dorronex.app.core.network.DeliverRequest
import com.dorronex.app.core.network.DisputeCreateRequest
import com.dorronex.app.core.network.DisputePhotosRequest
import com.dorronex.app.core.network.DisputeSummary
import com.dorronex.app.core.network.EmailCodeRequest
import com.dorronex.app.core.network.EmailPasswordRequest
import com.dorronex.app.core.network.EvidencePhoto
import com.dorronex.app.core.network.FavoriteListing
import com.dorronex.app.core.network.FavoriteState
import com.dorronex.app.core.network.LoginSmsRequest
import com.dorronex.app.core.network.NoCrimeCommitmentRequest
import com.dorronex.app.core.network.NotificationItem
import com.dorronex.app.core.network.Order
import com.dorronex.app.core.network.OrderDispute
import com.dorronex.app.core.network.OrderStatusLog
import com.dorronex.app.core.network.PageData
import com.dorronex.app.core.network.PasswordAuthRequest
import com.dorronex.app.core.network.PayOrderIntent
import com.dorronex.app.core.network.PayOrderRequest
import com.dorronex.app.core.network.PhoneBindingResult
import com.dorronex.app.core.network.PhonePasswordResetRequest
import com.dorronex.app.core.network.RealnameStartRequest
import com.dorronex.app.core.network.RealnameTicket
import com.dorronex.app.core.network.RefreshTokenRequest
import com.dorronex.app.core.network.ReviewRequest
import com.dorronex.app.core.network.SavedAddress
import com.dorronex.app.core.network.SkillOption
import com.dorronex.app.core.network.SkillsRequest
import com.dorronex.app.core.network.SmsCodeRequest
import com.dorronex.app.core.network.SupportCard
import com.dorronex.app.core.network.TokenPair
import com.dorronex.app.core.network.TradeStatus
import com.dorronex.app.core.network.UploadedCover
import com.dorronex.app.core.network.UserProfile
import com.dorronex.app.core.network.WechatLoginConfig
import com.dorronex.app.core.network.WechatLoginRequest
import com.dorronex.app.feature.friend.FriendPrivacySettings
import com.dorronex.app.feature.home.HomeOpportunity
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.SecureRandom
import java.time.LocalDateTime
import java.util.Base64
import java.util.concurrent.Executors
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.put

fun main(args: Array<String>) {
    val backend = BackendStandIn(args.firstOrNull()?.toInt() ?: 8686).start()
    println("[backend] listening on ${backend.baseUrl}")
}

class BackendStandIn(port: Int = 0) {
    companion object {
        private val PASSWORD = "standin".toCharArray()

        /** The stand-in's TLS key and certificate; the phone stand-in trusts this certificate. */
        fun keyStore(): KeyStore = KeyStore.getInstance("PKCS12").apply {
            BackendStandIn::class.java.getResourceAsStream("standin-tls.p12")!!.use { load(it, PASSWORD) }
        }
    }

    private class User(
        val id: Long, var phone: String? = null, var email: String? = null, var passwordHash: String? = null,
        var nickname: String, var realname: Boolean = false, var commitment: String? = null,
        var wechat: String? = null, var alipay: String? = null,
    )
    private class Code(val value: String, val sentAt: Long, var attempts: Int = 5)
    /** A signed-in third-party or email account that still needs a phone. */
    private class Pending(val provider: String, val externalId: String, val userId: Long? = null)
    private class Link(val phone: String, val userId: Long, val pending: Pending, val verify: Boolean, val createdAt: Long, var attempts: Int = 3)
    private class Reply(val code: Int, val message: String = "", val data: JsonElement = JsonNull)
    private class Fail(val reply: Reply) : Exception()

    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val random = SecureRandom()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/api/"
    private val fileServer = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore(), PASSWORD) }
        httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) })
    }

    private var nextId = 1000L
    private val users = mutableListOf<User>()
    private val codes = mutableMapOf<String, Code>()
    private val sessions = mutableMapOf<String, Long>()
    private val refreshTokens = mutableMapOf<String, Long>()
    private val pendings = mutableMapOf<String, Pending>()
    private val links = mutableMapOf<String, Link>()
    private val usedAuthCodes = mutableSetOf<String>()
    private val certifications = mutableMapOf<String, Long>()
    private val orders = mutableMapOf<Long, Order>()
    private val logs = mutableMapOf<Long, MutableList<OrderStatusLog>>()
    private val disputes = mutableMapOf<Long, OrderDispute>()
    private val evidence = mutableMapOf<String, Long>()
    /** Stored photos by path (covers/..., evidence/...), and the credit of each cover. */
    private val files = mutableMapOf<String, ByteArray>()
    private val credits = mutableMapOf<String, String>()
    private val distances = mapOf("A100" to 850, "A101" to 2300)
    private val payments = mutableMapOf<String, PayOrderIntent>()
    private val activities = mutableListOf<ActivityDetailData>()
    private val activityFavorites = mutableMapOf<Long, MutableSet<String>>()
    private val places = listOf(
        ActivityPlace("P1", "滨江公园", "上海市浦东新区滨江大道 1 号"),
        ActivityPlace("P2", "城市图书馆", "上海市徐汇区淮海中路 1555 号"),
        ActivityPlace("P3", "滨江体育中心", "上海市浦东新区世博大道 88 号"),
    )
    private val listings = listOf(
        FavoriteListing(501, "上门收纳整理", "家政", "收纳", 19900, "次"),
        FavoriteListing(502, "宠物上门喂养", "宠物", "喂养", 5000, "次"),
        FavoriteListing(503, "陪跑训练", "运动", "跑步", 8000, "小时"),
        FavoriteListing(504, "家电清洗", "家政", "清洗", 12900, "台"),
        FavoriteListing(505, "遛狗服务", "宠物", "遛狗", 3000, "次"),
        FavoriteListing(506, "钢琴陪练", "教育", "钢琴", 15000, "小时"),
        FavoriteListing(507, "英语口语陪练", "教育", "英语", 12000, "小时"),
        FavoriteListing(508, "上门做饭", "家政", "烹饪", 16000, "次"),
        FavoriteListing(509, "摄影跟拍", "摄影", "人像", 30000, "次"),
        FavoriteListing(510, "电脑维修", "维修", "电脑", 8000, "次"),
        FavoriteListing(511, "骑行陪练", "运动", "骑行", 9000, "小时"),
    )
    private val listingFavorites = mutableMapOf<Long, MutableSet<Long>>()
    private val skills = listOf(SkillOption(1, "收纳整理", "衣橱、厨房"), SkillOption(2, "宠物照看"), SkillOption(3, "运动陪练", "跑步、骑行"))
    private val userSkills = mutableMapOf<Long, Set<Long>>()
    private val addresses = mutableMapOf<Long, MutableList<SavedAddress>>()
    private val privacy = mutableMapOf<Long, FriendPrivacySettings>()
    private val notifications = mutableMapOf<Long, MutableList<NotificationItem>>()
    private val picks = listOf(
        HomeOpportunity.Pick(HomeOpportunity.Item(
            "OP1", "SOLAR", "浦东新区机关事务管理局", "上海政府采购网", "浦东新区", "屋顶分布式光伏项目", "PROJECT",
            null, "2027-02-15", "预算 ¥120 万", null, null,
        ), "你关注的光伏安装"),
        HomeOpportunity.Pick(HomeOpportunity.Item(
            "OP2", "HVAC", "徐汇区教育局", "上海政府采购网", "徐汇区", "中小学空调维保服务", "PROJECT",
            null, "2027-03-01T17:00:00+08:00", "预算 ¥48 万", null, null,
        ), "附近的维保需求"),
        HomeOpportunity.Pick(HomeOpportunity.Item(
            "OP3", "LIGHTING", null, "长三角招标平台", "杭州市", "园区照明改造工程", "PROJECT",
            "2027-01-20", "2027-02-10", null, "需具备照明工程资质", null,
        ), "与你的技能相符"),
    )
    private val commitmentVersion = "2026-01"
    private val commitmentText = "本人承诺无违法犯罪记录，提供服务期间遵守法律法规。"

    init {
        val buyer = addUser(User(id(), phone = "13800138000", passwordHash = hash("password1"), nickname = "小伴", realname = true, commitment = commitmentVersion))
        val provider = addUser(User(id(), phone = "13900139000", passwordHash = hash("password2"), nickname = "阿德师傅"))
        val terms = listOf(AcceptanceItem(1, "按约定时间上门"), AcceptanceItem(2, "服务完成后拍照留证"))
        listingFavorites[buyer.id] = mutableSetOf(502)
        addOrder(Order(1, "上门收纳整理", buyer.id, provider.id, "PENDING_PAY", 19900, pendingPaymentNo = "PAY1", acceptanceItems = terms))
        addOrder(Order(2, "宠物上门喂养", buyer.id, provider.id, "ESCROWED", 5000, paidAt = now(), acceptanceItems = terms))
        addOrder(Order(3, "周末陪跑", buyer.id, provider.id, "PENDING_ACCEPT", 0, acceptanceItems = terms.take(1)))
        activities += ActivityDetailData(
            "A100", "滨江晨跑团", "SPORTS", "covers/A100.png", "滨江公园", "2027-01-09T07:30", "每周六 7:30",
            feeStatus = "FREE", sourceType = "OFFICIAL", lat = 31.23, lng = 121.50, summary = "沿江 5 公里慢跑",
            detail = "集合后热身，配速 6 分钟。", registrationText = "现场签到即可", organizerName = "有伴运动", placeId = "P1",
        )
        files["covers/A100.png"] = javaClass.getResourceAsStream("covers/A100.png")!!.use { it.readBytes() }
        credits["covers/A100.png"] = "封面：滨江公园晨跑示意图，有伴运动提供"
        activities += ActivityDetailData(
            "A101", "周末读书会", "CULTURE", null, "城市图书馆", "2027-01-10T14:00", "周日 14:00",
            feeStatus = "PAID", feeText = "¥20", sourceType = "PARTNER", summary = "共读一本小说", organizerName = "书友会", placeId = "P2",
        )
    }

    fun start(): BackendStandIn {
        server.createContext("/api/") { exchange -> respond(exchange) }
        server.createContext("/api/covers/") { exchange ->
            val name = exchange.requestURI.path.removePrefix("/api/")
            if (name.endsWith("/credits")) serve(exchange, "text/plain; charset=utf-8", synchronized(this) { credits[name.removeSuffix("/credits")] }?.toByteArray())
            else serve(exchange, "image/png", synchronized(this) { files[name] })
        }
        fileServer.createContext("/evidence/") { exchange -> serve(exchange, "image/png", synchronized(this) { files[exchange.requestURI.path.removePrefix("/")] }) }
        server.executor = Executors.newCachedThreadPool()
        fileServer.executor = server.executor
        server.start()
        fileServer.start()
        return this
    }

    fun stop() {
        server.stop(0)
        fileServer.stop(0)
    }

    private fun serve(exchange: HttpExchange, type: String, body: ByteArray?) {
        try {
            if (body == null) return exchange.sendResponseHeaders(404, -1)
            exchange.responseHeaders.add("Content-Type", type)
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.write(body)
        } finally {
            exchange.close()
        }
    }

    private fun respond(exchange: HttpExchange) {
        val reply = try {
            synchronized(this) { route(exchange) }
        } catch (fail: Fail) {
            fail.reply
        } catch (error: Exception) {
            Reply(1001, error.message ?: "bad request")
        }
        val body = buildJsonObject { put("code", reply.code); put("message", reply.message); put("data", reply.data) }
            .toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    private fun route(exchange: HttpExchange): Reply {
        val method = exchange.requestMethod
        val path = exchange.requestURI.path.removePrefix("/api/").trim('/').split('/')
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val raw = exchange.requestBody.readBytes()
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        fun at(verb: String, vararg parts: String) = method == verb && path.size == parts.size &&
            parts.indices.all { parts[it] == "*" || parts[it] == path[it] }
        fun <T> body(deserializer: kotlinx.serialization.DeserializationStrategy<T>) = json.decodeFromString(deserializer, raw.decodeToString())
        val user by lazy { sessions[token]?.let { id -> users.first { it.id == id } } ?: fail(1002, "请先登录") }
        val pending by lazy { pendings[token] ?: fail(1002, "授权已过期") }
        return when {
            at("POST", "auth", "login", "password") -> body(PasswordAuthRequest.serializer()).let { r ->
                passwordLogin(users.firstOrNull { it.phone == r.account }, r.password)
            }
            at("POST", "auth", "login", "email", "password") -> body(PasswordAuthRequest.serializer()).let { r ->
                val found = users.firstOrNull { it.email.equals(r.account, ignoreCase = true) }
                passwordLogin(found, r.password)
                if (found!!.phone == null) ok(pendingTokens(Pending("EMAIL", found.email!!, found.id))) else ok(tokens(found))
            }
            at("POST", "auth", "sms-code") -> body(SmsCodeRequest.serializer()).let { r ->
                if (!Regex("^1\\d{10}$").matches(r.phone)) fail(1001, "手机号格式不正确")
                if (r.purpose == "BIND_PHONE") pending
                if (r.purpose == "RESET_PHONE" && users.none { it.phone == r.phone }) fail(2005, "账号不存在")
                sendCode("SMS", r.phone, r.purpose)
            }
            at("POST", "auth", "email-code") -> body(EmailCodeRequest.serializer()).let { r ->
                val email = r.email.lowercase()
                if (!Regex("^[^\\s@]+@[^\\s@.]+(\\.[^\\s@.]+)+$").matches(email)) fail(1001, "邮箱格式不正确")
                sendCode("Email", email, r.scene)
            }
            at("POST", "auth", "login", "sms") -> body(LoginSmsRequest.serializer()).let { r ->
                checkCode("SMS", r.phone, "LOGIN", r.code)
                ok(tokens(users.firstOrNull { it.phone == r.phone } ?: addUser(User(id(), phone = r.phone, nickname = "用户" + r.phone.takeLast(4)))))
            }
            at("POST", "auth", "register", "email") -> body(EmailPasswordRequest.serializer()).let { r ->
                val email = r.email.lowercase()
                checkCode("Email", email, "REGISTER_EMAIL", r.code)
                if (users.any { it.email == email }) fail(2006, "邮箱已注册")
                if (r.password.length < 8) fail(1001, "密码至少 8 位")
                ok(tokens(addUser(User(id(), email = email, passwordHash = hash(r.password), nickname = email.substringBefore('@')))))
            }
            at("POST", "auth", "password", "reset", "phone") -> body(PhonePasswordResetRequest.serializer()).let { r ->
                checkCode("SMS", r.phone, "RESET_PHONE", r.code)
                resetPassword(users.firstOrNull { it.phone == r.phone }, r.password)
            }
            at("POST", "auth", "password", "reset", "email") -> body(EmailPasswordRequest.serializer()).let { r ->
                val email = r.email.lowercase()
                checkCode("Email", email, "RESET_EMAIL", r.code)
                resetPassword(users.firstOrNull { it.email == email }, r.password)
            }
            at("POST", "auth", "token", "refresh") -> body(RefreshTokenRequest.serializer()).let { r ->
                val id = refreshTokens.remove(r.refreshToken) ?: fail(1002, "登录已过期")
                ok(tokens(users.first { it.id == id }))
            }
            at("GET", "auth", "wechat", "config") -> ok(WechatLoginConfig(enabled = true, appId = System.getProperty("wechat.appId", "wx-standin-app")))
            at("POST", "auth", "login", "wechat") -> thirdPartyLogin("WECHAT", body(WechatLoginRequest.serializer()).code)
            at("POST", "auth", "login", "alipay") -> thirdPartyLogin("ALIPAY", body(AlipayLoginRequest.serializer()).authCode)
            at("POST", "auth", "bind-phone") -> body(LoginSmsRequest.serializer()).let { r ->
                val binding = pending
                checkCode("SMS", r.phone, "BIND_PHONE", r.code)
                val owner = users.firstOrNull { it.phone == r.phone }
                val account = binding.userId?.let { id -> users.first { it.id == id } }
                val target = when {
                    owner == null -> account ?: addUser(User(id(), phone = r.phone, nickname = "用户" + r.phone.takeLast(4)))
                    account == null && external(owner, binding.provider) == null -> owner
                    else -> fail(2006, "该手机号已绑定其他账号")
                }
                target.phone = r.phone
                attach(target, binding)
                pendings.remove(token)
                ok(tokens(target))
            }
            at("POST", "auth", "bind-phone", "check") -> body(LoginSmsRequest.serializer()).let { r ->
                val binding = pending
                checkCode("SMS", r.phone, "BIND_PHONE", r.code)
                val owner = users.firstOrNull { it.phone == r.phone }
                if (owner == null) {
                    val created = addUser(User(id(), phone = r.phone, nickname = "用户" + r.phone.takeLast(4)))
                    attach(created, binding)
                    pendings.remove(token)
                    ok(bindingTokens(created))
                } else {
                    // An account with a password or a WeChat of its own is linked only once either is proven.
                    val ticket = secret()
                    links[ticket] = Link(r.phone, owner.id, binding, owner.passwordHash != null || owner.wechat != null, System.currentTimeMillis())
                    Reply(2020, "该手机号已有账号，请确认是否关联", json.encodeToJsonElement(
                        PhoneBindingResult(
                            ticket = ticket, status = if (owner.passwordHash != null) "VERIFY" else "CONFIRM", expiresInSeconds = 300,
                            wechatVerify = owner.wechat != null,
                        ),
                    ))
                }
            }
            at("POST", "auth", "bind-phone", "confirm") -> body(BindPhoneConfirmRequest.serializer()).let { r ->
                pending
                val link = links[r.ticket]?.takeIf { it.phone == r.phone && it.pending === pendings[token] } ?: fail(2024, "确认已过期")
                if (System.currentTimeMillis() - link.createdAt > 300_000) { links.remove(r.ticket); fail(2024, "确认已过期") }
                val owner = users.first { it.id == link.userId }
                val proven = when {
                    r.wechatAuthCode != null -> authAccount("WECHAT", r.wechatAuthCode) == owner.wechat
                    else -> !link.verify || r.password != null && owner.passwordHash == hash(r.password, owner.passwordHash)
                }
                if (!proven) {
                    link.attempts--
                    if (link.attempts == 0) links.remove(r.ticket)
                    return Reply(2022, if (r.wechatAuthCode != null) "微信核验失败" else "密码核验失败", json.encodeToJsonElement(PhoneBindingResult(remainingAttempts = link.attempts)))
                }
                links.remove(r.ticket)
                attach(owner, link.pending)
                pendings.remove(token)
                ok(bindingTokens(owner))
            }
            at("GET", "me") -> ok(profile(user))
            at("GET", "trade", "status") -> ok(TradeStatus(paymentEnabled = true, alipayPaymentEnabled = true, alipayPaymentSandbox = false))
            at("POST", "me", "no-crime-commitment") -> body(NoCrimeCommitmentRequest.serializer()).let { r ->
                if (r.version != commitmentVersion) fail(1001, "承诺版本已更新")
                user.commitment = r.version
                ok(Unit)
            }
            at("POST", "realname", "start") -> body(RealnameStartRequest.serializer()).let { r ->
                if (r.name.isBlank() || !Regex("^\\d{17}[\\dXx]$").matches(r.idNumber) || r.metaInfo.isBlank()) fail(1001, "身份信息不完整")
                val certifyId = "CERT" + secret().take(12)
                certifications[certifyId] = user.id
                ok(RealnameTicket(certifyId))
            }
            at("POST", "realname", "finish") -> body(RealnameTicket.serializer()).let { r ->
                if (certifications.remove(r.certifyId) != user.id) fail(1001, "认证单无效")
                user.realname = true
                ok(profile(user))
            }
            at("GET", "orders") -> ok(orders.values.filter { user.id in setOf(it.buyerUserId, it.providerUserId) })
            at("GET", "orders", "*") -> ok(order(user, path[1]))
            at("GET", "orders", "*", "status-logs") -> ok(logs[order(user, path[1]).id].orEmpty())
            at("GET", "orders", "*", "dispute") -> ok(disputes[order(user, path[1]).id] ?: fail(3001, "暂无争议"))
            at("POST", "payments") -> body(PayOrderRequest.serializer()).let { r ->
                val key = exchange.requestHeaders.getFirst("Idempotency-Key") ?: fail(1001, "缺少幂等键")
                payments[key]?.let { return ok(it) }
                val order = orders.values.firstOrNull { it.pendingPaymentNo == r.paymentNo && it.buyerUserId == user.id } ?: fail(3001, "订单不存在")
                if (order.status != "PENDING_PAY") fail(3002, "订单状态已变化")
                if (r.channel != "ALIPAY") fail(1013, "支付暂未开放")
                val orderString = "out_trade_no=${r.paymentNo}&total_amount=${"%.2f".format(order.amountCents / 100.0)}&subject=${order.title}"
                ok(PayOrderIntent(r.paymentNo, "ALIPAY", orderString, false).also { payments[key] = it })
            }
            // The payment service has no record of money received, so syncing leaves the order unpaid.
            at("POST", "payments", "*", "sync") -> {
                orders.values.firstOrNull { it.pendingPaymentNo == path[1] && it.buyerUserId == user.id } ?: fail(3001, "支付单不存在")
                ok(Unit)
            }
            at("POST", "payments", "mock-callback") -> fail(1003, "模拟支付未开放")
            at("POST", "orders", "*", "accept") -> body(AcceptConfirmRequest.serializer()).let { r ->
                val order = order(user, path[1])
                if (order.providerUserId != user.id) fail(1003, "只有服务方可以接单")
                if (order.status !in setOf("ESCROWED", "PENDING_ACCEPT")) fail(3002, "")
                val confirmed = r.items.filter { it.confirmed }.map { it.seq }.toSet()
                if (!order.acceptanceItems.all { it.seq in confirmed }) fail(3003, "")
                if (!user.realname) fail(2003, "请先完成实名认证")
                if (user.commitment != commitmentVersion) fail(2013, "请先确认无犯罪记录承诺")
                move(order.copy(acceptanceItems = order.acceptanceItems.map { it.copy(confirmedByProvider = true) }), "ACCEPTED", "服务方已接单")
            }
            at("POST", "orders", "*", "start") -> provider(user, path[1], "ACCEPTED").let { move(it, "IN_SERVICE", "开始服务") }
            at("POST", "orders", "*", "evidence") -> {
                val order = order(user, path[1])
                val key = "ev-${order.id}-${evidence.size + 1}"
                files["evidence/$key"] = photo(exchange, raw)
                evidence[key] = order.id
                ok(EvidencePhoto(key))
            }
            at("GET", "orders", "*", "evidence", "*") -> {
                val order = order(user, path[1])
                if (evidence[path[3]] != order.id) fail(3001, "照片不存在")
                ok(EvidencePhoto(path[3], "https://127.0.0.1:${fileServer.address.port}/evidence/${path[3]}"))
            }
            at("POST", "orders", "*", "deliver") -> body(DeliverRequest.serializer()).let { r ->
                val order = provider(user, path[1], "IN_SERVICE")
                if (r.note.isBlank()) fail(1001, "请填写交付说明")
                move(order.copy(deliveryNote = r.note, evidenceKeys = r.photoKeys), "DELIVERED", r.note)
            }
            at("POST", "orders", "*", "acceptance") -> body(AcceptanceRequest.serializer()).let { r ->
                val order = order(user, path[1])
                if (order.buyerUserId != user.id) fail(1003, "")
                if (order.status != "DELIVERED") fail(3002, "")
                when (r.result) {
                    "PASS" -> move(order, "COMPLETED", "验收通过")
                    "REJECT" -> move(order, "REJECTED", r.rejectReason?.takeIf { it.isNotBlank() } ?: fail(1001, "请填写驳回原因"))
                    else -> fail(1001, "验收结果无效")
                }
            }
            at("POST", "orders", "*", "cancel") -> order(user, path[1]).let { order ->
                if (order.status !in setOf("PENDING_ACCEPT", "PENDING_PAY", "ESCROWED")) fail(3002, "")
                move(order.copy(pendingPaymentNo = null), "CANCELLED", if (user.id == order.buyerUserId) "买家取消" else "服务方取消")
            }
            at("POST", "orders", "*", "review") -> body(ReviewRequest.serializer()).let { r ->
                val order = order(user, path[1])
                if (order.buyerUserId != user.id) fail(1003, "")
                if (order.rating != null) fail(3004, "")
                if (order.status != "COMPLETED") fail(3002, "")
                if (r.rating !in 1..5) fail(1001, "评分应为 1 到 5")
                orders[order.id] = order.copy(rating = r.rating)
                ok(Unit)
            }
            at("POST", "disputes") -> body(DisputeCreateRequest.serializer()).let { r ->
                val order = order(user, r.orderId.toString())
                if (order.status !in setOf("DELIVERED", "REJECTED", "COMPLETED")) fail(3002, "")
                if (r.note.isBlank()) fail(1001, "请填写争议说明")
                disputes[order.id] = OrderDispute(id(), order.id, r.type, r.note, "OPEN", r.photoKeys)
                move(order, "DISPUTED", r.note)
            }
            at("POST", "orders", "*", "dispute", "photos") -> body(DisputePhotosRequest.serializer()).let { r ->
                val dispute = disputes[order(user, path[1]).id] ?: fail(3001, "暂无争议")
                disputes[dispute.orderId] = dispute.copy(photoKeys = dispute.photoKeys + r.photoKeys)
                ok(Unit)
            }
            at("GET", "activities") -> ok(activities.map { item(it) })
            at("GET", "home", "opportunities") -> ok(picks)
            at("GET", "activities", "favorites") -> activityFavorites[user.id].orEmpty()
                .let { ids -> ok(activities.filter { it.publicId in ids }.map { item(it) }) }
            at("GET", "activities", "*") -> ok(activities.firstOrNull { it.publicId == path[1] } ?: fail(3001, "活动不存在"))
            at("POST", "activities", "*", "favorite") || at("DELETE", "activities", "*", "favorite") -> {
                val favorites = activityFavorites.getOrPut(user.id) { mutableSetOf() }
                if (activities.none { it.publicId == path[1] }) fail(3001, "活动不存在")
                if (method == "POST") favorites += path[1] else favorites -= path[1]
                ok(Unit)
            }
            at("GET", "activity-places") -> ok(places.filter { place ->
                query["q"].orEmpty().let { q -> q.isNotBlank() && (q in place.name || q in place.addressText) }
            })
            at("POST", "activity-publications", "cover") -> {
                val name = "covers/U${id()}.png"
                files[name] = photo(exchange, raw)
                credits[name] = "海报由 ${user.nickname} 上传"
                ok(UploadedCover(name))
            }
            at("POST", "activity-publications") -> body(ActivityPublishRequest.serializer()).let { r ->
                user
                val place = places.firstOrNull { it.placeId == r.placeId } ?: fail(1001, "请选择活动地点")
                if (r.registrationUrl.isNotBlank() && !r.registrationUrl.startsWith("https://")) fail(1001, "报名链接须以 https:// 开头")
                val published = ActivityDetailData(
                    "A" + (100 + activities.size), r.detail.lines().first().take(20).ifBlank { place.name }, addressText = place.name,
                    coverUrl = r.coverUri, sourceType = "USER", summary = r.detail.take(40), detail = r.detail,
                    registrationText = r.registrationText.ifBlank { null }, registrationUrl = r.registrationUrl.ifBlank { null },
                    organizerName = user.nickname, sourceUrl = r.sourceUrl.ifBlank { null }, placeId = place.placeId, feeStatus = "FREE",
                )
                activities += published
                ok(published)
            }
            at("GET", "support", "card") -> { user; ok(SupportCard(contactHint = "工作日 9:00-18:00，请留言描述问题")) }
            at("GET", "notifications") -> ok(notifications[user.id].orEmpty().reversed())
            at("GET", "me", "skills") -> ok(skillsOf(user.id))
            at("PUT", "me", "skills") -> body(SkillsRequest.serializer()).let { r ->
                if (r.skillIds.any { id -> skills.none { it.id == id } }) fail(1001, "技能不存在")
                userSkills[user.id] = r.skillIds.toSet()
                ok(skillsOf(user.id))
            }
            at("GET", "me", "favorites") -> listingFavorites[user.id].orEmpty()
                .let { ids -> ok(page(listings.filter { it.id in ids }, query["page"])) }
            at("GET", "listings", "*", "favorite") -> ok(FavoriteState(listing(path[1]) in listingFavorites[user.id].orEmpty()))
            at("POST", "listings", "*", "favorite") || at("DELETE", "listings", "*", "favorite") -> {
                val favorites = listingFavorites.getOrPut(user.id) { mutableSetOf() }
                if (method == "POST") favorites += listing(path[1]) else favorites -= listing(path[1])
                ok(Unit)
            }
            at("GET", "me", "disputes") -> ok(page(disputes.values.mapNotNull { d ->
                orders[d.orderId]?.takeIf { user.id in setOf(it.buyerUserId, it.providerUserId) }?.let { DisputeSummary(d.id, d.orderId, it.title, d.type, d.status, now()) }
            }, query["page"]))
            at("GET", "me", "addresses") -> ok(addresses[user.id].orEmpty())
            at("POST", "me", "addresses") -> saveAddress(user, null, body(AddressDraft.serializer()))
            at("PUT", "me", "addresses", "*") -> saveAddress(user, path[2].toLong(), body(AddressDraft.serializer()))
            at("DELETE", "me", "addresses", "*") -> {
                val list = addresses.getOrPut(user.id) { mutableListOf() }
                if (!list.removeIf { it.id == path[2].toLong() }) fail(3001, "地址不存在")
                if (list.none { it.isDefault } && list.isNotEmpty()) list[0] = list[0].copy(isDefault = true)
                ok(list)
            }
            at("GET", "friends", "privacy") -> ok(privacy[user.id] ?: FriendPrivacySettings())
            at("PUT", "friends", "privacy") -> ok(body(FriendPrivacySettings.serializer()).also { privacy[user.id] = it })
            else -> Reply(1001, "unknown endpoint $method ${path.joinToString("/")}")
        }
    }

    private inline fun <reified T> ok(value: T) = Reply(0, "ok", if (value == Unit) JsonNull else json.encodeToJsonElement(value))
    private fun fail(code: Int, message: String): Nothing = throw Fail(Reply(code, message))
    private fun id() = ++nextId
    private fun now() = LocalDateTime.now().withNano(0).toString()
    private fun secret() = ByteArray(24).also(random::nextBytes).let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }
    private fun addUser(user: User) = user.also { users += it }

    private fun hash(password: String, stored: String? = null): String {
        val salt = stored?.substringBefore(':')?.let(Base64.getDecoder()::decode) ?: ByteArray(16).also(random::nextBytes)
        val key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(PBEKeySpec(password.toCharArray(), salt, 10_000, 256)).encoded
        return Base64.getEncoder().encodeToString(salt) + ":" + Base64.getEncoder().encodeToString(key)
    }

    private fun passwordLogin(found: User?, password: String): Reply {
        val stored = found?.passwordHash
        if (stored == null || hash(password, stored) != stored) fail(2005, "账号或密码错误")
        return ok(tokens(found))
    }

    private fun resetPassword(found: User?, password: String): Reply {
        found ?: fail(2005, "账号不存在")
        if (password.length < 8) fail(1001, "密码至少 8 位")
        found.passwordHash = hash(password)
        return ok(Unit)
    }

    private fun tokens(user: User): TokenPair {
        val access = secret()
        val refresh = secret()
        sessions[access] = user.id
        refreshTokens[refresh] = user.id
        return TokenPair(access, refresh)
    }

    private fun bindingTokens(user: User) = tokens(user).let { PhoneBindingResult(it.accessToken, it.refreshToken, status = "BOUND") }

    private fun pendingTokens(binding: Pending) = TokenPair(secret().also { pendings[it] = binding }, "", needBindPhone = true)

    private fun external(user: User, provider: String) = when (provider) {
        "WECHAT" -> user.wechat
        "ALIPAY" -> user.alipay
        else -> user.email
    }

    private fun attach(user: User, binding: Pending) = when (binding.provider) {
        "WECHAT" -> user.wechat = binding.externalId
        "ALIPAY" -> user.alipay = binding.externalId
        else -> user.email = binding.externalId
    }

    /** The SDK stand-ins hand back "<provider>:<account>:<nonce>"; each code is good once. */
    private fun authAccount(provider: String, authCode: String): String {
        val parts = authCode.split(':')
        if (parts.size != 3 || parts[0] != provider.lowercase() || parts[1].isBlank() || !usedAuthCodes.add(authCode)) fail(1000, "授权码无效")
        return parts[1]
    }

    private fun thirdPartyLogin(provider: String, authCode: String): Reply {
        val account = authAccount(provider, authCode)
        val found = users.firstOrNull { external(it, provider) == account }
        return ok(if (found != null) tokens(found) else pendingTokens(Pending(provider, account)))
    }

    /** The photo in a multipart/form-data upload: the content of its first part. */
    private fun photo(exchange: HttpExchange, raw: ByteArray): ByteArray {
        val boundary = "\r\n--" + exchange.requestHeaders.getFirst("Content-Type").orEmpty().substringAfter("boundary=")
        val text = String(raw, Charsets.ISO_8859_1)
        val start = text.indexOf("\r\n\r\n") + 4
        val end = text.indexOf(boundary, start)
        if (start < 4 || end <= start) fail(1001, "照片为空")
        return raw.copyOfRange(start, end)
    }

    private fun sendCode(channel: String, target: String, purpose: String): Reply {
        val key = "$channel:$target:$purpose"
        if (codes[key]?.let { System.currentTimeMillis() - it.sentAt < 60_000 } == true) fail(1004, "发送太频繁")
        val value = (random.nextInt(900_000) + 100_000).toString()
        codes[key] = Code(value, System.currentTimeMillis())
        println("[backend] $channel code for $target ($purpose): $value")
        return ok(Unit)
    }

    private fun checkCode(channel: String, target: String, purpose: String, value: String) {
        val key = "$channel:$target:$purpose"
        val code = codes[key] ?: fail(2001, "验证码错误或已过期")
        if (System.currentTimeMillis() - code.sentAt > 300_000) { codes.remove(key); fail(2014, "验证码已过期") }
        if (code.attempts <= 0) fail(2015, "验证码错误次数过多")
        if (code.value != value) {
            code.attempts--
            throw Fail(Reply(2001, "验证码错误", json.encodeToJsonElement(PhoneBindingResult(remainingAttempts = code.attempts))))
        }
        codes.remove(key)
    }

    private fun profile(user: User) = UserProfile(user.id, user.nickname, user.phone, user.realname, commitmentText, commitmentVersion)

    private fun addOrder(order: Order) {
        orders[order.id] = order
        logs[order.id] = mutableListOf(OrderStatusLog(null, order.status, "订单创建", now()))
    }

    private fun order(user: User, id: String) = orders[id.toLongOrNull()]
        ?.takeIf { user.id == it.buyerUserId || user.id == it.providerUserId } ?: fail(3001, "订单不存在")

    private fun provider(user: User, id: String, status: String) = order(user, id).also {
        if (it.providerUserId != user.id) fail(1003, "只有服务方可以操作")
        if (it.status != status) fail(3002, "")
    }

    /** Moves an order to a new status, logs it and tells the other party. */
    private fun move(order: Order, status: String, note: String): Reply {
        orders[order.id] = order.copy(status = status)
        logs.getOrPut(order.id) { mutableListOf() } += OrderStatusLog(order.status, status, note, now())
        for (party in setOf(order.buyerUserId, order.providerUserId)) {
            val list = notifications.getOrPut(party) { mutableListOf() }
            list += NotificationItem(id(), "订单状态更新", "「${order.title}」$note", false)
        }
        return ok(Unit)
    }

    private fun item(a: ActivityDetailData) = ActivityItem(
        a.publicId, a.title, a.category, a.coverUrl, a.addressText, a.startAt, a.scheduleText, a.categoryLabel,
        a.feeStatus, a.feeText, a.sourceType, a.organizerName, distances[a.publicId],
    )

    private fun listing(id: String) = listings.firstOrNull { it.id == id.toLongOrNull() }?.id ?: fail(3001, "服务不存在")

    private fun skillsOf(userId: Long) = skills.map { it.copy(selected = it.id in userSkills[userId].orEmpty()) }

    private fun <T> page(all: List<T>, page: String?): PageData<T> {
        val number = page?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        return PageData(all.drop((number - 1) * 10).take(10), 10, all.size.toLong())
    }

    private fun saveAddress(user: User, id: Long?, draft: AddressDraft): Reply {
        if (draft.name.isBlank() || draft.detail.isBlank() || draft.province.isBlank() || draft.city.isBlank()) fail(1001, "请填写完整地址")
        if (!Regex("^1\\d{10}$").matches(draft.phone)) fail(1001, "手机号格式不正确")
        val list = addresses.getOrPut(user.id) { mutableListOf() }
        val index = if (id == null) -1 else list.indexOfFirst { it.id == id }.also { if (it < 0) fail(3001, "地址不存在") }
        val saved = SavedAddress(id ?: id(), draft.name, draft.phone, draft.province, draft.city, draft.area, draft.detail, draft.isDefault || list.isEmpty())
        if (saved.isDefault) list.replaceAll { it.copy(isDefault = false) }
        if (index < 0) list += saved else list[index] = saved
        return ok(list)
    }
}
