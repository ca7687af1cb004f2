/*
 * The warm palette, spacing steps and text styles shared by every screen.
 */
package com.dorronex.app.core.designsystem

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Shared colour constants. warmCard and warmLine also feed the warmCard modifier and SkeletonBlock
 * below.
 */
val warmBase = Color(0xFFFBF6EF)
val warmCard = Color(0xFFFFFFFF)
val warmLine = Color(0xFFE8DDCF)
val warmInk = Color(0xFF2B2118)
val warmInk2 = Color(0xFF6B5B4B)
val warmInk3 = Color(0xFF9C8C7B)
val warmAction = Color(0xFFD9622B)
val warmOrange = Color(0xFFF6B26B)
val warmOrangeSoft = Color(0xFFFCE7D2)
val warmIndigo = Color(0xFF4B55A8)
val warmTealInk = Color(0xFF1F6F66)

/**
 * Clipping first keeps later content inside the shape. The 1 dp warmLine border is drawn over the
 * warmCard background.
 */
fun Modifier.warmCard(shape: Shape): Modifier =
    clip(shape).background(warmCard, shape).border(1.dp, warmLine, shape)

object Spacing {
    val xs = 4.dp
    val s = 8.dp
    val m = 12.dp
    val l = 16.dp
    // The capital aliases repeat the lower-case steps. Without JvmName, s and S would both compile
    // to a getter named getS and clash on the JVM.
    @get:JvmName("getSmall")
    val S = s
    @get:JvmName("getMedium")
    val M = m
    @get:JvmName("getLarge")
    val L = l
}

/**
 * Sizes rise from 12 sp to 17 sp, and only the two titles are semibold.
 */
object DorronexType {
    val caption = TextStyle(fontSize = 12.sp, lineHeight = 17.sp)
    val body = TextStyle(fontSize = 15.sp, lineHeight = 22.sp)
    val cardTitle = TextStyle(fontSize = 16.sp, lineHeight = 22.sp, fontWeight = FontWeight.SemiBold)
    val navTitle = TextStyle(fontSize = 17.sp, lineHeight = 24.sp, fontWeight = FontWeight.SemiBold)
}

/** A flat placeholder shown while content loads. */
@Composable
fun SkeletonBlock(modifier: Modifier, shape: Shape = RectangleShape) {
    // Takes all its size from modifier; with no size given, the empty Box measures to zero.
    Box(modifier.background(warmLine, shape))
}
