package com.syronia.agentdock.runtime

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

data class ConnectionState(val phase: ConnectionPhase, val detail: String? = null)

/** Process-local state of the Nexus connection, read by the device screen and the service's notification. */
object ConnectionStatus {
    private val mutable = MutableStateFlow(ConnectionState(ConnectionPhase.UNPAIRED))
    val state: StateFlow<ConnectionState> = mutable.asStateFlow()

    fun update(phase: ConnectionPhase, detail: String? = null) {
        mutable.value = ConnectionState(phase, detail)
    }
}
