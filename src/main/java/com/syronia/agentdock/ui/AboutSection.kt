/*
 * Renders an About group with a fixed version row and an update-check row whose text, status,
 * tone, indicator and click action follow a remembered UpdateCheckState. On first composition the
 * service may run a silent check. Tapping the row either reruns the check with errors shown or
 * opens the download page once an update is available. checkForUpdate moves the state through
 * Checking to the service's result, and updatePresentation maps each state to the row's display
 * fields.
 */
package com.syronia.agentdock.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalUriHandler
import com.syronia.agentdock.update.AppUpdateService
import com.syronia.agentdock.update.UpdateCheckState
import kotlinx.coroutines.launch

@Composable
fun AboutSection(snackbar: SnackbarHostState, updateService: AppUpdateService) {
    val uriHandler = LocalUriHandler.current
    val scope = rememberCoroutineScope()
    // The state is keyed on updateService, so a different service instance starts again from its
    // initial state; 2 and "0.1.1" are the same values later passed to check.
    val updateState = remember(updateService) { mutableStateOf(updateService.initialState(2, "0.1.1")) }
    LaunchedEffect(updateService) {
        // The automatic check passes showErrors = false, so a failure only changes the row to the
        // failure message and the retry status, with no snackbar.
        if (updateService.shouldCheckAutomatically()) checkForUpdate(updateService, snackbar, updateState, showErrors = false)
    }
    val presentation = updatePresentation(updateState.value)

    GroupedSection("关于") {
        GroupedRow(Icons.Rounded.Info, "AgentDock", "Android Runtime", "0.1.1", StatusTone.NEUTRAL, false, false)
        GroupedDivider()
        GroupedRow(
            Icons.Rounded.CheckCircle, "检查更新", presentation.detail, presentation.status, presentation.tone,
            showIndicator = presentation.showIndicator,
            showChevron = false,
            onClick = when (updateState.value) {
                // No click handler is passed while disabled or checking, so a tap cannot start a
                // second overlapping check.
                UpdateCheckState.Disabled, UpdateCheckState.Checking -> null
                is UpdateCheckState.Available -> { { runCatching { uriHandler.openUri("https://www.vendor.example/download/#android") }.onFailure { scope.launch { snackbar.showSnackbar("无法打开更新页面") } } } }
                else -> { { scope.launch { checkForUpdate(updateService, snackbar, updateState, showErrors = true) } } }
            },
        )
    }
}

private data class UpdatePresentation(val detail: String, val status: String, val tone: StatusTone, val showIndicator: Boolean)

private suspend fun checkForUpdate(
    service: AppUpdateService,
    snackbar: SnackbarHostState,
    updateState: MutableState<UpdateCheckState>,
    showErrors: Boolean,
) {
    /**
     * Setting Checking first switches the row to its progress text and drops its click handler
     * until the result arrives.
     */
    updateState.value = UpdateCheckState.Checking
    val result = service.check(2, "0.1.1")
    updateState.value = result
    if (showErrors && result is UpdateCheckState.Failed) snackbar.showSnackbar(result.message)
}

/**
 * Every state except Disabled and Idle turns the indicator on, and Failed shows the service's own
 * message as the detail text.
 */
private fun updatePresentation(state: UpdateCheckState): UpdatePresentation = when (state) {
    UpdateCheckState.Disabled -> UpdatePresentation("开发版本不检查正式更新", "开发版本", StatusTone.NEUTRAL, false)
    UpdateCheckState.Idle -> UpdatePresentation("检查是否有新的 AgentDock Android 版本", "检查", StatusTone.NEUTRAL, false)
    UpdateCheckState.Checking -> UpdatePresentation("正在读取官方发布信息", "检查中", StatusTone.NEUTRAL, true)
    is UpdateCheckState.Current -> UpdatePresentation("当前版本 ${state.versionName}", "已是最新", StatusTone.SUCCESS, true)
    is UpdateCheckState.Available -> UpdatePresentation("AgentDock ${state.versionName} 已发布", "查看更新 ↗", StatusTone.WARNING, true)
    is UpdateCheckState.Failed -> UpdatePresentation(state.message, "重试", StatusTone.WARNING, true)
}
