/*
 * The device's media extractor in the Robolectric host: Robolectric's own MediaExtractor shadow
 * finds no track in a real file, so this shadow hands each call the app makes on to media3's
 * MediaExtractorCompat, which reads the real MP4 (mime, size, frame rate, rotation, sample times).
 * Registered with @Config(shadows = [HostMediaExtractor::class]) by the host and the tests.
 */
package com.welbevia.player.host

import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import androidx.media3.exoplayer.MediaExtractorCompat
import java.io.File
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(MediaExtractor::class)
class HostMediaExtractor {
    private val ex = MediaExtractorCompat(RuntimeEnvironment.getApplication())

    @Implementation
    fun setDataSource(path: String) = ex.setDataSource(Uri.fromFile(File(path)), 0)

    @Implementation
    fun getTrackCount(): Int = ex.trackCount

    @Implementation
    fun getTrackFormat(index: Int): MediaFormat = ex.getTrackFormat(index)

    @Implementation
    fun selectTrack(index: Int) = ex.selectTrack(index)

    @Implementation
    fun getSampleTime(): Long = ex.sampleTime

    @Implementation
    fun advance(): Boolean = ex.advance()

    @Implementation
    fun release() = ex.release()
}
