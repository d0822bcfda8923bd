/*
 * Holds swipe arguments read from snake_case keys: a start point, an end point and a duration.
 */
package com.syronia.agentdock.runtime

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * If duration_ms is absent from the input, it decodes as 300.
 */
@Serializable
data class InputSwipeCall(
    @SerialName("start_x") val startX: Int,
    @SerialName("start_y") val startY: Int,
    @SerialName("end_x") val endX: Int,
    @SerialName("end_y") val endY: Int,
    @SerialName("duration_ms") val durationMs: Long = 300L
)
