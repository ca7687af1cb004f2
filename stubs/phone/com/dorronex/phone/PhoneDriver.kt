/*
 * Stands in for the phone's touch screen: reads commands from standard input, one a line, and
 * answers each. Started by the README's run command.
 *   tap <text> | type <label> = <text> | back | wait <ms> | shot <file.png> | texts | quit
 */
package com.dorronex.phone

import kotlin.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PhoneDriver {
    // A session lasts as long as the user types: no time limit on the test body that runs it.
    init { System.setProperty("kotlinx.coroutines.test.default_timeout", Duration.INFINITE.toString()) }

    @Test
    fun drive() = Phone.run { backend ->
        println("[phone] app started, backend at ${backend.baseUrl}")
        println(texts().joinToString(" | "))
        val input = System.`in`.bufferedReader()
        while (true) {
            print("> ")
            System.out.flush()
            val line = input.readLine()?.trim() ?: break
            val command = line.substringBefore(' ')
            val rest = line.substringAfter(' ', "").trim()
            val answer = runCatching {
                when (command) {
                    "tap" -> tap(rest).let { texts().joinToString(" | ") }
                    "type" -> type(rest.substringBefore('=').trim(), rest.substringAfter('=', "").trim()).let { "ok" }
                    "back" -> back().let { texts().joinToString(" | ") }
                    "wait" -> settle(rest.toLongOrNull() ?: 1000).let { texts().joinToString(" | ") }
                    "shot" -> shot(rest).let { "saved $rest" }
                    "texts" -> texts().joinToString(" | ")
                    "quit" -> return@run
                    "" -> ""
                    else -> "unknown command; use tap, type, back, wait, shot, texts, quit"
                }
            }.getOrElse { "error: ${it.message}" }
            println(answer)
        }
    }
}
