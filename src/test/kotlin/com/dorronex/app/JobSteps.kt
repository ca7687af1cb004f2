/*
 * Steps that several job tests share: signing in through the login screen, reading a code that
 * the backend stand-in printed instead of sending it, and calling the backend through the app's
 * own client.
 */
package com.dorronex.app

import com.dorronex.app.core.network.ApiClient
import com.dorronex.phone.Phone
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.io.PrintStream
import org.junit.Assert.assertTrue

fun Phone.signIn(phone: String, password: String, agree: Boolean = true) {
    type("手机号", phone)
    type("密码", password)
    if (agree) tap("我已阅读")
    tap("登录")
    settle(1500)
    assertTrue(texts().toString(), "我的订单" in texts())
}

/** Asks for a code and types the one that the backend stand-in printed for [target]. */
fun Phone.typeSentCode(target: String) {
    tap("获取验证码")
    settle(800)
    type("验证码", BackendLog.lastCode(target))
}

fun Phone.signOut() {
    tap("退出登录")
    settle(800)
}

val Phone.app get() = activity.application as DorronexApp

inline fun <reified T> Phone.api(): T = ApiClient.retrofit(app.tokenStore).create(T::class.java)

fun Phone.assertShows(text: String) = assertTrue("'$text' not in ${texts()}", texts().any { text in it })

/** The backend stand-in's log, where it prints the SMS and email codes it would send. */
object BackendLog {
    private val log = ByteArrayOutputStream()

    init {
        val out = System.out
        System.setOut(PrintStream(object : OutputStream() {
            override fun write(b: Int) = synchronized(log) { out.write(b); log.write(b) }
            override fun write(b: ByteArray, off: Int, len: Int) = synchronized(log) { out.write(b, off, len); log.write(b, off, len) }
        }, true))
    }

    fun lastCode(target: String): String = synchronized(log) {
        Regex("code for ${Regex.escape(target)} \\(\\w+\\): (\\d+)").findAll(log.toString()).last().groupValues[1]
    }
}
