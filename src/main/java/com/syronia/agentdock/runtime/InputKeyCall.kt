package com.syronia.agentdock.runtime

import kotlinx.serialization.Serializable

/**
 * The key's name, such as back, home, recents, notifications, volume_up, volume_down or enter.
 */
@Serializable
data class InputKeyCall(val key: String)
