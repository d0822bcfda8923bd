/*
 * Holds at most one keyguard-dismiss request at a time in an atomic slot. begin throws
 * IllegalStateException while another request is pending. complete acts only when the token
 * matches and clearing the slot succeeds, and cancel also clears it through compareAndSet. Because
 * of this, each request's deferred is completed or cancelled at most once.
 */
package com.syronia.agentdock.accessibility

import java.util.UUID
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CompletableDeferred

/** Tracks the single pending keyguard-dismiss request. */
internal object KeyguardDismissCoordinator {
    private val pending = AtomicReference<PendingKeyguardDismiss?>(null)

    fun begin(): PendingKeyguardDismiss {
        val request = PendingKeyguardDismiss(
            token = UUID.randomUUID().toString(),
            result = CompletableDeferred()
        )
        check(pending.compareAndSet(null, request)) {
            "a keyguard dismiss request is already active"
        }
        return request
    }

    fun isCurrent(token: String): Boolean = token.isNotEmpty() && pending.get()?.token == token

    fun complete(token: String, signal: KeyguardDismissSignal) {
        val request = pending.get() ?: return
        if (request.token == token && pending.compareAndSet(request, null)) {
            request.result.complete(signal)
        }
    }

    fun cancel(request: PendingKeyguardDismiss) {
        if (pending.compareAndSet(request, null)) request.result.cancel()
    }
}
