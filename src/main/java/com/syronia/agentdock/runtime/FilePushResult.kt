/*
 * Serializable reply wrapping a single FileEntry, encoded under the JSON key file.
 */
package com.syronia.agentdock.runtime

import kotlinx.serialization.Serializable

@Serializable
data class FilePushResult(
    val file: FileEntry
)
