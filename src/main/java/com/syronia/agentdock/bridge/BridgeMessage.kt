/*
 * Defines one serializable envelope shared by every bridge message; only type is required, and all
 * other fields default to null.
 */
package com.syronia.agentdock.bridge

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Four properties use snake_case JSON names via SerialName, while arguments and result hold raw
 * JsonElement trees, so this class fixes no schema for them.
 */
@Serializable
data class BridgeMessage(
    val type: String,
    @SerialName("request_id") val requestId: String? = null,
    val traceparent: String? = null,
    val tracestate: String? = null,
    val operation: String? = null,
    val arguments: JsonElement? = null,
    val result: JsonElement? = null,
    val error: RemoteError? = null,
    val hello: NodeHello? = null,
    @SerialName("protocol_version") val protocolVersion: String? = null,
    @SerialName("heartbeat_ms") val heartbeatMs: Int? = null,
    @SerialName("public_url") val publicUrl: String? = null
)
