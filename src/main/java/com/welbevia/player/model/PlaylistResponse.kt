package com.welbevia.player.model

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName
import com.welbevia.player.control.CommandCenter

/** Answer of /api/playlist/{location}. */
data class PlaylistResponse(
    val videos: List<VideoItem> = emptyList(),
    val timezone: String? = null,
    @SerializedName("update_prompt") val updatePrompt: Boolean = false,
    val banner: Banner? = null,
    val config: JsonElement? = null,
    @SerializedName("usb_blocked") val usbBlocked: List<String>? = null,
    val commands: List<CommandCenter.Command>? = null,
    @SerializedName("server_time_ms") val serverTimeMs: Long? = null,
)
