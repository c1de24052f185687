package com.solririo.app.fakecall

import android.content.Context
import android.os.PowerManager

/**
 * Wakes the phone for a call whose alarm has fired. The lock is let go by itself after a minute;
 * the call screens then keep the display on through their window flags.
 */
object WakeLocker {
    private const val HOLD_TIME = 60 * 1000L
    private var wakeLock: PowerManager.WakeLock? = null

    @Suppress("DEPRECATION")
    fun acquire(context: Context) {
        wakeLock?.let { if (it.isHeld) it.release() }
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        wakeLock = powerManager.newWakeLock(
            PowerManager.FULL_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP or PowerManager.ON_AFTER_RELEASE,
            "fakecall:WakeLocker"
        ).apply { acquire(HOLD_TIME) }
    }
}
