/*
 * Scroll request fields mapped from JSON; only snapshot_id and ui_node_id have renamed keys.
 */
package com.syronia.agentdock.runtime

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UiScrollCall(
    @SerialName("snapshot_id")
    val snapshotId: String,
    @SerialName("ui_node_id")
    val nodeId: Int,
    val direction: String,
)
