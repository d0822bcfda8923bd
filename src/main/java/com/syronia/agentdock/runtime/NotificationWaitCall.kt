/*
 * Serializable wait request mapping snake_case keys; absent keys yield a 30,000 ms timeout and a
 * null package name.
 */
package com.syronia.agentdock.runtime

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class NotificationWaitCall(
    @SerialName("timeout_ms")
    val timeoutMs: Long = 30_000L,
    @SerialName("package_name")
    val packageName: String? = null,
)
