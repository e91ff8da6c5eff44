/*
 * Checks whether a USB video file can be played and returns a Russian message naming what must
 * change, or null when the file fits. Files without an .mp4 extension are rejected first. The
 * track formats are then read with MediaExtractor, and only the first video and first audio track
 * are judged. The video must be H.264, 1920×1080 in either orientation, unrotated and about 25
 * fps, and any audio must be AAC. The frame rate comes from the format or, failing that, from
 * sample timestamps.
 */
package com.welbevia.player.usb

import android.media.MediaExtractor
import android.media.MediaFormat
import java.io.File
import java.util.Locale

object UsbFormatCheck {

    fun problem(file: File): String? {
        if (file.extension.lowercase(Locale.US) != "mp4") {
            return "нужен файл MP4 (сейчас ." + file.extension + ")"
        }
        val ex = MediaExtractor()
        try {
            ex.setDataSource(file.absolutePath)
            var videoIdx = -1
            var video: MediaFormat? = null
            var audioMime: String? = null
            for (i in 0 until ex.trackCount) {
                val f = ex.getTrackFormat(i)
                val mime = f.getString(MediaFormat.KEY_MIME) ?: continue
                if (mime.startsWith("video/") && video == null) {
                    videoIdx = i
                    video = f
                } else if (mime.startsWith("audio/") && audioMime == null) {
                    audioMime = mime
                }
            }
            // With no video track, only this message is returned and none of the other checks run.
            val vf = video ?: return "в файле нет видео"
            val need = ArrayList<String>()
            if (vf.getString(MediaFormat.KEY_MIME) != MediaFormat.MIMETYPE_VIDEO_AVC)
                need.add("кодек H.264")
            val w = vf.getInteger(MediaFormat.KEY_WIDTH)
            val h = vf.getInteger(MediaFormat.KEY_HEIGHT)
            if (!((w == 1920 && h == 1080) || (w == 1080 && h == 1920)))
                need.add("размер 1920×1080 или 1080×1920 (сейчас ${w}×$h)")
            if (vf.containsKey(KEY_ROTATION) &&
                vf.getInteger(KEY_ROTATION) % 360 != 0
            ) need.add("без поворота в свойствах файла")
            val fps = frameRate(vf) ?: countFrameRate(ex, videoIdx)
            // A rate within 0.5 of 25 passes, so 25.4 is accepted and 24 is not. An unknown rate
            // is not reported.
            if (fps != null && Math.abs(fps - 25f) > 0.5f)
                need.add("25 кадров/с (сейчас ${String.format(Locale.US, "%.0f", fps)})")
            if (audioMime != null && audioMime != MediaFormat.MIMETYPE_AUDIO_AAC)
                need.add("звук AAC")
            return if (need.isEmpty()) null else "нужно: " + need.joinToString(", ")
        } catch (e: Exception) {
            // Any read failure, such as an unsupported container, gives one generic message
            // instead of partial findings.
            return "файл не читается"
        } finally {
            // Runs on every path, including the early returns, so the extractor is always
            // released.
            ex.release()
        }
    }

    private const val KEY_ROTATION = "rotation-degrees"

    private fun frameRate(f: MediaFormat): Float? = try {
        if (f.containsKey(MediaFormat.KEY_FRAME_RATE)) {
            try {
                // The rate may be stored as an int or a float, and getInteger throws
                // ClassCastException for a float.
                f.getInteger(MediaFormat.KEY_FRAME_RATE).toFloat()
            } catch (e: ClassCastException) {
                f.getFloat(MediaFormat.KEY_FRAME_RATE)
            }
        } else null
    } catch (e: Exception) {
        null
    }

    /** Оценка fps по таймстемпам сэмплов первых двух секунд видеотрека. */
    private fun countFrameRate(ex: MediaExtractor, track: Int): Float? {
        if (track < 0) return null
        ex.selectTrack(track)
        var n = 0
        var last = 0L
        while (true) {
            val t = ex.sampleTime
            // Stops at the end of the stream, where the time is negative, or past two seconds.
            if (t < 0 || t > 2_000_000L) break
            last = t
            n++
            if (!ex.advance()) break
        }
        // For example, 51 samples ending at 2,000,000 µs give 50 / 2 s = 25 fps. Fewer than 10
        // samples are too few for an estimate.
        return if (n >= 10 && last > 0) (n - 1) * 1_000_000f / last else null
    }
}
