/*
 * Carries screen-on and locked flags; screenOn serializes under the key screen_on.
 */
package com.syronia.agentdock.runtime

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class DeviceWakeResult(
    @SerialName("screen_on") val screenOn: Boolean,
    val locked: Boolean,
)
