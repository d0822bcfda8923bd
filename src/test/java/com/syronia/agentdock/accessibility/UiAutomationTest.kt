package com.syronia.agentdock.accessibility

import android.accessibilityservice.AccessibilityService
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Rect
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import com.syronia.agentdock.ToolCalls
import com.syronia.agentdock.stubs.AccessibilityFocusStandIn
import java.security.MessageDigest
import java.util.Base64
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [AccessibilityFocusStandIn::class])
class UiAutomationTest {
    private val tools = ToolCalls()
    private val service = Robolectric.buildService(AgentDockAccessibilityService::class.java).create().get()

    // A hand-built window stands for the phone's screen: a root with a button and a password field.
    private val root = node("android.widget.FrameLayout", Rect(0, 0, 400, 800))
    private val button = node("android.widget.Button", Rect(10, 10, 110, 60)).apply { text = "OK"; isClickable = true }
    private val password = node("android.widget.EditText", Rect(10, 100, 300, 150)).apply {
        text = "secret"; isPassword = true; isEditable = true
    }

    private fun node(className: String, bounds: Rect) = AccessibilityNodeInfo.obtain().apply {
        this.className = className
        packageName = "com.example.app"
        setBoundsInScreen(bounds)
        isVisibleToUser = true
        isEnabled = true
    }

    private fun connect() {
        shadowOf(root).addChild(button)
        shadowOf(root).addChild(password)
        shadowOf(service).setRootInActiveWindow(root)
        // Android's part: the system calls onServiceConnected once the user enables the service.
        AccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(service)
    }

    @After
    fun disconnect() = service.onDestroy()

    @Test
    fun everyToolNeedsTheService() {
        for (tool in listOf("ui.snapshot", "input.tap", "screen.capture")) {
            tools.assertFails("ACCESSIBILITY_DISABLED", tool, """{"x":1,"y":1}""")
        }
        val state = tools.call("ui.state")
        assertFalse(state["accessibility_enabled"]!!.jsonPrimitive.boolean)
    }

    @Test
    fun stateAndSnapshotDescribeTheWindowAndActionsReachItsNodes() {
        connect()
        service.onAccessibilityEvent(
            AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply {
                packageName = "com.example.app"
                className = "com.example.app.MainActivity"
            },
        )
        val state = tools.call("ui.state")
        assertEquals("com.example.app", state["package_name"]!!.jsonPrimitive.content)
        assertEquals("com.example.app.MainActivity", state["activity_name"]!!.jsonPrimitive.content)

        val snapshot = tools.call("ui.snapshot")
        val nodes = snapshot["nodes"]!!.jsonArray.map { it.jsonObject }
        assertEquals(listOf(1, 2), nodes[0]["children"]!!.jsonArray.map { it.jsonPrimitive.int })
        assertEquals("OK", nodes[1]["text"]!!.jsonPrimitive.content)
        assertEquals(null, nodes[2]["text"])
        val id = snapshot["snapshot_id"]!!.jsonPrimitive.content

        tools.call("ui.click", """{"snapshot_id":"$id","ui_node_id":1}""")
        assertEquals(listOf(AccessibilityNodeInfo.ACTION_CLICK), shadowOf(button).performedActions)
        tools.assertFails("UNKNOWN_NODE", "ui.click", """{"snapshot_id":"$id","ui_node_id":9}""")
        tools.call("ui.snapshot")
        tools.assertFails("STALE_SNAPSHOT", "ui.click", """{"snapshot_id":"$id","ui_node_id":1}""")
    }

    @Test
    fun gesturesAnswerWhenAndroidCompletesThem() {
        connect()
        val result = tools.call("input.swipe", """{"start_x":10,"start_y":700,"end_x":10,"end_y":100}""") {
            // Android's part: the dispatched gesture completes.
            shadowOf(service).gesturesDispatched.firstOrNull()?.let { it.callback().onCompleted(it.description()) }
        }
        assertTrue(result["success"]!!.jsonPrimitive.boolean)
        assertEquals(300L, shadowOf(service).gesturesDispatched.single().description().getStroke(0).duration)
    }

    @Test
    fun keysAreResolvedToActions() {
        connect()
        tools.call("input.key", """{"key":"back"}""")
        assertEquals(listOf(AccessibilityService.GLOBAL_ACTION_BACK), shadowOf(service).globalActionsPerformed)
        tools.assertFails("KEY_UNAVAILABLE", "input.key", """{"key":"f13"}""")
    }

    @Test
    fun pasteAndEnterReachTheFocusedField() {
        connect()
        tools.assertFails("NO_FOCUSED_INPUT", "input.key", """{"key":"enter"}""")
        password.isFocused = true
        tools.call("clipboard.set", """{"text":"x","paste":true}""")
        tools.call("input.key", """{"key":"enter"}""")
        val enter = AccessibilityNodeInfo.AccessibilityAction.ACTION_IME_ENTER.id
        assertEquals(listOf(AccessibilityNodeInfo.ACTION_PASTE, enter), shadowOf(password).performedActions)
    }

    @Test
    fun screenCaptureIsStoredAsAnArtifactAndReadInChunks() {
        connect()
        UiAutomation.screenshotBitmap = { Bitmap.createBitmap(400, 800, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) } }
        val capture = tools.call("screen.capture", """{"format":"png","max_dimension":200}""")
        assertEquals(100, capture["width"]!!.jsonPrimitive.int)
        val id = capture["artifact_id"]!!.jsonPrimitive.content

        val bytes = generateSequence(tools.artifacts.read(id, 0, 100)) { chunk ->
            if (chunk.eof) null else tools.artifacts.read(id, chunk.nextOffset, 100)
        }.fold(ByteArray(0)) { data, chunk -> data + Base64.getDecoder().decode(chunk.dataBase64) }
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        assertEquals(capture["sha256"]!!.jsonPrimitive.content, digest)
        val image = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        assertEquals(100 to 200, image.width to image.height)
        assertEquals(Color.BLUE, image.getPixel(50, 100))
    }
}
