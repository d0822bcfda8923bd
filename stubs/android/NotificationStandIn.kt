// Stand-in for Android's delivery of notifications to a NotificationListenerService, which
// Robolectric leaves out. Registered as shadows by the start: what the app posts through
// NotificationManager reaches the listener that has access, through onNotificationPosted and
// through its active notifications, as on a phone.
package com.syronia.agentdock.stubs

import android.app.Notification
import android.app.NotificationManager
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowNotificationListenerService
import org.robolectric.shadows.ShadowNotificationManager

@Implements(NotificationManager::class)
class NotificationManagerStandIn : ShadowNotificationManager() {
    @Implementation
    override fun notify(tag: String?, id: Int, notification: Notification) {
        super.notify(tag, id, notification)
        listener?.onNotificationPosted(activeNotifications.first { it.tag == tag && it.id == id })
    }

    companion object {
        /** The listener that the user has given notification access. */
        @Volatile
        var listener: NotificationListenerService? = null
    }
}

@Implements(NotificationListenerService::class)
class NotificationListenerStandIn : ShadowNotificationListenerService() {
    @Implementation
    override fun getActiveNotifications(keys: Array<out String>?, trim: Int): Array<StatusBarNotification> =
        Shadow.extract<ShadowNotificationManager>(
            RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java),
        ).activeNotifications
}
