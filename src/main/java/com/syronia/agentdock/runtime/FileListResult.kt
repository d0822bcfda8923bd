/*
 * Serializable reply holding file entries plus a flag saying whether the list is truncated.
 */
package com.syronia.agentdock.runtime

import kotlinx.serialization.Serializable

@Serializable
data class FileListResult(
    val files: List<FileEntry>,
    val truncated: Boolean
)
