/*
 * Wraps a single URL in a serializable object keyed "url".
 */
package com.syronia.agentdock.runtime

import kotlinx.serialization.Serializable

@Serializable
data class UrlOpenCall(val url: String)
