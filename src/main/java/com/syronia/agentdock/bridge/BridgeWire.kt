/*
 * Holds the bridge protocol's version, operation, capability and message-type strings, and the
 * JSON codec shared by its payloads.
 */
package com.syronia.agentdock.bridge

import kotlinx.serialization.json.Json

const val CONNECTION_PROTOCOL_VERSION = "2"
const val OPERATION_TOOL_CALL = "tool.call"
const val OPERATION_ARTIFACT_READ = "artifact.read"

const val CAPABILITY_NEGOTIATION = "bridge.capabilities.v1"
const val CAPABILITY_ARTIFACT_READ = "bridge.artifact.read.v1"

const val MESSAGE_NODE_HELLO = "node.hello"
const val MESSAGE_NODE_READY = "node.ready"
const val MESSAGE_NODE_HEARTBEAT = "node.heartbeat"
const val MESSAGE_TOOL_INVOKE = "tool.invoke"
const val MESSAGE_TOOL_RESULT = "tool.result"
const val MESSAGE_TOOL_CANCEL = "tool.cancel"
const val MESSAGE_TOOL_ERROR = "tool.error"

/**
 * Decoding skips unknown keys instead of failing; encoding leaves null and default-valued
 * properties out of the output.
 */
val BridgeJson = Json {
    ignoreUnknownKeys = true
    explicitNulls = false
    encodeDefaults = false
}
