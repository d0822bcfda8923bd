package com.syronia.agentdock.accessibility

import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.view.WindowManager

/**
 * Short-lived activity that shows over the keyguard and turns the screen on.
 * It finishes once it has focus on an interactive display, or after a timeout.
 */
class ScreenWakeActivity : Activity() {
    private val handler = Handler(Looper.getMainLooper())
    private val finishTimeout = Runnable { finish() }

    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // API 27 added these per-activity setters. Older releases need the equivalent window
        // flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            )
        }
        // Finishes after 3.5 seconds even if focus on an interactive display never arrives.
        handler.postDelayed(finishTimeout, MAX_ACTIVITY_LIFETIME_MS)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Finish as soon as the window has focus on an interactive display; the timeout covers
        // the cases where that never happens.
        if (hasFocus && getSystemService(PowerManager::class.java)?.isInteractive == true) finish()
    }

    override fun onDestroy() {
        // Dropping the pending timeout keeps finish from running against a destroyed activity.
        handler.removeCallbacks(finishTimeout)
        super.onDestroy()
    }

    private companion object {
        const val MAX_ACTIVITY_LIFETIME_MS = 3_500L
    }
}
