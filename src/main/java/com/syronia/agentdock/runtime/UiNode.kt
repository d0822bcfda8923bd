/*
 * Holds one UI element as serializable data: the parent id and child id list link nodes into a
 * tree by integer id, not by object reference, and SerialName maps fields to snake_case JSON keys.
 */
package com.syronia.agentdock.runtime

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only the nullable strings and parentId have defaults, so they may be missing from JSON;
 * children, bounds and every flag must be present or decoding fails.
 */
@Serializable
data class UiNode(
    @SerialName("node_id") val nodeId: Int,
    @SerialName("parent_id") val parentId: Int? = null,
    val children: List<Int>,
    val text: String? = null,
    @SerialName("content_description") val contentDescription: String? = null,
    @SerialName("class_name") val className: String? = null,
    @SerialName("view_id") val viewId: String? = null,
    @SerialName("package_name") val packageName: String? = null,
    val bounds: UiBounds,
    val clickable: Boolean,
    val editable: Boolean,
    val scrollable: Boolean,
    val enabled: Boolean,
    val selected: Boolean,
    val focused: Boolean,
    val checked: Boolean,
    val password: Boolean,
)
