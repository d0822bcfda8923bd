/*
 * Serializable payload wrapping exactly one notification entry.
 */
package com.syronia.agentdock.runtime

import kotlinx.serialization.Serializable

@Serializable
data class NotificationWaitResult(
    val notification: NotificationEntry,
)
