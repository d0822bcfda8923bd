/*
 * Serializable payload describing a node's identity, platform, protocol version, capabilities,
 * tools and UI resources.
 */
package com.syronia.agentdock.bridge

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Multi-word properties map to snake_case JSON keys, and every field is required because none has
 * a default.
 */
@Serializable
data class NodeHello(
    @SerialName("device_id") val deviceId: String,
    val version: String,
    @SerialName("protocol_version") val protocolVersion: String,
    val os: String,
    val arch: String,
    val capabilities: List<String>,
    @SerialName("bridge_capabilities") val bridgeCapabilities: List<String>,
    @SerialName("tool_contract_hash") val toolContractHash: String,
    val tools: List<ToolDescriptor>,
    @SerialName("ui_resources") val uiResources: List<UiResourceCapability>,
)
