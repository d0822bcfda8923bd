package com.syronia.agentdock.accessibility

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.view.accessibility.AccessibilityEvent
import com.syronia.agentdock.runtime.RuntimeCapabilityStatus
import java.util.concurrent.ConcurrentHashMap

/** The service that the ui, input, clipboard paste and screen tools act through. */
class AgentDockAccessibilityService : AccessibilityService() {
    override fun onServiceConnected() {
        super.onServiceConnected()
        AccessibilityServiceHolder.service = this
        RuntimeCapabilityStatus.setAccessibilityEnabled(true)
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent) {
        if (event.eventType != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return
        val packageName = event.packageName?.toString() ?: return
        val className = event.className?.toString() ?: return
        AccessibilityServiceHolder.recordWindowState(packageName, className)
    }

    override fun onInterrupt() = Unit

    override fun onUnbind(intent: Intent?): Boolean {
        disconnect()
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        disconnect()
        super.onDestroy()
    }

    private fun disconnect() {
        if (AccessibilityServiceHolder.service === this) {
            AccessibilityServiceHolder.service = null
            RuntimeCapabilityStatus.setAccessibilityEnabled(false)
        }
    }
}

/** The connected service, and the latest window-state class seen for each package. */
object AccessibilityServiceHolder {
    @Volatile
    var service: AgentDockAccessibilityService? = null

    private val activities = ConcurrentHashMap<String, String>()

    internal fun recordWindowState(packageName: String, className: String) {
        activities[packageName] = className
    }

    fun foregroundActivity(packageName: String?): String? = packageName?.let(activities::get)
}
