/*
 * Private enum: voice calls need the microphone permission, while video calls need both microphone
 * and camera.
 */
package com.dorronex.app.feature.order

import android.Manifest

private enum class OrderCallMode(val permissions: List<String>) {
    VOICE(listOf(Manifest.permission.RECORD_AUDIO)),
    VIDEO(listOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)),
}
