/*
 * Holds a snapshot of device and screen state, serialized by kotlinx.serialization under
 * snake_case JSON keys.
 */
package com.syronia.agentdock.runtime

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Fields that default to null may be left out of decoded JSON; every other field is required.
 */
@Serializable
data class UiStateResult(
    @SerialName("accessibility_enabled") val accessibilityEnabled: Boolean,
    @SerialName("package_name") val packageName: String? = null,
    @SerialName("activity_name") val activityName: String? = null,
    @SerialName("screen_on") val screenOn: Boolean,
    val locked: Boolean,
    @SerialName("keyboard_visible") val keyboardVisible: Boolean,
    val orientation: String,
    val focused: FocusedElement? = null
)
