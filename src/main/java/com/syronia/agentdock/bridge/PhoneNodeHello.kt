/*
 * Assembles the hello payload for this Android device from its stored identity and phone tool
 * catalog.
 */
package com.syronia.agentdock.bridge

import android.os.Build
import com.syronia.agentdock.runtime.PhoneToolCatalog
import com.syronia.agentdock.storage.DeviceIdentityStore

/**
 * arch falls back to "unknown" when no ABI is listed; the contract hash covers exactly the
 * descriptors sent.
 */
fun phoneNodeHello(
    identity: DeviceIdentityStore,
    tools: PhoneToolCatalog,
): NodeHello = NodeHello(
    deviceId = identity.deviceId,
    version = "0.1.1",
    protocolVersion = CONNECTION_PROTOCOL_VERSION,
    os = "android",
    arch = Build.SUPPORTED_ABIS.firstOrNull().orEmpty().ifBlank { "unknown" },
    capabilities = tools.capabilities,
    bridgeCapabilities = listOf(CAPABILITY_NEGOTIATION, CAPABILITY_ARTIFACT_READ),
    toolContractHash = ToolContractHasher.hash(tools.descriptors),
    tools = tools.descriptors,
    uiResources = emptyList(),
)
