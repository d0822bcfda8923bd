package com.syronia.agentdock.runtime

data class RuntimeCapabilitySnapshot(
    val accessibilityEnabled: Boolean = false,
    val notificationAccessEnabled: Boolean = false,
)
