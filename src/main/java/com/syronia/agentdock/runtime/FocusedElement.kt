package com.syronia.agentdock.runtime

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The input-focused element; textPreview is null for password fields and hint text.
 */
@Serializable
data class FocusedElement(
    @SerialName("class_name") val className: String? = null,
    @SerialName("resource_id") val resourceId: String? = null,
    @SerialName("text_preview") val textPreview: String? = null,
    val editable: Boolean,
    val sensitive: Boolean,
    val bounds: UiBounds,
)
