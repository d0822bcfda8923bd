package com.syronia.agentdock.runtime

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The command runs under sh -c through Shizuku; a missing timeout_ms means 30,000 ms.
 */
@Serializable
data class ShellExecCall(
    val command: String,
    @SerialName("timeout_ms") val timeoutMs: Long = 30_000L,
)
