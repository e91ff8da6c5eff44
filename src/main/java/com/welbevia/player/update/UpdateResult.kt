/*
 * Keeps the outcome of an app update in private SharedPreferences. attempt saves the version being
 * tried, fail or checkInstalled turn it into a stamped status line with an ok flag, and get reads
 * that pair back. checkInstalled clears the attempt keys once the running code reaches the target,
 * so the same install is not reported again.
 */
package com.welbevia.player.update

import android.content.Context
import android.content.SharedPreferences
import com.welbevia.player.BuildConfig
import com.welbevia.player.control.ServerClock
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object UpdateResult {
    private const val PREFS = "screenikum_state"
    private fun prefs(c: Context): SharedPreferences =
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Formats the time with ServerClock's time and zone, for example 05.03 14:07.
     */
    private fun stamp(c: Context): String =
        SimpleDateFormat("dd.MM HH:mm", Locale.US).apply {
            timeZone = ServerClock.zone(c)
        }.format(Date(ServerClock.now()))

    fun attempt(c: Context, version: String, code: Int) {
        prefs(c).edit().putString("upd_try_version", version)
            .putInt("upd_try_code", code).apply()
    }

    fun fail(c: Context, why: String) {
        // The attempt keys stay in place, so a later checkInstalled can still record success. The
        // reason is flattened to one line and the whole message is cut to 180 characters.
        val v = prefs(c).getString("upd_try_version", null) ?: "?"
        prefs(c).edit()
            .putString("upd_result", "${stamp(c)} $v не встало: ${why.replace('\n', ' ').trim()}".take(180))
            .putBoolean("upd_ok", false).apply()
    }

    fun checkInstalled(c: Context, versionCode: Int = BuildConfig.VERSION_CODE, versionName: String = BuildConfig.VERSION_NAME) {
        val tryCode = prefs(c).getInt("upd_try_code", 0)
        // A stored code of 0 means no attempt is pending. For example, a try of 42 with version 43
        // running counts as installed.
        if (tryCode > 0 && versionCode >= tryCode) {
            prefs(c).edit()
                .putString("upd_result", "${stamp(c)} $versionName установлено")
                .putBoolean("upd_ok", true)
                .remove("upd_try_code").remove("upd_try_version").apply()
        }
    }

    fun get(c: Context): Pair<String, Boolean>? {
        val r = prefs(c).getString("upd_result", null) ?: return null
        return r to prefs(c).getBoolean("upd_ok", false)
    }
}
