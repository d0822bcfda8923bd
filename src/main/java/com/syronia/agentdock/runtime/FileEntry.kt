package com.syronia.agentdock.runtime

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A file this app created; fileId is "<collection prefix>:<MediaStore id>", as file.pull and
 * file.delete take it back.
 */
@Serializable
data class FileEntry(
    @SerialName("file_id") val fileId: String,
    val name: String,
    @SerialName("mime_type") val mimeType: String,
    @SerialName("size_bytes") val sizeBytes: Long,
    @SerialName("relative_path") val relativePath: String,
    @SerialName("modified_at_ms") val modifiedAtMs: Long,
)
