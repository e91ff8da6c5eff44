package com.welbevia.player

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

import com.welbevia.player.update.UpdateManager

/**
 * "Draw over other apps" helpers.
 */
object OverlayPermission {

    /**
     * Below API 23 the permission is granted at install time, so this is always true there.
     */
    fun isGranted(c: Context): Boolean =
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) true
        else Settings.canDrawOverlays(c)

    /** True on API 29+ when the permission is not granted yet. */
    fun isNeeded(c: Context): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !isGranted(c)

    /**
     * Tries to grant SYSTEM_ALERT_WINDOW itself via a su shell
     * (`appops set …`). Returns true only when root is available and the
     * command exited with 0; any failure yields false.
     * Call off the main thread (spawns a process and waits for it).
     */
    fun tryGrantWithRoot(c: Context): Boolean {
        return try {
            // && short-circuits: without root no su process is spawned and the result is false.
            UpdateManager.hasRoot() && ProcessBuilder(
                "su", "-c",
                "appops set ${c.packageName} SYSTEM_ALERT_WINDOW allow"
            ).redirectErrorStream(true).start().waitFor() == 0
        } catch (_: Exception) {
            false
        }
    }

    /** Opens the system grant screen. true if some settings screen opened. */
    fun openSettings(a: Activity): Boolean {
        val pkg = Uri.parse("package:${a.packageName}")
        // Ordered best-screen-first; ANY ActivityNotFound/Security → next.
        val candidates = listOf(
            Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, pkg),
            Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION),
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, pkg),
        )
        // The first screen that opens wins; the package-specific overlay screen comes before the
        // generic one, then app details.
        for (intent in candidates) {
            try {
                a.startActivity(intent)
                return true
            } catch (_: ActivityNotFoundException) {
            } catch (_: SecurityException) {
            }
        }
        // Reached only when every candidate threw ActivityNotFoundException or SecurityException.
        return false
    }
}
