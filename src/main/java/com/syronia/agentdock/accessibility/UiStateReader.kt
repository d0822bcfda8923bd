package com.syronia.agentdock.accessibility

import android.app.KeyguardManager
import android.content.Context
import android.graphics.Rect
import android.os.PowerManager
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityWindowInfo
import com.syronia.agentdock.runtime.FocusedElement
import com.syronia.agentdock.runtime.UiStateResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class UiStateReader(private val context: Context) {
    /**
     * Runs on the main thread because the accessibility service's window and node queries are made
     * from there; immediate skips a redispatch when already on it.
     */
    suspend fun read(): UiStateResult = withContext(Dispatchers.Main.immediate) {
        val service = AccessibilityServiceHolder.service
        val resources = (service ?: context).resources
        // When a system service is unavailable, the screen is assumed on and unlocked.
        val screenOn = context.getSystemService(PowerManager::class.java)?.isInteractive ?: true
        val locked = context.getSystemService(KeyguardManager::class.java)?.isKeyguardLocked ?: false
        val orientation = orientationName(resources.configuration.orientation)
        // Without a connected service only device state can be reported; package, activity,
        // keyboard and focus stay at their defaults.
        if (service == null) {
            return@withContext UiStateResult(
                accessibilityEnabled = false,
                screenOn = screenOn,
                locked = locked,
                keyboardVisible = false,
                orientation = orientation,
            )
        }
        val root = service.rootInActiveWindow
        // The root node is recycled even if reading its package name throws, so each read leaves
        // no node unreleased.
        val packageName = try {
            root?.packageName?.toString()
        } finally {
            root?.recycle()
        }
        UiStateResult(
            accessibilityEnabled = true,
            packageName = packageName,
            activityName = AccessibilityServiceHolder.foregroundActivity(packageName),
            screenOn = screenOn,
            locked = locked,
            keyboardVisible = keyboardVisible(service),
            orientation = orientation,
            focused = focusedElement(service),
        )
    }

    private fun keyboardVisible(service: AgentDockAccessibilityService): Boolean {
        // Every window from this list is recycled after the scan, including those after the first
        // input-method match.
        val windows = service.windows
        return try {
            windows.any { it.type == AccessibilityWindowInfo.TYPE_INPUT_METHOD }
        } finally {
            windows.forEach { it.recycle() }
        }
    }

    private fun focusedElement(service: AgentDockAccessibilityService): FocusedElement? {
        // Only the input-focused node is reported; with no focus the result has no focused
        // element.
        val focused = service.findFocus(AccessibilityNodeInfo.FOCUS_INPUT) ?: return null
        return try {
            val bounds = Rect()
            focused.getBoundsInScreen(bounds)
            val sensitive = focused.isPassword
            FocusedElement(
                className = focused.className?.toString(),
                resourceId = focused.viewIdResourceName,
                // Password text and hint text are never exposed
                textPreview = if (sensitive || focused.isShowingHintText) null else focused.text?.toString(),
                editable = focused.isEditable,
                sensitive = sensitive,
                bounds = normalizeUiBounds(bounds.left, bounds.top, bounds.right, bounds.bottom),
            )
        } finally {
            focused.recycle()
        }
    }
}
