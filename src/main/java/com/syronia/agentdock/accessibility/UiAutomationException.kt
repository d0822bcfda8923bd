package com.syronia.agentdock.accessibility

import com.syronia.agentdock.runtime.ToolInvocationException

/**
 * A phone tool's checked failure; as a ToolInvocationException it reaches the Nexus with its code
 * and retryable flag.
 */
class UiAutomationException(
    code: String,
    message: String,
    retryable: Boolean = false,
) : ToolInvocationException(code, message, retryable)
