package com.welbevia.player.banner

import android.graphics.Bitmap
import android.graphics.Color
import android.media.MediaMetadataRetriever
import android.util.Log

/**
 * Average color of a video: a few frames, shrunk to 32×32 and averaged into
 * one RGB that tracks the overall color tone.
 *
 * Process-wide cache by path, since setDataSource and three frame decodes are not free.
 */
object VideoTint {
    private const val TAG = "VideoTint"

    /**
     * Guarded by synchronized(cache) on every access.
     */
    private val cache = HashMap<String, Int>()

    /** Memoized — a null result is not cached, so a failure is retried on the next call. */
    fun cached(path: String): Int? = synchronized(cache) { cache[path] }

    /** Blocks on the retriever. Null on any failure. */
    fun fromFile(path: String): Int? {
        cached(path)?.let { return it }
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(path)
            // A missing or unparsable duration gives 0, so all three frames come from time 0.
            val duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.toLongOrNull() ?: 0L
            // Frames at 10%, 50% and 90% of the duration.
            val bitmaps = listOf(0.1, 0.5, 0.9).mapNotNull { f ->
                retriever.getFrameAtTime((duration * f * 1000).toLong(),
                    MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
            }
            // Nothing is cached here, so the next call tries again.
            if (bitmaps.isEmpty()) return null
            val avgs = bitmaps.map { bm ->
                average(bm).also { bm.recycle() }
            }
            // Each frame weighs equally, whatever its content.
            val c = Color.rgb(
                avgs.sumOf { Color.red(it) } / avgs.size,
                avgs.sumOf { Color.green(it) } / avgs.size,
                avgs.sumOf { Color.blue(it) } / avgs.size)
            synchronized(cache) { cache[path] = c }
            return c
        } catch (e: Exception) {
            // Only the exception class is logged.
            Log.w(TAG, "tint failed: ${e.javaClass.simpleName}")
            return null
        } finally {
            // A failing release is swallowed so it cannot replace the result or the logged
            // failure.
            try { retriever.release() } catch (_: Exception) {}
        }
    }

    /** Average via a 32×32 shrink. */
    fun average(bm: Bitmap): Int {
        val s = Bitmap.createScaledBitmap(bm, 32, 32, true)
        val px = IntArray(1024)
        s.getPixels(px, 0, 32, 0, 0, 32, 32)
        // createScaledBitmap may return the input itself; that one belongs to the caller and is
        // not recycled here.
        if (s !== bm) s.recycle()
        var r = 0L; var g = 0L; var b = 0L
        for (c in px) { r += Color.red(c); g += Color.green(c); b += Color.blue(c) }
        return Color.rgb((r / px.size).toInt(), (g / px.size).toInt(), (b / px.size).toInt())
    }
}
