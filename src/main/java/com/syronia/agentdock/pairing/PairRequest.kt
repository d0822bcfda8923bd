/*
 * Serializable pairing payload of code, name and deviceId, whose serialized key is device_id.
 */
package com.syronia.agentdock.pairing

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PairRequest(
    val code: String,
    @SerialName("device_id")
    val deviceId: String,
    val name: String,
)
