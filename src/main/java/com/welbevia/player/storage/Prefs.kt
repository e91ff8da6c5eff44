package com.welbevia.player.storage

import android.content.Context
import java.util.UUID

/** The device's own settings: pairing, backend address, time zone and the 401 streak. */
object Prefs {
    private const val PREFS = "screenikum_prefs"

    private fun prefs(c: Context) = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun getDeviceToken(c: Context): String? = prefs(c).getString("device_token", null)
    fun setDeviceToken(c: Context, token: String) = prefs(c).edit().putString("device_token", token).commit()

    fun getBaseUrl(c: Context): String? = prefs(c).getString("base_url", null)
    fun setBaseUrl(c: Context, url: String) = prefs(c).edit().putString("base_url", url).commit()

    fun getZone(c: Context): String? = prefs(c).getString("zone", null)
    fun setZone(c: Context, zone: String) = prefs(c).edit().putString("zone", zone).apply()

    fun getLocationCode(c: Context): String? = prefs(c).getString("location_code", null)
    fun setLocationCode(c: Context, code: String) = prefs(c).edit().putString("location_code", code).commit()

    /** The code this device was paired with, shown again by the show_code command. */
    fun getPairingCode(c: Context): String? = prefs(c).getString("pairing_code", null)
    fun setPairingCode(c: Context, code: String) = prefs(c).edit().putString("pairing_code", code).apply()

    /** Made once and kept, so the backend sees the same device across pairings. */
    @Synchronized
    fun getDeviceId(c: Context): String = prefs(c).getString("device_id", null)
        ?: UUID.randomUUID().toString().also { prefs(c).edit().putString("device_id", it).commit() }

    /** Counts one more 401; the first one of a streak records when it began. */
    @Synchronized
    fun incAuthFailures(c: Context): Int {
        val p = prefs(c)
        val n = p.getInt("auth_failures", 0) + 1
        p.edit().putInt("auth_failures", n).apply {
            if (!p.contains("auth_failing_since")) putLong("auth_failing_since", System.currentTimeMillis())
        }.apply()
        return n
    }

    /** How long the 401s have lasted, 0 without a streak. */
    fun authFailingMs(c: Context): Long =
        prefs(c).getLong("auth_failing_since", 0L).takeIf { it > 0 }?.let { System.currentTimeMillis() - it } ?: 0L

    fun resetAuthFailures(c: Context) {
        val p = prefs(c)
        if (p.contains("auth_failures")) p.edit().remove("auth_failures").remove("auth_failing_since").apply()
    }

    fun clearPairing(c: Context) {
        prefs(c).edit().remove("device_token").remove("location_code")
            .remove("auth_failures").remove("auth_failing_since").commit()
    }
}
