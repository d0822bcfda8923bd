package com.syronia.agentdock.runtime

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FilePullResult(
    val file: FileEntry,
    @SerialName("data_base64") val dataBase64: String,
)
