/*
 * Serializable request carrying one file's name, MIME type and Base64-encoded content.
 */
package com.syronia.agentdock.runtime

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName maps the JSON keys mime_type and data_base64 onto camelCase properties.
 */
@Serializable
data class FilePushCall(
    val name: String,
    @SerialName("mime_type") val mimeType: String,
    @SerialName("data_base64") val dataBase64: String
)
