/*
 * Pairs a launch token with its target Intent and the deferred outcome.
 */
package com.syronia.agentdock.accessibility

import android.content.Intent
import kotlinx.coroutines.CompletableDeferred

internal data class PendingActivityLaunch(
    val token: String,
    val target: Intent,
    val result: CompletableDeferred<ActivityLaunchSignal>
)
