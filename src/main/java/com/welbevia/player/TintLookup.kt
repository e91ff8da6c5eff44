package com.welbevia.player

import com.welbevia.player.banner.VideoTint

/** Reads the tint for the video file at [path]. */
internal suspend fun tintFromFile(path: String): Int? = VideoTint.fromFile(path)
