package com.syronia.agentdock.accessibility

/** A key action resolved to a global action, a volume change, IME enter, or unavailable. */
internal sealed interface KeyAction {
    data class Global(val action: Int) : KeyAction
    data class Volume(val direction: Int) : KeyAction
    data object ImeEnter : KeyAction
    /**
     * Carries the reason to report instead of performing an action.
     */
    data class Unavailable(val reason: String) : KeyAction
}
