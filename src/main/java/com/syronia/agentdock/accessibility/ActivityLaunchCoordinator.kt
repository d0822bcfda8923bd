package com.syronia.agentdock.accessibility

import android.content.Intent
import java.util.UUID
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CompletableDeferred

/**
 * Coordinates one foreground Activity launch through the app's proxy activity.
 *
 * Only one request may be active at a time; the proxy looks up the stored
 * Intent by token and reports the outcome back through [complete].
 */
internal object ActivityLaunchCoordinator {
    private val pending = AtomicReference<PendingActivityLaunch?>(null)

    fun begin(target: Intent): PendingActivityLaunch {
        // The target is copied, so later changes to the caller's Intent do not reach the stored
        // request.
        val request = PendingActivityLaunch(
            token = UUID.randomUUID().toString(),
            target = Intent(target),
            result = CompletableDeferred()
        )
        // Throws IllegalStateException while another request is pending. The slot stays taken
        // until complete or cancel clears it.
        check(pending.compareAndSet(null, request)) {
            "an activity launch request is already active"
        }
        return request
    }

    fun isCurrent(token: String): Boolean {
        // An empty token never matches, so a proxy started without the extra is always rejected.
        return token.isNotEmpty() && pending.get()?.token == token
    }

    fun target(token: String): Intent? {
        val request = pending.get() ?: return null
        // Returns a copy so the proxy cannot modify the stored Intent.
        return if (request.token == token) Intent(request.target) else null
    }

    fun complete(token: String, signal: ActivityLaunchSignal) {
        val request = pending.get() ?: return
        // Only the call that clears the slot resolves the result, so complete and cancel never
        // both act on one request.
        if (request.token != token || !pending.compareAndSet(request, null)) return
        request.result.complete(signal)
    }

    fun cancel(request: PendingActivityLaunch) {
        if (pending.compareAndSet(request, null)) request.result.cancel()
    }
}
