package com.welbevia.player

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Autostart when the device powers on, so the player comes back up
 * unattended.
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Cold boot + HTC-style quick boot; other actions are ignored.
        if (intent.action !in BOOT_ACTIONS) return
        // NEW_TASK is required because a receiver has no task to start an activity in; CLEAR_TOP
        // reuses an existing PlayerActivity instead of stacking another.
        val start = Intent(context, PlayerActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        try {
            context.startActivity(start)
        } catch (e: Exception) {
            // Starting an activity from the background can fail; log with the overlay state.
            Log.w("BootReceiver", "autostart failed (overlay=${OverlayPermission.isGranted(context)})", e)
        }
    }

    companion object {
        /**
         * Only these three actions start the player; the two quick-boot strings are vendor
         * variants of boot completion.
         */
        private val BOOT_ACTIONS = setOf(
            Intent.ACTION_BOOT_COMPLETED,
            "android.intent.action.QUICKBOOT_POWERON",
            "com.htc.intent.action.QUICKBOOT_POWERON",
        )
    }
}
