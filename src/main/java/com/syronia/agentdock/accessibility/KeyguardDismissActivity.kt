package com.syronia.agentdock.accessibility

import android.app.Activity
import android.app.KeyguardManager
import android.os.Build
import android.os.Bundle
import android.view.WindowManager

/**
 * Shows over the keyguard and asks Android to dismiss it for the pending request whose token it
 * was started with; reports the outcome to [KeyguardDismissCoordinator] and finishes.
 */
class KeyguardDismissActivity : Activity() {
    private var requestToken: String = ""

    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestToken = intent.getStringExtra(EXTRA_REQUEST_TOKEN).orEmpty()
        if (!KeyguardDismissCoordinator.isCurrent(requestToken)) {
            finish()
            return
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
        }
        getSystemService(KeyguardManager::class.java)!!.requestDismissKeyguard(
            this,
            object : KeyguardManager.KeyguardDismissCallback() {
                override fun onDismissSucceeded() = finishWith(KeyguardDismissSignal.Dismissed)
                override fun onDismissCancelled() = finishWith(KeyguardDismissSignal.Cancelled)
                override fun onDismissError() = finishWith(KeyguardDismissSignal.Error)
            },
        )
    }

    private fun finishWith(signal: KeyguardDismissSignal) {
        KeyguardDismissCoordinator.complete(requestToken, signal)
        finish()
    }

    companion object {
        const val EXTRA_REQUEST_TOKEN = "request_token"
    }
}
