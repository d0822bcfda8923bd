/*
 * Holds a UI resource's uri, contract and MIME type as a kotlinx-serializable record.
 */
package com.syronia.agentdock.bridge

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UiResourceCapability(
    val uri: String,
    val contract: String,
    @SerialName("mime_type") val mimeType: String,
)
