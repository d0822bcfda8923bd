package com.syronia.agentdock.accessibility

import android.content.res.Configuration
import com.syronia.agentdock.runtime.UiBounds

/**
 * Bounds with their edges in order, so a rect reported inverted still has left <= right and
 * top <= bottom.
 */
fun normalizeUiBounds(left: Int, top: Int, right: Int, bottom: Int): UiBounds =
    UiBounds(minOf(left, right), minOf(top, bottom), maxOf(left, right), maxOf(top, bottom))

fun orientationName(orientation: Int): String = when (orientation) {
    Configuration.ORIENTATION_PORTRAIT -> "portrait"
    Configuration.ORIENTATION_LANDSCAPE -> "landscape"
    else -> "unknown"
}
