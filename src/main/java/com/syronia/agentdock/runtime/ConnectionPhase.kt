/*
 * Lists the four connection phases: unpaired, connecting, online and disconnected.
 */
package com.syronia.agentdock.runtime

enum class ConnectionPhase {
    UNPAIRED,
    CONNECTING,
    ONLINE,
    DISCONNECTED,
}
