/*
 * Serializable payload with one field, packageName, encoded under the key package_name.
 */
package com.syronia.agentdock.runtime

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AppLaunchCall(
    @SerialName("package_name")
    val packageName: String,
)
