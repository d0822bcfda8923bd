/*
 * Serializable description of one tool. Only name and inputSchema are required; the other fields
 * are optional, and meta maps to the JSON key "_meta".
 */
package com.syronia.agentdock.bridge

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class ToolDescriptor(
    val name: String,
    val title: String? = null,
    val description: String? = null,
    val inputSchema: JsonObject,
    val outputSchema: JsonObject? = null,
    @SerialName("_meta")
    val meta: JsonObject? = null,
    val annotations: JsonObject? = null,
)
