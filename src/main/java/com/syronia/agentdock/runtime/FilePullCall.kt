package com.syronia.agentdock.runtime

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FilePullCall(
    @SerialName("file_id") val fileId: String,
)
