/*
 * Holds long-press arguments: point x, y and duration_ms, which defaults to 600 when absent.
 */
package com.syronia.agentdock.runtime

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class InputLongPressCall(
    val x: Int,
    val y: Int,
    @SerialName("duration_ms") val durationMs: Long = 600L
)
