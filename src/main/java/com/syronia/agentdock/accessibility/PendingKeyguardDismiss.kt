/*
 * Pairs a keyguard-dismiss token with the deferred outcome that callers await.
 */
package com.syronia.agentdock.accessibility

import kotlinx.coroutines.CompletableDeferred

internal data class PendingKeyguardDismiss(
    val token: String,
    val result: CompletableDeferred<KeyguardDismissSignal>
)
