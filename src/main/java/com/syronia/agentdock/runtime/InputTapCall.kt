/*
 * Holds tap arguments: a single x, y point, with both keys required.
 */
package com.syronia.agentdock.runtime

import kotlinx.serialization.Serializable

@Serializable
data class InputTapCall(val x: Int, val y: Int)
