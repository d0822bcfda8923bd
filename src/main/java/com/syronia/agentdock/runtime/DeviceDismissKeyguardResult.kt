/*
 * Carries an outcome string with screen-on, locked and credential-required flags; two fields
 * serialize under snake_case keys.
 */
package com.syronia.agentdock.runtime

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class DeviceDismissKeyguardResult(
    val outcome: String,
    @SerialName("screen_on") val screenOn: Boolean,
    val locked: Boolean,
    @SerialName("credential_required") val credentialRequired: Boolean,
)
