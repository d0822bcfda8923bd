/*
 * Carries a UI snapshot result as a serializable record, mapping snake_case JSON keys onto its
 * fields.
 */
package com.syronia.agentdock.runtime

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only packageName has a default, so input missing package_name decodes as null, while every other
 * key is required.
 */
@Serializable
data class UiSnapshotResult(
    @SerialName("snapshot_id") val snapshotId: String,
    @SerialName("package_name") val packageName: String? = null,
    @SerialName("window_id") val windowId: Int,
    val truncated: Boolean,
    val nodes: List<UiNode>,
)
