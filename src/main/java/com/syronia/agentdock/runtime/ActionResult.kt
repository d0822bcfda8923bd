/*
 * Serializable result holding just a success flag, encoded under the key success.
 */
package com.syronia.agentdock.runtime

import kotlinx.serialization.Serializable

@Serializable
data class ActionResult(val success: Boolean)
