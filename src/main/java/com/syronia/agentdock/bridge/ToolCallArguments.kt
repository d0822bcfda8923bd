package com.syronia.agentdock.bridge

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Arguments of a tool.call operation: the tool's name and its own arguments, an empty object when
 * absent.
 */
@Serializable
data class ToolCallArguments(
    val tool: String,
    val arguments: JsonElement = JsonObject(emptyMap()),
)
