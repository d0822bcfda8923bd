/*
 * Serializable rectangle of four integer edges: left, top, right, bottom.
 */
package com.syronia.agentdock.runtime

import kotlinx.serialization.Serializable

@Serializable
data class UiBounds(
    val left: Int,
    val top: Int,
    val right: Int,
    val bottom: Int,
)
