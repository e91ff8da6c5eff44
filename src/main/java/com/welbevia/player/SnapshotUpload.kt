package com.welbevia.player

import android.graphics.Bitmap

import com.welbevia.player.control.CommandCenter
import com.welbevia.player.control.Snapshot

/** Encodes and uploads the snapshot for [commandId], then reports the result.
 *  The bitmap is recycled in the finally so a failed upload can't leak it. */
internal suspend fun PlayerActivity.uploadSnapshot(
    bmp: Bitmap, maxKb: Int, res: Int, commandId: Long,
) {
    // If jpeg or upload throws, the bitmap is still recycled, the exception propagates and no
    // result is reported.
    val ok = try {
        Snapshot.upload(Snapshot.jpeg(bmp, maxKb, res), commandId)
    } finally {
        bmp.recycle()
    }
    CommandCenter.setResult(applicationContext, commandId, if (ok) "ok" else "failed")
}
