/*
 * Holds the API base URL and device token in volatile shared fields, seeded from Prefs by load and
 * saved to Prefs by the apply methods.
 */
package com.welbevia.player.network

import android.content.Context
import com.welbevia.player.storage.Prefs

object ApiConfig {
    private const val DEFAULT_API_KEY = ""
    private val DEFAULT_BASE_URL = "https://api.player-backend.example"
    @Volatile
    var BASE_URL: String = DEFAULT_BASE_URL
        private set

    // Device token used as the API key. Empty until one is loaded or applied.
    @Volatile
    var API_KEY: String = DEFAULT_API_KEY
        private set

    fun load(context: Context) {
        val token = Prefs.getDeviceToken(context)
        // A missing stored token keeps the current key.
        if (token != null) API_KEY = token
        Prefs.getBaseUrl(context)?.let { BASE_URL = it }
    }

    fun applyBaseUrl(context: Context, url: String) {
        BASE_URL = url
        Prefs.setBaseUrl(context, url)
    }

    fun applyDeviceToken(context: Context, token: String) {
        API_KEY = token
        Prefs.setDeviceToken(context, token)
    }

    /**
     * Prefs still holds the token, so the next load restores it.
     */
    fun clearDeviceToken() {
        API_KEY = ""
    }
}
