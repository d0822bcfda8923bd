package com.syronia.agentdock.runtime

import android.os.Build
import com.syronia.agentdock.accessibility.KEY_NAMES
import com.syronia.agentdock.bridge.ToolDescriptor
import com.syronia.agentdock.shizuku.ShizukuRuntime
import com.syronia.agentdock.shizuku.ShizukuState
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The tools this phone serves, as sent in node.hello. Each inputSchema names the wire keys of the
 * tool's Call class, with its defaults; capabilities say which groups of tools work right now.
 */
class PhoneToolCatalog {
    val capabilities: List<String>
        get() {
            val runtime = RuntimeCapabilityStatus.state.value
            return buildList {
                add("device")
                add("apps")
                add("clipboard")
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) add("files")
                if (runtime.accessibilityEnabled) {
                    add("ui")
                    add("input")
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) add("screenshot")
                }
                if (runtime.notificationAccessEnabled) add("notifications")
                if (ShizukuRuntime.state.value.state == ShizukuState.READY) add("shell")
            }
        }

    val descriptors: List<ToolDescriptor> = listOf(
        tool("device.status", "Battery, network, power and capability state of the phone"),
        tool("device.wake", "Turn the screen on"),
        tool(
            "device.dismiss_keyguard", "Ask Android to dismiss the lock screen",
            "timeout_ms" to integer(15_000),
        ),
        tool("app.list", "Apps with a launcher entry"),
        tool("app.launch", "Launch an app by package name", "package_name" to string(), required = listOf("package_name")),
        tool("url.open", "Open a URL with the app that handles it", "url" to string(), required = listOf("url")),
        tool("ui.state", "Foreground app, screen, lock, keyboard and focus state"),
        tool("ui.snapshot", "The active window's accessibility node tree"),
        tool("ui.click", "Click a node of the latest snapshot", *nodeTarget(), required = NODE_REQUIRED),
        tool("ui.long_click", "Long-click a node of the latest snapshot", *nodeTarget(), required = NODE_REQUIRED),
        tool(
            "ui.input", "Set the text of an editable node of the latest snapshot",
            *nodeTarget(), "text" to string(),
            required = NODE_REQUIRED + "text",
        ),
        tool(
            "ui.scroll", "Scroll a node of the latest snapshot",
            *nodeTarget(), "direction" to string(enum = listOf("forward", "backward", "up", "down", "left", "right")),
            required = NODE_REQUIRED + "direction",
        ),
        tool("input.tap", "Tap at screen coordinates", "x" to integer(), "y" to integer(), required = listOf("x", "y")),
        tool(
            "input.long_press", "Press and hold at screen coordinates",
            "x" to integer(), "y" to integer(), "duration_ms" to integer(600),
            required = listOf("x", "y"),
        ),
        tool(
            "input.swipe", "Swipe between two screen points",
            "start_x" to integer(), "start_y" to integer(), "end_x" to integer(), "end_y" to integer(),
            "duration_ms" to integer(300),
            required = listOf("start_x", "start_y", "end_x", "end_y"),
        ),
        tool(
            "input.key", "Press a system key",
            "key" to string(enum = KEY_NAMES),
            required = listOf("key"),
        ),
        tool(
            "clipboard.set", "Set the clipboard text, and paste it into the focused field if asked",
            "text" to string(), "paste" to boolean(false),
            required = listOf("text"),
        ),
        tool(
            "screen.capture", "Take a screenshot, stored as an artifact to read with artifact.read",
            "format" to string("webp", listOf("webp", "png", "jpeg")),
            "max_dimension" to integer(1080),
            "quality" to integer(75),
        ),
        tool("file.list", "Files that AgentDock created"),
        tool(
            "file.push", "Store a file of at most 2 MiB",
            "name" to string(), "mime_type" to string(), "data_base64" to string(),
            required = listOf("name", "mime_type", "data_base64"),
        ),
        tool("file.pull", "Read a file that AgentDock created", "file_id" to string(), required = listOf("file_id")),
        tool("file.delete", "Delete a file that AgentDock created", "file_id" to string(), required = listOf("file_id")),
        tool("notification.list", "Notifications now showing"),
        tool(
            "notification.wait", "Wait for the next notification",
            "timeout_ms" to integer(30_000), "package_name" to string(),
        ),
        tool(
            "shell.exec", "Run a shell command through Shizuku",
            "command" to string(), "timeout_ms" to integer(30_000),
            required = listOf("command"),
        ),
    )

    private companion object {
        val NODE_REQUIRED = listOf("snapshot_id", "ui_node_id")

        fun nodeTarget(): Array<Pair<String, JsonObject>> =
            arrayOf("snapshot_id" to string(), "ui_node_id" to integer())

        fun tool(
            name: String,
            description: String,
            vararg properties: Pair<String, JsonObject>,
            required: List<String> = emptyList(),
        ) = ToolDescriptor(
            name = name,
            description = description,
            inputSchema = buildJsonObject {
                put("type", "object")
                put("properties", JsonObject(properties.toMap()))
                if (required.isNotEmpty()) put("required", buildJsonArray { required.forEach { add(JsonPrimitive(it)) } })
                put("additionalProperties", false)
            },
        )

        fun integer(default: Long? = null) = buildJsonObject {
            put("type", "integer")
            default?.let { put("default", it) }
        }

        fun boolean(default: Boolean) = buildJsonObject {
            put("type", "boolean")
            put("default", default)
        }

        fun string(default: String? = null, enum: List<String>? = null) = buildJsonObject {
            put("type", "string")
            default?.let { put("default", it) }
            enum?.let { values -> put("enum", buildJsonArray { values.forEach { add(JsonPrimitive(it)) } }) }
        }
    }
}
