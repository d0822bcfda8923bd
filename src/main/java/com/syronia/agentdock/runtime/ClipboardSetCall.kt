/*
 * Serializable clipboard set request carrying text, with paste defaulting to false when absent.
 */
package com.syronia.agentdock.runtime

import kotlinx.serialization.Serializable

@Serializable
data class ClipboardSetCall(val text: String, val paste: Boolean = false)
