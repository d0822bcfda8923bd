package com.syronia.agentdock.runtime

import android.app.KeyguardManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager
import android.view.accessibility.AccessibilityNodeInfo
import com.syronia.agentdock.accessibility.ActivityLaunchCoordinator
import com.syronia.agentdock.accessibility.ActivityLaunchProxyActivity
import com.syronia.agentdock.accessibility.ActivityLaunchSignal
import com.syronia.agentdock.accessibility.KeyguardDismissActivity
import com.syronia.agentdock.accessibility.KeyguardDismissCoordinator
import com.syronia.agentdock.accessibility.KeyguardDismissSignal
import com.syronia.agentdock.accessibility.ScreenWakeActivity
import com.syronia.agentdock.accessibility.UiAutomation
import com.syronia.agentdock.accessibility.UiAutomationException
import com.syronia.agentdock.accessibility.UiStateReader
import com.syronia.agentdock.apps.AppCatalog
import com.syronia.agentdock.artifacts.ArtifactStore
import com.syronia.agentdock.bridge.BridgeJson
import com.syronia.agentdock.files.FileStore
import com.syronia.agentdock.notifications.AgentDockNotificationListener
import com.syronia.agentdock.shizuku.ShizukuRuntime
import com.syronia.agentdock.storage.DeviceIdentityStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.encodeToJsonElement

/**
 * The toolInvoker of the bridge: decodes a tool.call's arguments into the tool's Call class, runs
 * the tool and encodes its Result class.
 */
class PhoneToolRuntime(
    private val context: Context,
    private val identity: DeviceIdentityStore,
    private val catalog: PhoneToolCatalog,
    private val artifacts: ArtifactStore,
) {
    private val files = FileStore(context)
    private val apps = AppCatalog(context)
    private val uiState = UiStateReader(context)
    private val power = context.getSystemService(PowerManager::class.java)!!
    private val keyguard = context.getSystemService(KeyguardManager::class.java)!!

    @Suppress("UNUSED_PARAMETER")
    suspend fun invoke(requestId: String, name: String, arguments: JsonElement): JsonElement = when (name) {
        "device.status" -> encode(deviceStatus())
        "device.wake" -> encode(wake())
        "device.dismiss_keyguard" -> encode(dismissKeyguard(decode(arguments)))
        "app.list" -> encode(apps.list())
        "app.launch" -> encode(launchApp(decode<AppLaunchCall>(arguments).packageName))
        "url.open" -> encode(launch(Intent(Intent.ACTION_VIEW, Uri.parse(decode<UrlOpenCall>(arguments).url))))
        "ui.state" -> encode(uiState.read())
        "ui.snapshot" -> encode(UiAutomation.snapshot())
        "ui.click" -> decode<UiClickCall>(arguments).let {
            encode(UiAutomation.act(it.snapshotId, it.nodeId, AccessibilityNodeInfo.ACTION_CLICK))
        }
        "ui.long_click" -> decode<UiLongClickCall>(arguments).let {
            encode(UiAutomation.act(it.snapshotId, it.nodeId, AccessibilityNodeInfo.ACTION_LONG_CLICK))
        }
        "ui.input" -> decode<UiInputCall>(arguments).let {
            encode(UiAutomation.act(it.snapshotId, it.nodeId, AccessibilityNodeInfo.ACTION_SET_TEXT, UiAutomation.setTextArguments(it.text)))
        }
        "ui.scroll" -> decode<UiScrollCall>(arguments).let {
            encode(UiAutomation.act(it.snapshotId, it.nodeId, UiAutomation.scrollAction(it.direction)))
        }
        "input.tap" -> decode<InputTapCall>(arguments).let { encode(UiAutomation.tap(it.x, it.y)) }
        "input.long_press" -> decode<InputLongPressCall>(arguments).let { encode(UiAutomation.longPress(it.x, it.y, it.durationMs)) }
        "input.swipe" -> decode<InputSwipeCall>(arguments).let {
            encode(UiAutomation.swipe(it.startX, it.startY, it.endX, it.endY, it.durationMs))
        }
        "input.key" -> encode(UiAutomation.key(decode<InputKeyCall>(arguments).key))
        "clipboard.set" -> encode(setClipboard(decode(arguments)))
        "screen.capture" -> encode(artifacts.put(UiAutomation.capture(decode(arguments))))
        "file.list" -> encode(files.list())
        "file.push" -> encode(files.push(decode(arguments)))
        "file.pull" -> encode(files.pull(decode(arguments)))
        "file.delete" -> {
            files.delete(decode(arguments))
            encode(ActionResult(true))
        }
        "notification.list" -> encode(AgentDockNotificationListener.list())
        "notification.wait" -> encode(AgentDockNotificationListener.wait(decode(arguments)))
        "shell.exec" -> decode<ShellExecCall>(arguments).let { encode(ShizukuRuntime.exec(it.command, it.timeoutMs)) }
        else -> throw ToolInvocationException("UNKNOWN_TOOL", "unknown tool $name")
    }

    private inline fun <reified T> decode(arguments: JsonElement): T = BridgeJson.decodeFromJsonElement(arguments)

    private inline fun <reified T> encode(value: T): JsonElement = BridgeJson.encodeToJsonElement(value)

    private fun deviceStatus(): PhoneDeviceStatus {
        // The sticky battery broadcast; null where the system has not sent one.
        val battery = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val level = battery?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale = battery?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
        val status = battery?.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
        val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
        val network = connectivity.activeNetwork?.let(connectivity::getNetworkCapabilities)
        val runtime = RuntimeCapabilityStatus.state.value
        ShizukuRuntime.refresh(false)
        return PhoneDeviceStatus(
            platform = "android",
            deviceId = identity.deviceId,
            deviceName = identity.deviceName,
            appVersion = "0.1.1",
            androidVersion = Build.VERSION.RELEASE,
            sdkInt = Build.VERSION.SDK_INT,
            manufacturer = Build.MANUFACTURER,
            model = Build.MODEL,
            batteryAvailable = battery != null,
            batteryLevelPercent = if (level >= 0 && scale > 0) level * 100 / scale else null,
            charging = status?.let { it == BatteryManager.BATTERY_STATUS_CHARGING || it == BatteryManager.BATTERY_STATUS_FULL },
            networkConnected = network?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true,
            networkMetered = connectivity.isActiveNetworkMetered,
            accessibilityEnabled = runtime.accessibilityEnabled,
            screenshotCapability = runtime.accessibilityEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R,
            notificationAccessEnabled = runtime.notificationAccessEnabled,
            shizukuState = ShizukuRuntime.state.value.state.name.lowercase(),
            batteryOptimizationIgnored = power.isIgnoringBatteryOptimizations(context.packageName),
            capabilities = catalog.capabilities,
        )
    }

    /** Starts ScreenWakeActivity and answers once the screen is on, or when the activity's time is up. */
    private suspend fun wake(): DeviceWakeResult {
        context.startActivity(Intent(context, ScreenWakeActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        withTimeoutOrNull(WAKE_TIMEOUT_MS) { while (!power.isInteractive) delay(100) }
        return DeviceWakeResult(screenOn = power.isInteractive, locked = keyguard.isKeyguardLocked)
    }

    private suspend fun dismissKeyguard(call: DeviceDismissKeyguardCall): DeviceDismissKeyguardResult {
        val request = try {
            KeyguardDismissCoordinator.begin()
        } catch (_: IllegalStateException) {
            throw ToolInvocationException("KEYGUARD_DISMISS_IN_PROGRESS", "a keyguard dismiss request is already running", true)
        }
        val signal = try {
            context.startActivity(
                Intent(context, KeyguardDismissActivity::class.java)
                    .putExtra(KeyguardDismissActivity.EXTRA_REQUEST_TOKEN, request.token)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
            withTimeoutOrNull(call.timeoutMs) { request.result.await() }
        } finally {
            // Does nothing once the activity completed the request; otherwise frees the slot.
            KeyguardDismissCoordinator.cancel(request)
        }
        val locked = keyguard.isKeyguardLocked
        return DeviceDismissKeyguardResult(
            outcome = when (signal) {
                KeyguardDismissSignal.Dismissed -> "dismissed"
                KeyguardDismissSignal.Cancelled -> "cancelled"
                KeyguardDismissSignal.Error -> "error"
                null -> "timeout"
            },
            screenOn = power.isInteractive,
            locked = locked,
            credentialRequired = locked && keyguard.isKeyguardSecure,
        )
    }

    private suspend fun launchApp(packageName: String): ActionResult {
        if (!packageName.isValidPackageName()) throw UiAutomationException("INVALID_REQUEST", "invalid package_name")
        val intent = context.packageManager.getLaunchIntentForPackage(packageName)
            ?: throw ToolInvocationException("APP_NOT_FOUND", "$packageName has no launchable activity")
        return launch(intent)
    }

    /** Starts the target through ActivityLaunchProxyActivity and waits, with a bound, for its outcome. */
    private suspend fun launch(target: Intent): ActionResult {
        val request = try {
            ActivityLaunchCoordinator.begin(target.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (_: IllegalStateException) {
            throw ToolInvocationException("LAUNCH_IN_PROGRESS", "another launch is in progress", true)
        }
        val signal = try {
            context.startActivity(
                Intent(context, ActivityLaunchProxyActivity::class.java)
                    .putExtra(ActivityLaunchProxyActivity.EXTRA_REQUEST_TOKEN, request.token)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
            withTimeoutOrNull(LAUNCH_TIMEOUT_MS) { request.result.await() }
        } finally {
            ActivityLaunchCoordinator.cancel(request)
        }
        return when (signal) {
            ActivityLaunchSignal.Dispatched -> ActionResult(true)
            is ActivityLaunchSignal.Error -> throw ToolInvocationException(
                "LAUNCH_FAILED",
                signal.message.ifBlank { "Android could not start the activity" },
            )
            null -> {
                ActivityLaunchProxyActivity.finishRequest(request.token)
                throw ToolInvocationException("LAUNCH_TIMEOUT", "the launch did not start in time", true)
            }
        }
    }

    private suspend fun setClipboard(call: ClipboardSetCall): ActionResult {
        withContext(Dispatchers.Main.immediate) {
            context.getSystemService(ClipboardManager::class.java)!!
                .setPrimaryClip(ClipData.newPlainText("AgentDock", call.text))
        }
        return if (call.paste) UiAutomation.paste() else ActionResult(true)
    }

    private companion object {
        const val WAKE_TIMEOUT_MS = 3_500L
        const val LAUNCH_TIMEOUT_MS = 10_000L
    }
}
