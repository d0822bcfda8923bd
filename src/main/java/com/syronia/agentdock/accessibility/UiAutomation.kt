package com.syronia.agentdock.accessibility

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.GestureDescription
import android.graphics.Bitmap
import android.graphics.Path
import android.graphics.Rect
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.view.Display
import android.view.accessibility.AccessibilityNodeInfo
import com.syronia.agentdock.artifacts.CapturedScreenshot
import com.syronia.agentdock.runtime.ActionResult
import com.syronia.agentdock.runtime.ScreenCaptureCall
import com.syronia.agentdock.runtime.UiNode
import com.syronia.agentdock.runtime.UiSnapshotResult
import java.io.ByteArrayOutputStream
import java.util.UUID
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

internal val KEY_NAMES = listOf(
    "back", "home", "recents", "notifications", "quick_settings", "power_dialog", "lock_screen",
    "volume_up", "volume_down", "volume_mute", "enter",
)

internal fun resolveKeyAction(key: String): KeyAction = when (key.lowercase()) {
    "back" -> KeyAction.Global(AccessibilityService.GLOBAL_ACTION_BACK)
    "home" -> KeyAction.Global(AccessibilityService.GLOBAL_ACTION_HOME)
    "recents" -> KeyAction.Global(AccessibilityService.GLOBAL_ACTION_RECENTS)
    "notifications" -> KeyAction.Global(AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS)
    "quick_settings" -> KeyAction.Global(AccessibilityService.GLOBAL_ACTION_QUICK_SETTINGS)
    "power_dialog" -> KeyAction.Global(AccessibilityService.GLOBAL_ACTION_POWER_DIALOG)
    "lock_screen" -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        KeyAction.Global(AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN)
    } else {
        KeyAction.Unavailable("lock_screen needs Android 9")
    }
    "volume_up" -> KeyAction.Volume(AudioManager.ADJUST_RAISE)
    "volume_down" -> KeyAction.Volume(AudioManager.ADJUST_LOWER)
    "volume_mute" -> KeyAction.Volume(AudioManager.ADJUST_TOGGLE_MUTE)
    "enter" -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        KeyAction.ImeEnter
    } else {
        KeyAction.Unavailable("enter needs Android 11")
    }
    else -> KeyAction.Unavailable("unknown key: $key")
}

/**
 * The tools that act through the accessibility service. Node actions address a node of the latest
 * ui.snapshot by its snapshot id and node id; every tool fails with ACCESSIBILITY_DISABLED while
 * the service is not connected. All of it runs on the main thread, where the service's queries are
 * made.
 */
internal object UiAutomation {
    private const val MAX_NODES = 1_000
    private const val TAP_DURATION_MS = 50L
    private const val GESTURE_RESULT_GRACE_MS = 10_000L

    private class Snapshot(val id: String, val nodes: List<AccessibilityNodeInfo>)

    @Volatile
    private var latest: Snapshot? = null

    /** Reads a screenshot's pixels; where a hardware buffer can't be read (Robolectric) a stand-in replaces it. */
    @Volatile
    var screenshotBitmap: (AccessibilityService.ScreenshotResult) -> Bitmap? =
        { Bitmap.wrapHardwareBuffer(it.hardwareBuffer, it.colorSpace) }

    fun requireService(): AgentDockAccessibilityService = AccessibilityServiceHolder.service
        ?: throw UiAutomationException("ACCESSIBILITY_DISABLED", "the AgentDock accessibility service is not enabled", true)

    suspend fun snapshot(): UiSnapshotResult = withContext(Dispatchers.Main.immediate) {
        val root = requireService().rootInActiveWindow
            ?: throw UiAutomationException("NO_ACTIVE_WINDOW", "there is no active window to read", true)
        // Breadth-first, so a truncated tree keeps the nodes nearest the root; ids are list indices.
        val nodes = mutableListOf(root)
        val parents = mutableListOf<Int?>(null)
        var index = 0
        var truncated = false
        while (index < nodes.size) {
            val node = nodes[index]
            for (child in 0 until node.childCount) {
                if (nodes.size >= MAX_NODES) {
                    truncated = true
                    break
                }
                node.getChild(child)?.let {
                    nodes += it
                    parents += index
                }
            }
            index++
        }
        val snapshot = Snapshot(UUID.randomUUID().toString(), nodes)
        latest = snapshot
        UiSnapshotResult(
            snapshotId = snapshot.id,
            packageName = root.packageName?.toString(),
            windowId = root.windowId,
            truncated = truncated,
            nodes = nodes.mapIndexed { id, node ->
                uiNode(id, parents[id], parents.indices.filter { parents[it] == id }, node)
            },
        )
    }

    private fun uiNode(id: Int, parentId: Int?, children: List<Int>, node: AccessibilityNodeInfo): UiNode {
        val bounds = Rect().also(node::getBoundsInScreen)
        return UiNode(
            nodeId = id,
            parentId = parentId,
            children = children,
            // Password text is never exposed.
            text = if (node.isPassword) null else node.text?.toString(),
            contentDescription = node.contentDescription?.toString(),
            className = node.className?.toString(),
            viewId = node.viewIdResourceName,
            packageName = node.packageName?.toString(),
            bounds = normalizeUiBounds(bounds.left, bounds.top, bounds.right, bounds.bottom),
            clickable = node.isClickable,
            editable = node.isEditable,
            scrollable = node.isScrollable,
            enabled = node.isEnabled,
            selected = node.isSelected,
            focused = node.isFocused,
            checked = node.isChecked,
            password = node.isPassword,
        )
    }

    suspend fun act(snapshotId: String, nodeId: Int, action: Int, arguments: Bundle? = null): ActionResult =
        withContext(Dispatchers.Main.immediate) {
            requireService()
            val snapshot = latest?.takeIf { it.id == snapshotId }
                ?: throw UiAutomationException("STALE_SNAPSHOT", "snapshot_id is not the latest snapshot; take a new ui.snapshot")
            val node = snapshot.nodes.getOrNull(nodeId)
                ?: throw UiAutomationException("UNKNOWN_NODE", "ui_node_id $nodeId is not in the snapshot")
            if (!node.performAction(action, arguments)) {
                throw UiAutomationException("ACTION_FAILED", "the node did not perform the action", true)
            }
            ActionResult(true)
        }

    fun setTextArguments(text: String) = Bundle().apply {
        putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, text)
    }

    fun scrollAction(direction: String): Int = when (direction.lowercase()) {
        "forward", "down", "right" -> AccessibilityNodeInfo.ACTION_SCROLL_FORWARD
        "backward", "up", "left" -> AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD
        else -> throw UiAutomationException("INVALID_REQUEST", "unknown scroll direction: $direction")
    }

    suspend fun tap(x: Int, y: Int) = gesture(Path().apply { moveTo(x.toFloat(), y.toFloat()) }, TAP_DURATION_MS)

    suspend fun longPress(x: Int, y: Int, durationMs: Long) =
        gesture(Path().apply { moveTo(x.toFloat(), y.toFloat()) }, durationMs)

    suspend fun swipe(startX: Int, startY: Int, endX: Int, endY: Int, durationMs: Long) = gesture(
        Path().apply {
            moveTo(startX.toFloat(), startY.toFloat())
            lineTo(endX.toFloat(), endY.toFloat())
        },
        durationMs,
    )

    /** Answers once Android reports the gesture completed; a cancelled gesture is an error. */
    private suspend fun gesture(path: Path, durationMs: Long): ActionResult = withContext(Dispatchers.Main.immediate) {
        val service = requireService()
        val duration = durationMs.coerceIn(1L, GestureDescription.getMaxGestureDuration())
        val gesture = GestureDescription.Builder()
            .addStroke(GestureDescription.StrokeDescription(path, 0L, duration))
            .build()
        val result = CompletableDeferred<Boolean>()
        val callback = object : AccessibilityService.GestureResultCallback() {
            override fun onCompleted(gestureDescription: GestureDescription) { result.complete(true) }
            override fun onCancelled(gestureDescription: GestureDescription) { result.complete(false) }
        }
        if (!service.dispatchGesture(gesture, callback, null)) {
            throw UiAutomationException("GESTURE_REJECTED", "Android rejected the gesture", true)
        }
        when (withTimeoutOrNull(duration + GESTURE_RESULT_GRACE_MS) { result.await() }) {
            true -> ActionResult(true)
            false -> throw UiAutomationException("GESTURE_CANCELLED", "the gesture was cancelled", true)
            null -> throw UiAutomationException("GESTURE_TIMEOUT", "Android did not report the gesture's end", true)
        }
    }

    suspend fun key(name: String): ActionResult = withContext(Dispatchers.Main.immediate) {
        val service = requireService()
        val performed = when (val action = resolveKeyAction(name)) {
            is KeyAction.Global -> service.performGlobalAction(action.action)
            is KeyAction.Volume -> {
                service.getSystemService(AudioManager::class.java)!!
                    .adjustStreamVolume(AudioManager.STREAM_MUSIC, action.direction, AudioManager.FLAG_SHOW_UI)
                true
            }
            KeyAction.ImeEnter -> focusedInput(service).performAction(
                AccessibilityNodeInfo.AccessibilityAction.ACTION_IME_ENTER.id,
            )
            is KeyAction.Unavailable -> throw UiAutomationException("KEY_UNAVAILABLE", action.reason)
        }
        if (!performed) throw UiAutomationException("ACTION_FAILED", "Android did not perform the key $name", true)
        ActionResult(true)
    }

    suspend fun paste(): ActionResult = withContext(Dispatchers.Main.immediate) {
        if (!focusedInput(requireService()).performAction(AccessibilityNodeInfo.ACTION_PASTE)) {
            throw UiAutomationException("ACTION_FAILED", "the focused field did not paste", true)
        }
        ActionResult(true)
    }

    private fun focusedInput(service: AgentDockAccessibilityService): AccessibilityNodeInfo =
        service.findFocus(AccessibilityNodeInfo.FOCUS_INPUT)
            ?: throw UiAutomationException("NO_FOCUSED_INPUT", "no input field has focus")

    /** The screen, scaled so its long edge is at most max_dimension, encoded as the call asks. */
    suspend fun capture(call: ScreenCaptureCall): CapturedScreenshot {
        val (format, mimeType) = when (call.format.lowercase()) {
            "webp" -> @Suppress("DEPRECATION")
            Bitmap.CompressFormat.WEBP to "image/webp"
            "png" -> Bitmap.CompressFormat.PNG to "image/png"
            "jpeg", "jpg" -> Bitmap.CompressFormat.JPEG to "image/jpeg"
            else -> throw UiAutomationException("INVALID_REQUEST", "unsupported format: ${call.format}")
        }
        if (call.maxDimension < 1 || call.quality !in 0..100) {
            throw UiAutomationException("INVALID_REQUEST", "max_dimension must be positive and quality 0 to 100")
        }
        val screen = takeScreenshot()
        val scale = minOf(1f, call.maxDimension.toFloat() / maxOf(screen.width, screen.height))
        val scaled = if (scale < 1f) {
            Bitmap.createScaledBitmap(
                screen,
                (screen.width * scale).toInt().coerceAtLeast(1),
                (screen.height * scale).toInt().coerceAtLeast(1),
                true,
            )
        } else {
            screen
        }
        val bytes = ByteArrayOutputStream().use { output ->
            scaled.compress(format, call.quality, output)
            output.toByteArray()
        }
        return CapturedScreenshot(mimeType, scaled.width, scaled.height, bytes)
    }

    private suspend fun takeScreenshot(): Bitmap = withContext(Dispatchers.Main.immediate) {
        val service = requireService()
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            throw UiAutomationException("SCREENSHOT_UNSUPPORTED", "screenshots need Android 11")
        }
        suspendCancellableCoroutine { continuation ->
            service.takeScreenshot(
                Display.DEFAULT_DISPLAY,
                service.mainExecutor,
                object : AccessibilityService.TakeScreenshotCallback {
                    override fun onSuccess(screenshot: AccessibilityService.ScreenshotResult) {
                        // A hardware bitmap can't be scaled or encoded, so a software copy is made.
                        val bitmap = screenshotBitmap(screenshot)?.copy(Bitmap.Config.ARGB_8888, false)
                        screenshot.hardwareBuffer.close()
                        if (bitmap != null) {
                            continuation.resume(bitmap)
                        } else {
                            continuation.resumeWithException(
                                UiAutomationException("SCREENSHOT_FAILED", "the screenshot could not be read", true),
                            )
                        }
                    }

                    override fun onFailure(errorCode: Int) {
                        continuation.resumeWithException(
                            UiAutomationException("SCREENSHOT_FAILED", "Android refused the screenshot (error $errorCode)", true),
                        )
                    }
                },
            )
        }
    }
}
