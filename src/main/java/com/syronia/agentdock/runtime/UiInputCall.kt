/*
 * Serializable text-input arguments: a snapshot id, a UI node id and the text, under snake_case
 * serialized keys.
 */
package com.syronia.agentdock.runtime

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class UiInputCall(
    @SerialName("snapshot_id")
    val snapshotId: String,
    @SerialName("ui_node_id")
    val nodeId: Int,
    @SerialName("text")
    val text: String,
)
