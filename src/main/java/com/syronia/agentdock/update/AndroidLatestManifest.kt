/*
 * Serializable form of the JSON release manifest; its snake_case keys map onto the version name
 * and code.
 */
package com.syronia.agentdock.update

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class AndroidLatestManifest(
    @SerialName("version_name") val versionName: String,
    @SerialName("version_code") val versionCode: Int,
)
