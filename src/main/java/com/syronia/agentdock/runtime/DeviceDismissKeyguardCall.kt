/*
 * Serializable keyguard dismiss request whose timeout_ms key defaults to 15000 when absent.
 */
package com.syronia.agentdock.runtime

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DeviceDismissKeyguardCall(
    @SerialName("timeout_ms") val timeoutMs: Long = 15000,
)
