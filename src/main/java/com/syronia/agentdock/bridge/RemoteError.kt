package com.syronia.agentdock.bridge

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * The error of a tool.error message; category is "validation" for INVALID_ARGUMENTS and absent
 * otherwise.
 */
@Serializable
data class RemoteError(
    val code: String,
    val message: String,
    val category: String? = null,
    val retryable: Boolean = false,
    val details: JsonObject? = null,
)
