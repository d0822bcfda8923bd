/*
 * Pairing result carrying the paired node and a token stored under the key device_token.
 */
package com.syronia.agentdock.pairing

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PairResponse(
    val node: PairedNode,
    @SerialName("device_token")
    val deviceToken: String,
)
