/*
 * Long-click target: a snapshot id and a node id, read from snake_case JSON keys.
 */
package com.syronia.agentdock.runtime

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UiLongClickCall(
    @SerialName("snapshot_id")
    val snapshotId: String,
    @SerialName("ui_node_id")
    val nodeId: Int,
)
