package com.welbevia.player

import android.app.Application
import android.content.Context
import android.util.Log

import com.welbevia.player.control.DeviceInfo
import com.welbevia.player.control.LinkLog
import com.welbevia.player.control.ServerClock
import com.welbevia.player.control.Watchdog
import com.welbevia.player.network.ApiConfig
import com.welbevia.player.sync.SyncScheduler

/**
 * Process-wide init: loads config and clock, schedules the watchdog,
 * installs the crash handler and triggers a sync.
 */
open class PlayerApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Config and clock load first; the sync at the end of onCreate is triggered only after
        // them.
        ApiConfig.load(this)
        ServerClock.load(this)
        LinkLog.onAppStart(this)
        Watchdog.schedule(this)

        // Record the crash and notify the watchdog, then hand over to the
        // previous handler, or kill the process when there is none.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        // Installed before the sync trigger, so a crash during that call is already recorded.
        Thread.setDefaultUncaughtExceptionHandler { thread, e ->
            try {
                DeviceInfo.setCrash(this, e)
                Log.e("PlayerApplication", "crash, restart=${Watchdog.onCrash(this)}", e)
            } catch (_: Throwable) {
                // The crash handler must never throw itself.
            }
            // Without a previous handler the process is killed so it does not linger after a
            // crash.
            previous?.uncaughtException(thread, e) ?: android.os.Process.killProcess(android.os.Process.myPid())
        }

        SyncScheduler.triggerImmediateSync(this)
    }
}
