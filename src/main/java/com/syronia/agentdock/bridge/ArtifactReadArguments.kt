/*
 * Decodes a JSON argument object whose artifact_id, offset and max_bytes keys map onto camelCase
 * properties.
 */
package com.syronia.agentdock.bridge

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * With kotlinx serialization, artifact_id is required, while offset and max_bytes may be omitted
 * and then decode as zero.
 */
@Serializable
data class ArtifactReadArguments(
    @SerialName("artifact_id") val artifactId: String,
    val offset: Long = 0,
    @SerialName("max_bytes") val maxBytes: Int = 0,
)
