package com.syronia.agentdock.accessibility

/**
 * Outcome the proxy activity reports for a pending launch.
 */
internal sealed interface ActivityLaunchSignal {
    data object Dispatched : ActivityLaunchSignal
    data class Error(val message: String) : ActivityLaunchSignal
}
