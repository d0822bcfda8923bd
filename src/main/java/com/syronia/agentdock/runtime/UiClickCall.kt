/*
 * Serializable click arguments: a snapshot id and a UI node id, under snake_case keys.
 */
package com.syronia.agentdock.runtime

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class UiClickCall(
    @SerialName("snapshot_id")
    val snapshotId: String,
    @SerialName("ui_node_id")
    val nodeId: Int,
)
