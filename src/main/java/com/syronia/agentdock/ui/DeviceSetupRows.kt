/*
 * Builds the setup rows for connection notifications, background running and, when a vendor guide
 * is supplied, vendor app permissions. Every status comes from a value passed in by the caller.
 * Each row shows text and a tone derived from its flag, and a tap opens the relevant system page
 * or permission prompt. Nothing is re-queried here, so statuses change only when the caller
 * rebuilds this object with new values.
 */
package com.syronia.agentdock.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Notifications
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.runtime.Composable
import com.syronia.agentdock.permissions.OemPermissionGuide
import com.syronia.agentdock.permissions.openSettings

internal class DeviceSetupRows(
    private val appNotificationsEnabled: Boolean,
    private val notificationPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val context: Context,
    private val batteryOptimizationIgnored: Boolean,
    private val oemPermission: OemPermissionGuide?,
) {
    @Composable
    operator fun invoke() {
        GroupedRow(
            icon = Icons.Rounded.Notifications,
            title = "连接通知",
            description = "显示 AgentDock 后台连接状态",
            status = if (appNotificationsEnabled) "已允许" else "未允许",
            statusTone = if (appNotificationsEnabled) StatusTone.SUCCESS else StatusTone.WARNING,
            onClick = {
                // Request the runtime permission where it exists; otherwise open the app's notification settings.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !appNotificationsEnabled) {
                    notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                } else {
                    openSystemSettings(
                        context,
                        Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                            .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName),
                    )
                }
            },
        )
        GroupedDivider()
        GroupedRow(
            icon = Icons.Rounded.Settings,
            title = "后台运行",
            description = "减少系统电池优化导致的后台断连",
            status = if (batteryOptimizationIgnored) "不受限制" else "系统管理",
            statusTone = if (batteryOptimizationIgnored) StatusTone.SUCCESS else StatusTone.NEUTRAL,
            onClick = {
                openSystemSettings(
                    context,
                    Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS),
                )
            },
        )
        // The divider sits inside let so no stray separator appears without a vendor guide; the
        // status stays a fixed warning because no grant state is tracked for this row.
        oemPermission?.let { oem ->
            GroupedDivider()
            GroupedRow(
                icon = Icons.Rounded.Lock,
                title = "应用权限",
                description = "允许锁屏显示和后台弹出界面",
                status = "需确认",
                statusTone = StatusTone.WARNING,
                onClick = { openSettings(oem, context) },
            )
        }
    }

}
