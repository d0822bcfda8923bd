package com.syronia.agentdock.runtime

import kotlinx.serialization.json.JsonObject

/**
 * A tool failure that reaches the Nexus as a tool.error with this code, retryable flag and details.
 */
open class ToolInvocationException(
    val code: String,
    override val message: String,
    val retryable: Boolean = false,
    val details: JsonObject? = null,
) : Exception(message)
