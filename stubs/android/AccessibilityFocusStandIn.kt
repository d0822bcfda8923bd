// Stand-in for the focus lookup of Android's accessibility system, which Robolectric leaves out
// (its findFocus answers null). Registered as a shadow by the start and the tests: findFocus
// answers with the active window's node that has input or accessibility focus, as a phone does.
package com.syronia.agentdock.stubs

import android.accessibilityservice.AccessibilityService
import android.view.accessibility.AccessibilityNodeInfo
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAccessibilityService

@Implements(AccessibilityService::class)
class AccessibilityFocusStandIn : ShadowAccessibilityService() {
    @Implementation
    protected fun findFocus(focus: Int): AccessibilityNodeInfo? = rootInActiveWindow?.let { focused(it, focus) }

    private fun focused(node: AccessibilityNodeInfo, focus: Int): AccessibilityNodeInfo? =
        if (if (focus == AccessibilityNodeInfo.FOCUS_INPUT) node.isFocused else node.isAccessibilityFocused) {
            node
        } else {
            (0 until node.childCount).firstNotNullOfOrNull { index -> node.getChild(index)?.let { focused(it, focus) } }
        }
}
