package com.syronia.agentdock.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.syronia.agentdock.runtime.ConnectionPhase
import com.syronia.agentdock.shizuku.ShizukuState

data class ConnectionPresentation(val label: String, val tone: StatusTone, val detail: String)

fun connectionPresentation(phase: ConnectionPhase): ConnectionPresentation = when (phase) {
    ConnectionPhase.UNPAIRED -> ConnectionPresentation("未配对", StatusTone.WARNING, "请先完成配对")
    ConnectionPhase.CONNECTING -> ConnectionPresentation("连接中", StatusTone.NEUTRAL, "正在连接 Mac")
    ConnectionPhase.ONLINE -> ConnectionPresentation("在线", StatusTone.SUCCESS, "Mac 可以使用这台设备")
    ConnectionPhase.DISCONNECTED -> ConnectionPresentation("已断开", StatusTone.WARNING, "稍后自动重连")
}

@Composable
fun DeviceOverview(deviceName: String, connectionLabel: String, connectionTone: StatusTone, connectionDetail: String) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = MaterialTheme.colorScheme.surfaceContainer,
        shape = MaterialTheme.shapes.large,
    ) {
        Column(
            modifier = Modifier.padding(AgentDockSpacing.md),
            verticalArrangement = Arrangement.spacedBy(AgentDockSpacing.sm),
        ) {
            Text(text = deviceName, style = MaterialTheme.typography.headlineSmall)
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(AgentDockSpacing.sm),
            ) {
                Surface(modifier = Modifier.size(10.dp), color = connectionTone.color, shape = CircleShape) {}
                Text(text = connectionLabel, color = connectionTone.color, style = MaterialTheme.typography.labelLarge)
            }
            Text(
                text = connectionDetail,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

fun shizukuStatus(state: ShizukuState): String = when (state) {
    ShizukuState.NOT_RUNNING -> "未运行"
    ShizukuState.UNSUPPORTED -> "版本过旧"
    ShizukuState.PERMISSION_REQUIRED -> "去授权"
    ShizukuState.PERMISSION_REQUESTED -> "等待授权"
    ShizukuState.READY -> "已就绪"
}

fun shizukuDescription(state: ShizukuState): String = when (state) {
    ShizukuState.NOT_RUNNING -> "启动 Shizuku 后可执行 Shell 命令"
    ShizukuState.UNSUPPORTED -> "请将 Shizuku 更新到 v11 或更新版本"
    ShizukuState.PERMISSION_REQUIRED, ShizukuState.PERMISSION_REQUESTED -> "允许 AgentDock 通过 Shizuku 执行 Shell 命令"
    ShizukuState.READY -> "可以执行 Shell 命令"
}
