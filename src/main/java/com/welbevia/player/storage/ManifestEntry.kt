package com.welbevia.player.storage

/**
 * One local video of [VideoManifestStore]. status is "synced" for a downloaded video and
 * "pending_upload" for a USB video waiting for upload; upload is the upload's outcome.
 */
data class ManifestEntry(
    val id: String = "",
    val fileHash: String = "",
    val filename: String = "",
    val localPath: String = "",
    val orderIndex: Int = 0,
    val startDate: String? = null,
    val endDate: String? = null,
    val updatedAt: String? = null,
    val status: String = "synced",
    val timeStart: String? = null,
    val timeEnd: String? = null,
    val usbName: String? = null,
    val upload: String? = null,
)
