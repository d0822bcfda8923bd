/*
 * Serializable result holding a list of AppEntry values plus a truncated flag.
 */
package com.syronia.agentdock.runtime

import kotlinx.serialization.Serializable

@Serializable
data class AppListResult(val apps: List<AppEntry>, val truncated: Boolean)
