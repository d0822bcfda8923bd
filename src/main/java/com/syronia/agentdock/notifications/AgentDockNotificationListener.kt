package com.syronia.agentdock.notifications

import android.app.Notification
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import com.syronia.agentdock.runtime.NotificationEntry
import com.syronia.agentdock.runtime.NotificationListResult
import com.syronia.agentdock.runtime.NotificationWaitCall
import com.syronia.agentdock.runtime.NotificationWaitResult
import com.syronia.agentdock.runtime.RuntimeCapabilityStatus
import com.syronia.agentdock.runtime.ToolInvocationException
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

/** The notification access that notification.list and notification.wait read through. */
class AgentDockNotificationListener : NotificationListenerService() {
    override fun onListenerConnected() {
        super.onListenerConnected()
        connected = this
        RuntimeCapabilityStatus.setNotificationAccessEnabled(true)
    }

    override fun onListenerDisconnected() {
        if (connected === this) connected = null
        RuntimeCapabilityStatus.setNotificationAccessEnabled(false)
        super.onListenerDisconnected()
    }

    override fun onNotificationPosted(notification: StatusBarNotification) {
        posted.tryEmit(notification.toEntry())
    }

    companion object {
        private const val MAX_NOTIFICATIONS = 200

        @Volatile
        private var connected: AgentDockNotificationListener? = null

        private val posted = MutableSharedFlow<NotificationEntry>(extraBufferCapacity = 64)

        private fun requireListener() = connected
            ?: throw ToolInvocationException("NOTIFICATION_ACCESS_DISABLED", "notification access is not enabled", true)

        /** The notifications now showing, newest first. */
        fun list(): NotificationListResult {
            val entries = requireListener().activeNotifications.orEmpty()
                .sortedByDescending { it.postTime }
                .map { it.toEntry() }
            return NotificationListResult(entries.take(MAX_NOTIFICATIONS), entries.size > MAX_NOTIFICATIONS)
        }

        /** The next notification posted after the call, from the given package if one is named. */
        suspend fun wait(call: NotificationWaitCall): NotificationWaitResult {
            requireListener()
            val entry = withTimeoutOrNull(call.timeoutMs) {
                posted.first { call.packageName == null || it.packageName == call.packageName }
            } ?: throw ToolInvocationException("NOTIFICATION_TIMEOUT", "no notification arrived in time", true)
            return NotificationWaitResult(entry)
        }
    }
}

private fun StatusBarNotification.toEntry() = NotificationEntry(
    key = key,
    packageName = packageName,
    title = notification.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString(),
    text = notification.extras.getCharSequence(Notification.EXTRA_TEXT)?.toString(),
    postedAtMs = postTime,
    ongoing = isOngoing,
)
