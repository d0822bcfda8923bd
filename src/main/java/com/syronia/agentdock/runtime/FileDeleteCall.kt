/*
 * Carries one file identifier, serialized under the JSON key file_id.
 */
package com.syronia.agentdock.runtime

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class FileDeleteCall(
    @SerialName("file_id") val fileId: String,
)
