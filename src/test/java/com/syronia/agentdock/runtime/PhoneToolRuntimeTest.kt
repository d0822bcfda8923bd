package com.syronia.agentdock.runtime

import android.app.Application
import android.app.KeyguardManager
import android.app.Notification
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.service.notification.StatusBarNotification
import androidx.test.core.app.ApplicationProvider
import com.syronia.agentdock.ToolCalls
import com.syronia.agentdock.notifications.AgentDockNotificationListener
import com.syronia.agentdock.stubs.MediaStoreStandIn
import com.syronia.agentdock.stubs.ShizukuServerStandIn
import android.os.Process
import android.os.UserHandle
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import rikka.shizuku.Shizuku

@RunWith(RobolectricTestRunner::class)
class PhoneToolRuntimeTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val tools = ToolCalls()

    @Test
    fun deviceStatusReportsBatteryAndCapabilities() {
        app.sendStickyBroadcast(
            Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 40).putExtra(BatteryManager.EXTRA_SCALE, 80)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING),
        )
        val status = tools.call("device.status")
        assertEquals(50, status["battery_level_percent"]!!.jsonPrimitive.int)
        assertTrue(status["charging"]!!.jsonPrimitive.boolean)
        assertTrue("files" in status["capabilities"]!!.jsonArray.map { it.jsonPrimitive.content })
    }

    @Test
    fun appsAreListedAndLaunchedThroughTheProxyActivity() {
        val mail = ComponentName("com.example.mail", "com.example.mail.Inbox")
        shadowOf(app.packageManager).apply {
            addActivityIfNotPresent(mail)
            addIntentFilterForActivity(mail, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        val apps = tools.call("app.list")["apps"]!!.jsonArray.map { it.jsonObject["package_name"]!!.jsonPrimitive.content }
        assertEquals(listOf("com.example.mail"), apps)

        val launched = tools.call("app.launch", """{"package_name":"com.example.mail"}""") {
            // Android's part: the proxy activity that the runtime asked for is created.
            shadowOf(app).nextStartedActivity?.let { Robolectric.buildActivity(Class.forName(it.component!!.className) as Class<android.app.Activity>, it).setup() }
        }
        assertTrue(launched["success"]!!.jsonPrimitive.boolean)
        tools.assertFails("INVALID_REQUEST", "app.launch", """{"package_name":"not a package"}""")
    }

    @Test
    fun filesArePushedListedPulledAndDeleted() {
        Robolectric.buildContentProvider(MediaStoreStandIn::class.java).create("media")
        val pushed = tools.call("file.push", """{"name":"notes.txt","mime_type":"text/plain","data_base64":"aGVsbG8="}""")
        val fileId = pushed["file"]!!.jsonObject["file_id"]!!.jsonPrimitive.content
        assertTrue(fileId.startsWith("download:"))
        assertEquals(listOf(fileId), tools.call("file.list")["files"]!!.jsonArray.map { it.jsonObject["file_id"]!!.jsonPrimitive.content })
        assertEquals("aGVsbG8=", tools.call("file.pull", """{"file_id":"$fileId"}""")["data_base64"]!!.jsonPrimitive.content)
        tools.call("file.delete", """{"file_id":"$fileId"}""")
        tools.assertFails("FILE_NOT_FOUND", "file.pull", """{"file_id":"$fileId"}""")
        tools.assertFails("INVALID_REQUEST", "file.pull", """{"file_id":"image:0"}""")
        tools.assertFails("INVALID_REQUEST", "file.push", """{"name":"a","mime_type":"text/plain","data_base64":"%%"}""")
        tools.assertFails("INVALID_REQUEST", "file.push", """{"name":"../x","mime_type":"text/plain","data_base64":"aGk="}""")
        tools.assertFails("INVALID_REQUEST", "file.push", """{"name":"x","mime_type":"not a type","data_base64":"aGk="}""")
        val tooLarge = java.util.Base64.getEncoder().encodeToString(ByteArray(2 * 1024 * 1024 + 1))
        tools.assertFails("FILE_TOO_LARGE", "file.push", """{"name":"a","mime_type":"text/plain","data_base64":"$tooLarge"}""")
    }

    @Test
    fun notificationsAreListedAndAwaited() {
        tools.assertFails("NOTIFICATION_ACCESS_DISABLED", "notification.list")
        val listener = Robolectric.buildService(AgentDockNotificationListener::class.java).create().get()
        listener.onListenerConnected()
        val notification = Notification.Builder(app, "chat").setContentTitle("Ann").setContentText("hi").build()
        shadowOf(listener).addActiveNotification("com.example.chat", 1, notification)
        val listed = tools.call("notification.list")["notifications"]!!.jsonArray.single().jsonObject
        assertEquals("Ann", listed["title"]!!.jsonPrimitive.content)

        var posted = false
        val waited = tools.call("notification.wait", """{"package_name":"com.example.chat","timeout_ms":5000}""") {
            if (!posted) {
                posted = true
                listener.onNotificationPosted(StatusBarNotification("com.example.chat", "com.example.chat", 2, null, Process.myUid(), 0, notification, UserHandle.getUserHandleForUid(Process.myUid()), null, 1L))
            }
        }
        assertEquals("hi", waited["notification"]!!.jsonObject["text"]!!.jsonPrimitive.content)
        listener.onListenerDisconnected()
    }

    @Test
    fun clipboardIsSet() {
        tools.call("clipboard.set", """{"text":"copied"}""")
        assertEquals("copied", app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
    }

    @Test
    fun shellCommandsRunThroughShizuku() {
        Shizuku.onBinderReceived(ShizukuServerStandIn(), app.packageName)
        val result = tools.call("shell.exec", """{"command":"echo out; echo err >&2; exit 3"}""")
        assertEquals(3, result["exit_code"]!!.jsonPrimitive.int)
        assertEquals("out\n", result["stdout"]!!.jsonPrimitive.content)
        assertEquals("err\n", result["stderr"]!!.jsonPrimitive.content)
        val slow = tools.call("shell.exec", """{"command":"sleep 5","timeout_ms":200}""")
        assertTrue(slow["timed_out"]!!.jsonPrimitive.boolean)
    }

    @Test
    fun wakeAndKeyguardDismissGoThroughTheirActivities() {
        assertTrue(tools.call("device.wake")["screen_on"]!!.jsonPrimitive.boolean)
        val keyguard = shadowOf(app.getSystemService(KeyguardManager::class.java))
        keyguard.setKeyguardLocked(true)
        val result = tools.call("device.dismiss_keyguard", """{"timeout_ms":5000}""") {
            shadowOf(app).nextStartedActivity?.takeIf { it.component?.className?.endsWith("KeyguardDismissActivity") == true }?.let {
                Robolectric.buildActivity(com.syronia.agentdock.accessibility.KeyguardDismissActivity::class.java, it).setup()
                // The user unlocks: Android answers the pending request.
                keyguard.setKeyguardLocked(false)
            }
        }
        assertEquals("dismissed", result["outcome"]!!.jsonPrimitive.content)
    }

    @Test
    fun anUnknownToolIsAnError() = tools.assertFails("UNKNOWN_TOOL", "device.explode")
}
