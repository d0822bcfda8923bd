/*
 * Produces randomized retry delays whose upper bound doubles on each nextDelayMs call, from
 * baseDelayMs up to maxDelayMs; reset starts the growth over.
 */
package com.syronia.agentdock.bridge

import kotlin.math.min
import kotlin.random.Random

class ReconnectBackoff(
    private val baseDelayMs: Long = 1_000L,
    private val maxDelayMs: Long = 30_000L,
    private val randomBelow: (Long) -> Long = { upperExclusive -> Random.nextLong(upperExclusive) },
) {
    private var attempt = 0

    init {
        require(baseDelayMs > 0) { "base delay must be positive" }
        require(maxDelayMs >= baseDelayMs) { "max delay must be >= base delay" }
    }

    // Exponential window capped at maxDelayMs; the returned delay is picked at random within it.
    fun nextDelayMs(): Long {
        // With the defaults, attempt 5 gives 1000 * 32 = 32000, which is capped to 30000.
        val exponent = attempt.coerceAtMost(20)
        val delayWindow = min(maxDelayMs, baseDelayMs * (1L shl exponent))
        attempt = (attempt + 1).coerceAtMost(20)
        // Adding 1 makes the upper bound inclusive, so the delay lies in 0..delayWindow.
        return randomBelow(delayWindow + 1)
    }

    fun reset() {
        attempt = 0
    }
}
