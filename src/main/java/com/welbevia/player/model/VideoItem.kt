/*
 * Describes one video entry parsed by Gson, mapping snake_case JSON keys to fields; the time
 * window, size and label default to null when absent.
 */
package com.welbevia.player.model

import com.google.gson.annotations.SerializedName

data class VideoItem(
    val id: String,
    val filename: String,
    @SerializedName("file_hash") val fileHash: String,
    @SerializedName("order_index") val orderIndex: Int,
    val url: String,
    @SerializedName("time_start") val timeStart: String? = null,
    @SerializedName("time_end") val timeEnd: String? = null,
    val size: Long? = null,
    val label: String? = null,
)
