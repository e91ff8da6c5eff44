/*
 * Drives the player activity over local manifest entries with host decoders installed. It checks
 * which entries reach the player queue and in what order, how a failed play is classified and
 * recorded, and how remote config sets volume, quiet hours and the black cover. The video helper
 * writes a file and its manifest entry. Each test then starts the player and pumps until the
 * expected media item, view state or recorded play_error appears.
 */
package com.welbevia.player

import android.content.Context
import android.view.View
import android.widget.TextView
import android.os.Looper
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import com.google.gson.JsonParser
import com.welbevia.player.control.PlayErrors
import com.welbevia.player.control.RemoteConfig
import com.welbevia.player.control.ServerClock
import com.welbevia.player.host.installDecoders
import com.welbevia.player.storage.Integrity
import com.welbevia.player.storage.ManifestEntry
import com.welbevia.player.storage.VideoManifestStore
import java.io.File
import java.io.RandomAccessFile
import java.time.Duration
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaCodec

@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before fun decoders() = installDecoders()
    @After fun end() = endOfTest()

    /** A local video: a copy of the test clip (or [bytes]) in the manifest. */
    private fun video(id: String, order: Int, bytes: ByteArray? = null, status: String = "synced",
                      timeStart: String? = null, timeEnd: String? = null, startDate: String? = null): ManifestEntry {
        // The file is named by id alone, so ids must differ within a test; writing again
        // overwrites an earlier file of that id.
        val file = File(VideoManifestStore.videosDir(app), "${id}.mp4")
        // Defaults to the test clip; passing bytes such as 4096 copies of 7 gives a file that
        // cannot be decoded.
        file.writeBytes(bytes ?: clip())
        // fileHash is just the id, not a digest of the file.
        val e = ManifestEntry(id = id, fileHash = id, filename = "$id.mp4", localPath = file.path, orderIndex = order,
            status = status, timeStart = timeStart, timeEnd = timeEnd, startDate = startDate)
        VideoManifestStore.update(app) { it[id] = e }
        return e
    }

    /**
     * Formats a minute of the day as HH:mm and wraps across midnight: adding 1440 first keeps
     * negatives positive, so -5 gives 1435, i.e. "23:55", and 1445 gives 5, i.e. "00:05"; it only
     * holds for minutes above -1440.
     */
    private fun hm(minute: Int) = "%02d:%02d".format((minute + 1440) % 1440 / 60, (minute + 1440) % 60)
    /**
     * Media ids of everything queued in the player, in queue order.
     */
    private fun ids(a: PlayerActivity) = (0 until a.player.mediaItemCount).map { a.player.getMediaItemAt(it).mediaId }
    /**
     * Gives "" while no play error has been recorded.
     */
    private fun playError(): String = app.getSharedPreferences("screenikum_state", Context.MODE_PRIVATE).getString("play_error", "")!!

    @Test
    fun localVideosPlayInOrderInsideTheirTimeAndDateWindows() {
        val now = ServerClock.minuteOfDay(app)
        // Tomorrow's date is formatted in the server clock's zone, the same zone the start date is
        // judged in.
        val tomorrow = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = ServerClock.zone(app) }
            .format(Date(ServerClock.now() + 86_400_000L))
        // c's window contains now, a and b have none, late opens in ten minutes, usb starts
        // tomorrow and gone has no file. The queue must therefore be a, b, c, sorted by orderIndex
        // 1, 2, 3, even though late also has order 2.
        video("c", 3, timeStart = hm(now - 5), timeEnd = hm(now + 5))
        video("a", 1)
        video("late", 2, timeStart = hm(now + 10), timeEnd = hm(now + 20))
        video("usb", 0, status = "pending_upload", startDate = tomorrow)
        video("b", 2)
        VideoManifestStore.update(app) { it["gone"] = ManifestEntry(id = "gone", localPath = "/nonexistent/x.mp4") }

        val activity = startPlayer()
        assertEquals(listOf("a", "b", "c"), ids(activity))
        assertEquals(View.GONE, activity.findViewById<TextView>(R.id.waitingText)!!.visibility)
        // Seeing b become current shows playback moving on from a to b.
        pumpUntil { activity.player.currentMediaItem?.mediaId == "b" }
    }

    @Test
    fun waitingTextTellsNothingLocalFromNothingForNow() {
        val activity = startPlayer()
        val text = activity.findViewById<TextView>(R.id.waitingText)!!
        assertEquals(View.VISIBLE, text.visibility)
        assertEquals(activity.getString(R.string.waiting_for_videos), text.text.toString())

        // Adding a video whose window opens later and notifying the update must switch the text
        // from waiting-for-videos to no-videos-for-now while the queue stays empty.
        val now = ServerClock.minuteOfDay(app)
        video("late", 1, timeStart = hm(now + 10), timeEnd = hm(now + 20))
        com.welbevia.player.sync.PlaylistUpdateNotifier.notifyUpdated()
        pumpUntil { text.text.toString() == activity.getString(R.string.no_videos_for_time) }
        assertEquals(0, activity.player.mediaItemCount)
    }

    @Test
    fun aBrokenDownloadedVideoIsDeletedForRedownload() {
        // An undecodable file with status synced must be deleted, removed from the manifest and
        // recorded as DELETE_AND_REDOWNLOAD, leaving only ok queued.
        val bad = video("bad", 1, bytes = ByteArray(4096) { 7 })
        video("ok", 2)
        val activity = startPlayer()
        pumpUntil { !File(bad.localPath).exists() }

        assertFalse(VideoManifestStore.load(app).containsKey("bad"))
        assertTrue(playError(), playError().contains("DELETE_AND_REDOWNLOAD"))
        assertEquals(listOf("ok"), ids(activity))
    }

    @Test
    fun aBrokenUsbVideoIsSkippedWithANotice() {
        // The same broken bytes with status pending_upload must be kept on disk, shown with the
        // video_broken notice and recorded as SKIP_BROKEN.
        val bad = video("usbbad", 1, bytes = ByteArray(4096) { 7 }, status = "pending_upload")
        video("ok", 2)
        val activity = startPlayer()
        val notice = activity.findViewById<TextView>(R.id.usbNotice)!!
        pumpUntil { notice.visibility == View.VISIBLE }

        assertEquals(activity.getString(R.string.video_broken), notice.text.toString())
        assertTrue(File(bad.localPath).exists())
        assertEquals(listOf("ok"), ids(activity))
        assertTrue(playError(), playError().contains("SKIP_BROKEN"))
    }

    @Test
    fun anErrorThatIsNotABrokenFileIsRetriedLater() {
        // This decoder throws from its callback, so decoding fails for a reason other than the
        // file's content.
        ShadowMediaCodec.addDecoder("c2.host.avc.decoder",
            ShadowMediaCodec.CodecConfig(1 shl 20, 1 shl 20) { _, _ -> throw IllegalStateException("decoder died") })
        val v = video("v", 1)
        val activity = startPlayer()
        var errors = 0
        activity.player.addListener(object : Player.Listener {
            override fun onPlayerError(error: PlaybackException) { errors++ }
        })
        pumpUntil(step = 50) { errors == 1 }
        assertTrue(playError(), playError().contains("RETRY_LATER"))

        // Idling for one second less than RETRY_MS must not bring a second error; the retry comes
        // only after the rest of the delay, and the file is kept.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PlayErrors.RETRY_MS - 1_000))
        assertEquals(1, errors)
        pumpUntil(step = 50) { errors == 2 }
        assertTrue(File(v.localPath).exists())
    }

    @Test
    fun aMissingFileMovesOnToTheNextVideo() {
        val gone = video("gone", 1)
        video("ok", 2)
        // Putting a directory at the file's path makes it unplayable while the path still exists;
        // the error is recorded as NONE and playback moves on to ok.
        File(gone.localPath).delete()
        File(gone.localPath).mkdir()
        val activity = startPlayer()
        pumpUntil { playError().contains("NONE") }
        pumpUntil { activity.player.currentMediaItem?.mediaId == "ok" }
    }

    @Test
    fun volumeQuietHoursAndTheBlackScreenFollowTheConfig() {
        video("a", 1)
        val activity = startPlayer()
        RemoteConfig.update(app, JsonParser.parseString("""{"volume":40}""").asJsonObject)
        // A volume of 40 in the config is expected as 0.4f on the player.
        pumpUntil { activity.player.volume == 0.4f }

        val now = ServerClock.minuteOfDay(app)
        // The mute window runs from one minute ago to two minutes ahead, so it contains now; with
        // black_outside and seven empty day lists the assertions expect muted sound, the black
        // cover and no playWhenReady.
        RemoteConfig.update(app, JsonParser.parseString(
            """{"volume":40,"mute_from":"${hm(now - 1)}","mute_to":"${hm(now + 2)}","black_outside":true,"hours":[[],[],[],[],[],[],[]]}""").asJsonObject)
        pumpUntil { activity.player.volume == 0f }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.blackCover)!!.visibility)
        assertFalse(activity.player.playWhenReady)
    }

    @Test
    fun aVideoThatStopsEarlyIsMarkedForTheNextCheck() {
        val cut = video("cut", 1)
        // Cutting the file to a quarter of its length makes the video end early; Integrity must
        // then hold a suspect entry for the path whose detail contains the marker text checked
        // below.
        RandomAccessFile(cut.localPath, "rw").use { it.setLength(it.length() / 4) }
        startPlayer()
        pumpUntil(60_000, step = 30) { Integrity.suspectOf(cut.localPath) != null }
        assertTrue(Integrity.suspectOf(cut.localPath)!!.detail.contains("оборвался"))
    }
}
