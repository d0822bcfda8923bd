/*
 * Starts the one pending launch held by ActivityLaunchCoordinator from an activity context.
 * onCreate checks the token from the Intent extra and stores a weak reference to itself in a
 * shared slot. onPostResume then gets a copy of the target, calls startActivity once, reports
 * Dispatched or Error through the coordinator and finishes. finishRequest lets other code finish
 * the proxy that holds a given token.
 */
package com.syronia.agentdock.accessibility

import android.app.Activity
import android.os.Bundle
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicReference

/**
 * Proxy Activity that starts the pending launch from [ActivityLaunchCoordinator].
 *
 * It reads the request token from its Intent, starts the coordinator's stored
 * target once, reports the outcome and finishes.
 */
class ActivityLaunchProxyActivity : Activity() {
    private var requestToken: String = ""
    private var launched = false
    private var activeReference: WeakReference<ActivityLaunchProxyActivity>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestToken = intent.getStringExtra(EXTRA_REQUEST_TOKEN).orEmpty()
        // A missing or stale token finishes at once without registering, so finishRequest cannot
        // reach this instance.
        if (!ActivityLaunchCoordinator.isCurrent(requestToken)) {
            finish()
            return
        }
        val reference = WeakReference(this)
        activeReference = reference
        active.set(reference)
    }

    // Start from onPostResume, once the activity is fully resumed.
    override fun onPostResume() {
        super.onPostResume()
        if (launched || !ActivityLaunchCoordinator.isCurrent(requestToken)) return
        // Set before starting, so a later resume cannot start the target a second time.
        launched = true
        val target = ActivityLaunchCoordinator.target(requestToken)
        if (target == null) {
            finishWith(ActivityLaunchSignal.Error("launch target is unavailable"))
            return
        }
        try {
            startActivity(target)
            finishWith(ActivityLaunchSignal.Dispatched)
        } catch (error: RuntimeException) {
            finishWith(ActivityLaunchSignal.Error(error.message.orEmpty()))
        }
    }

    override fun onDestroy() {
        // compareAndSet clears the slot only while it still holds this instance's reference, so a
        // newer proxy stays registered.
        activeReference?.let { active.compareAndSet(it, null) }
        super.onDestroy()
    }

    private fun finishWith(signal: ActivityLaunchSignal) {
        ActivityLaunchCoordinator.complete(requestToken, signal)
        finish()
    }

    companion object {
        const val EXTRA_REQUEST_TOKEN = "request_token"

        private val active = AtomicReference<WeakReference<ActivityLaunchProxyActivity>?>(null)

        fun finishRequest(token: String) {
            val starter = active.get()?.get() ?: return
            if (starter.requestToken == token) starter.finish()
        }
    }
}
