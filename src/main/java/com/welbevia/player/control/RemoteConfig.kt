package com.welbevia.player.control

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.gson.JsonObject
import com.google.gson.JsonParser

/**
 * Хранилище присланного конфига с кэшем в SharedPreferences, который переживает
 * перезапуск процесса.
 */
object RemoteConfig {
    private const val PREFS = "screenikum_config"

    /**
     * Volatile because update may run off the main thread while get reads.
     */
    @Volatile private var current: PlayerConfig? = null

    // Подписчики получают новый конфиг; postValue допускает вызов не из главного потока.
    private val _config = MutableLiveData<PlayerConfig>()
    val config: LiveData<PlayerConfig> get() = _config

    /** Текущий конфиг: из памяти, иначе из кэша prefs, иначе дефолты. */
    fun get(c: Context): PlayerConfig {
        current?.let { return it }
        val sp = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val cached = sp.getString("json", null)?.let {
            runCatching { PlayerConfig.parse(JsonParser.parseString(it).asJsonObject) }.getOrNull()
        }
        // Defaults are not written to prefs, so they never hide a later update.
        val cfg = cached ?: PlayerConfig()
        current = cfg
        return cfg
    }

    /**
     * Применить конфиг из очередного ответа. null или тот же JSON при уже загруженном
     * конфиге игнорируются; неразбираемый конфиг не сохраняется.
     */
    fun update(c: Context, o: JsonObject?) {
        if (o == null) return
        val json = o.toString()
        val sp = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // When nothing is loaded in memory, the same JSON is still parsed and posted, so observers
        // receive a value.
        if (json == sp.getString("json", null) && current != null) return
        val cfg = runCatching { PlayerConfig.parse(o) }.getOrNull() ?: return
        // The cache is written before posting, and apply persists it asynchronously.
        sp.edit().putString("json", json).apply()
        current = cfg
        _config.postValue(cfg)
    }
}
