/*
 * Serializable payload pairing a list of notification entries with a truncation flag.
 */
package com.syronia.agentdock.runtime

import kotlinx.serialization.Serializable

@Serializable
data class NotificationListResult(
    val notifications: List<NotificationEntry>,
    val truncated: Boolean,
)
