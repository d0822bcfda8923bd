/*
 * Keeps one process-wide capability snapshot in a state flow that observers read, while each
 * setter swaps in a copy with one flag changed.
 */
package com.syronia.agentdock.runtime

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** Process-local runtime capability status. */
object RuntimeCapabilityStatus {
    private val mutable = MutableStateFlow(RuntimeCapabilitySnapshot())
    val state: StateFlow<RuntimeCapabilitySnapshot> = mutable.asStateFlow()

    fun setAccessibilityEnabled(enabled: Boolean) {
        // update reruns the copy if another thread changed the value meanwhile, so concurrent
        // setters don't lose each other's flag.
        mutable.update { it.copy(accessibilityEnabled = enabled) }
    }

    fun setNotificationAccessEnabled(enabled: Boolean) {
        mutable.update { it.copy(notificationAccessEnabled = enabled) }
    }
}
