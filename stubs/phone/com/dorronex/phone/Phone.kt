/*
 * Stands in for the phone: Robolectric runs MainActivity and desktop Compose renders its content
 * headless. Phone starts the backend stand-in on the port of the app's api.baseUrl setting and
 * trusts its certificate; PhoneDriver reads one command a line from standard input and answers each.
 */
package com.dorronex.phone

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.activity.compose.ComposeContents
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runDesktopComposeUiTest
import com.dorronex.app.MainActivity
import com.dorronex.app.core.network.ApiConfig
import com.dorronex.standin.BackendStandIn
import java.io.File
import java.time.Duration
import java.net.URI
import javax.imageio.ImageIO
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@OptIn(ExperimentalTestApi::class)
class Phone(private val ui: ComposeUiTest, val activity: MainActivity) {

    /** Moves the main thread's clock and Compose's clock on together, for about [millis]. */
    fun settle(millis: Long = 300) {
        val end = System.currentTimeMillis() + millis
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            ui.mainClock.advanceTimeBy(50)
            Thread.sleep(20)
        } while (System.currentTimeMillis() < end)
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun tap(text: String) {
        val exact = ui.onAllNodes((hasText(text) or hasContentDescription(text)) and hasClickAction(), useUnmergedTree = false)
        val nodes = if (exact.fetchSemanticsNodes().isNotEmpty()) exact
        else ui.onAllNodes(hasText(text, substring = true) and hasClickAction())
        if (nodes.fetchSemanticsNodes().isNotEmpty()) {
            runCatching { nodes.onFirst().performScrollTo() }
            // A node below the screen that nothing scrolls (a tall sheet) is pressed by its action.
            runCatching { nodes.onFirst().performClick() }.onFailure { nodes.onFirst().performSemanticsAction(SemanticsActions.OnClick) }
        } else {
            // A label beside a checkbox or switch: tap the control in the same row.
            val label = ui.onAllNodes(hasText(text, substring = true), useUnmergedTree = true).fetchSemanticsNodes().firstOrNull()
            val middle = label?.boundsInRoot?.center?.y ?: error("no tappable node with text '$text'")
            val control = ui.onAllNodes(hasClickAction(), useUnmergedTree = true).fetchSemanticsNodes()
                .firstOrNull { it.boundsInRoot.top <= middle && it.boundsInRoot.bottom >= middle } ?: error("nothing to tap beside '$text'")
            ui.onNode(SemanticsMatcher("node ${control.id}") { it.id == control.id }, useUnmergedTree = true).performClick()
        }
        settle()
    }

    fun type(label: String, text: String) {
        val nodes = ui.onAllNodes(hasSetTextAction() and hasText(label, substring = true))
        check(nodes.fetchSemanticsNodes().isNotEmpty()) { "no field labelled '$label'" }
        runCatching { nodes.onFirst().performScrollTo() }
        nodes.onFirst().performTextReplacement(text)
        settle()
    }

    fun back() {
        activity.onBackPressed()
        settle()
    }

    fun texts(): List<String> {
        val out = mutableListOf<String>()
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { out += "[${it.text}]" }
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            if (node.config.getOrNull(SemanticsProperties.Role) == Role.Image) node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { out += "<$it>" }
            node.children.forEach(::walk)
        }
        ui.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::walk)
        return out.filter { it.isNotBlank() }.distinct()
    }

    fun shot(file: String) {
        ImageIO.write(ui.onAllNodes(isRoot()).onFirst().captureToImage().toAwtImage(), "png", File(file).absoluteFile.also { it.parentFile?.mkdirs() })
    }

    /** Opens a link as Android Compose does: a view intent, and no app to take it is an error. */
    private class AndroidUriHandler(private val activity: MainActivity) : UriHandler {
        override fun openUri(uri: String) = try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
        } catch (e: ActivityNotFoundException) {
            throw IllegalArgumentException("no app opens $uri", e)
        }
    }

    companion object {
        /** Starts the backend stand-in and the app, renders it, and hands the phone to [block]. */
        fun run(block: Phone.(BackendStandIn) -> Unit) {
            val backend = BackendStandIn(URI(ApiConfig.baseUrl).port).start()
            // The phone trusts the backend stand-in's own certificate, for the photos it serves over HTTPS.
            val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(BackendStandIn.keyStore()) }
            HttpsURLConnection.setDefaultSSLSocketFactory(SSLContext.getInstance("TLS").apply { init(null, trust.trustManagers, null) }.socketFactory)
            try {
                val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
                runDesktopComposeUiTest(width = 480, height = 1000) {
                    setContent {
                        CompositionLocalProvider(LocalContext provides activity, LocalUriHandler provides AndroidUriHandler(activity)) {
                            ComposeContents.of(activity)?.invoke()
                        }
                    }
                    Phone(this, activity).apply { settle(1000) }.block(backend)
                }
            } finally {
                backend.stop()
            }
        }
    }
}
