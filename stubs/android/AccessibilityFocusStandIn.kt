// Stand-in for the focus lookup of Android's accessibility system, which Robolectric leaves out
// (its findFocus answers null). Registered as a shadow by the start and the tests: findFocus
// (FOCUS_INPUT, the only kind the app asks for) answers with the active window's focused node, as
// a phone does.
package com.syronia.agentdock.stubs

import android.accessibilityservice.AccessibilityService
import android.view.accessibility.AccessibilityNodeInfo
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAccessibilityService

@Implements(AccessibilityService::class)
class AccessibilityFocusStandIn : ShadowAccessibilityService() {
    @Implementation
    @Suppress("UNUSED_PARAMETER")
    protected fun findFocus(focus: Int): AccessibilityNodeInfo? = rootInActiveWindow?.let(::focused)

    private fun focused(node: AccessibilityNodeInfo): AccessibilityNodeInfo? = if (node.isFocused) {
        node
    } else {
        (0 until node.childCount).firstNotNullOfOrNull { index -> node.getChild(index)?.let(::focused) }
    }
}
