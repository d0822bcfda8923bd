/*
 * Outcomes that a pending keyguard-dismiss request's deferred can complete with.
 */
package com.syronia.agentdock.accessibility

internal sealed interface KeyguardDismissSignal {
    data object Dismissed : KeyguardDismissSignal
    data object Cancelled : KeyguardDismissSignal
    data object Error : KeyguardDismissSignal
}
