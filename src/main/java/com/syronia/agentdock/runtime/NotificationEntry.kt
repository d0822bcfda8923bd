package com.syronia.agentdock.runtime

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class NotificationEntry(
    val key: String,
    @SerialName("package_name") val packageName: String,
    val title: String? = null,
    val text: String? = null,
    @SerialName("posted_at_ms") val postedAtMs: Long,
    val ongoing: Boolean,
)
