/*
 * Renders the device capability group as three rows: accessibility-based device control,
 * notification listener access, and Shizuku. The composable reads the two State holders on every
 * composition, so a changed snapshot recomposes the rows with fresh status text and tone. The
 * first two rows only open the matching system settings screen. The Shizuku row instead requests
 * permission in place and reports any returned message through the shared snackbar, using the
 * injected coroutine scope because showing a snackbar suspends.
 */
package com.syronia.agentdock.ui

import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Build
import androidx.compose.material.icons.rounded.Notifications
import androidx.compose.material.icons.rounded.Phone
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.syronia.agentdock.runtime.RuntimeCapabilitySnapshot
import com.syronia.agentdock.shizuku.ShizukuRuntime
import com.syronia.agentdock.shizuku.ShizukuSnapshot
import com.syronia.agentdock.shizuku.ShizukuState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DeviceCapabilitiesSection(
    private val context: Context,
    private val scope: CoroutineScope,
    private val snackbar: SnackbarHostState,
    private val runtimeCapabilities: State<RuntimeCapabilitySnapshot>,
    private val shizuku: State<ShizukuSnapshot>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        GroupedSection(
            title = "设备能力",
            footer = "按需开启。未授权的能力不会开放给远程 AI。",
        ) {
            // Status text and tone come from the same boolean, so accessibilityEnabled = false
            // yields "未开启" with NEUTRAL tone, and true yields "已开启" with SUCCESS.
            GroupedRow(
                icon = Icons.Rounded.Phone,
                title = "设备控制",
                description = "读取当前界面，并执行点击、输入、滑动和截图",
                status = if (runtimeCapabilities.value.accessibilityEnabled) "已开启" else "未开启",
                statusTone = if (runtimeCapabilities.value.accessibilityEnabled) StatusTone.SUCCESS else StatusTone.NEUTRAL,
                onClick = { openSystemSettings(context, Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)) },
            )
            GroupedDivider()
            GroupedRow(
                icon = Icons.Rounded.Notifications,
                title = "通知访问",
                description = "读取当前通知，并等待新的系统通知",
                status = if (runtimeCapabilities.value.notificationAccessEnabled) "已开启" else "未开启",
                statusTone = if (runtimeCapabilities.value.notificationAccessEnabled) StatusTone.SUCCESS else StatusTone.NEUTRAL,
                onClick = { openSystemSettings(context, Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)) },
            )
            GroupedDivider()
            GroupedRow(
                icon = Icons.Rounded.Build,
                title = "Shizuku 增强",
                description = shizukuDescription(shizuku.value.state),
                status = shizukuStatus(shizuku.value.state),
                statusTone = if (shizuku.value.state == ShizukuState.READY) {
                    StatusTone.SUCCESS
                } else {
                    StatusTone.NEUTRAL
                },
                onClick = if (shizuku.value.state == ShizukuState.READY) {
                    null
                } else {
                    {
                        requestShizukuPermission()
                    }
                },
            )
        }
    }

    // Shows the message returned by the permission request, if any.
    private fun requestShizukuPermission() {
        val message = ShizukuRuntime.requestPermission()
        // The refresh runs after the request returns and before any message is shown, so the
        // Shizuku state can be re-read whether or not a message came back.
        ShizukuRuntime.refresh(true)
        // showSnackbar suspends, so it is launched in the section's scope rather than run in the
        // click handler; a null or blank message shows nothing.
        if (!message.isNullOrBlank()) scope.launch { snackbar.showSnackbar(message) }
    }

}
