/*
 * Serializable app record; packageName is encoded as package_name, while label and system keep
 * their property names.
 */
package com.syronia.agentdock.runtime

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AppEntry(
    @SerialName("package_name")
    val packageName: String,
    val label: String,
    val system: Boolean,
)
