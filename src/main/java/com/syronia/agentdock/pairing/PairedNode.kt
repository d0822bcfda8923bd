/*
 * Serializable node record, nested in PairResponse, holding only its id.
 */
package com.syronia.agentdock.pairing

import kotlinx.serialization.Serializable

@Serializable
data class PairedNode(
    val id: String,
)
