/*
 * Keeps the current banner in private shared preferences as JSON and publishes it through
 * LiveData.
 */
package com.welbevia.player.banner

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.welbevia.player.model.Banner
import com.google.gson.Gson

object BannerState {
    private const val PREFS = "screenikum_banner"
    private const val KEY = "banner_json"
    private val gson = Gson()
    private val _banner = MutableLiveData<Banner?>()
    val banner: LiveData<Banner?> get() = _banner

    /**
     * Returns null when nothing is stored, the JSON fails to parse or the banner is not valid, and
     * never touches the LiveData.
     */
    fun load(context: Context): Banner? = try {
        val s = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY, null)
        s?.let { gson.fromJson(it, Banner::class.java)?.takeIf(Banner::isValid) }
    } catch (_: Exception) { null }

    fun update(context: Context, banner: Banner?) {
        val normalized = banner?.takeIf { it.isValid() }
        // An invalid banner counts as null, and nothing is written or posted when storage and the
        // live value already hold it.
        if (normalized == load(context) && _banner.value == normalized) return
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().also { edit ->
            if (normalized == null) edit.remove(KEY)
            else edit.putString(KEY, gson.toJson(normalized))
        }.apply()
        // postValue lets update run off the main thread, while apply writes the preferences
        // asynchronously.
        _banner.postValue(normalized)
    }
}
