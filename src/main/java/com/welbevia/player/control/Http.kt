package com.welbevia.player.control

import com.google.gson.Gson
import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

/** Общие HTTP-клиент и Gson. */
object Http {
    /** Общий клиент на весь процесс. */
    val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(180, TimeUnit.SECONDS)
        .build()

    /**
     * One Gson instance serializes every report body, including nested maps.
     */
    val gson = Gson()
}
