package com.syronia.agentdock.runtime

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Wire payload describing the outcome of a shell command. The field names
 * are pinned here with @SerialName so kotlinx.serialization reads snake_case
 * without enabling a global naming strategy.
 */
@Serializable
data class ShellExecResult(
    @SerialName("exit_code") val exitCode: Int,
    val stdout: String,
    val stderr: String,
    @SerialName("timed_out") val timedOut: Boolean,
    @SerialName("stdout_truncated") val stdoutTruncated: Boolean,
    @SerialName("stderr_truncated") val stderrTruncated: Boolean,
)
