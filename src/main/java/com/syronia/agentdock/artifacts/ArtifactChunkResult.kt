/*
 * Declares a kotlinx.serialization record that describes a stored artifact and carries one
 * base64-encoded slice of its data, along with offset and end-of-data fields for reading it in
 * pieces.
 */
package com.syronia.agentdock.artifacts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName maps the camelCase properties to snake_case JSON keys, while properties without it,
 * such as filename, width and eof, keep their own names as keys.
 */
@Serializable
data class ArtifactChunkResult(
    @SerialName("artifact_id")
    val artifactId: String,
    val filename: String,
    @SerialName("mime_type")
    val mimeType: String,
    @SerialName("size_bytes")
    val sizeBytes: Long,
    val sha256: String,
    @SerialName("created_at")
    val createdAt: String,
    @SerialName("expires_at")
    val expiresAt: String,
    val width: Int,
    val height: Int,
    val offset: Long,
    @SerialName("next_offset")
    val nextOffset: Long,
    @SerialName("data_base64")
    val dataBase64: String,
    val eof: Boolean,
)
