package com.welbevia.player.control

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** The watchdog's alarms: the periodic check and the delayed launch both bring the player up. */
class WatchdogReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == Watchdog.ACTION_CHECK || intent.action == Watchdog.ACTION_LAUNCH) {
            Watchdog.openPlayer(context)
        }
    }
}
