/*
 * Stand-in for Android Compose's LocalContext, which desktop Compose lacks: the host provides the
 * activity that shows the content.
 */
package androidx.compose.ui.platform

import android.content.Context
import androidx.compose.runtime.staticCompositionLocalOf

val LocalContext = staticCompositionLocalOf<Context> { error("LocalContext is not provided") }
