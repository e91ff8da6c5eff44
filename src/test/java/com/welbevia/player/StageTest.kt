/*
 * Lays out the video and its stage on a 1920x1080 mdpi landscape screen for each banner video
 * mode, for manual output areas and for the test-frame command. Before each test one clip is
 * placed in the manifest; after each, the banner is reset before endOfTest. Tests change
 * BannerState or RemoteConfig and pump until a view's bounds reach the expected values.
 */
package com.welbevia.player

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.media.MediaMetadataRetriever
import android.os.Looper
import android.view.View
import com.google.gson.JsonParser
import com.welbevia.player.banner.BannerState
import com.welbevia.player.control.CommandCenter
import com.welbevia.player.control.DeviceInfo
import com.welbevia.player.control.RemoteConfig
import com.welbevia.player.display.OutputArea
import com.welbevia.player.display.TestFrameView
import com.welbevia.player.host.installDecoders
import com.welbevia.player.model.Banner
import com.welbevia.player.model.BannerGeometryConfig
import com.welbevia.player.storage.ManifestEntry
import com.welbevia.player.storage.VideoManifestStore
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaMetadataRetriever

/** A 1920x1080 screen: the bar of a landscape banner is 140 px, the video above it 940. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
class StageTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var path: String

    @Before
    fun oneVideo() {
        installDecoders()
        val file = File(VideoManifestStore.videosDir(app), "v.mp4")
        file.writeBytes(clip())
        path = file.path
        VideoManifestStore.update(app) { it["v"] = ManifestEntry(id = "v", localPath = path, filename = "v.mp4") }
    }

    @After fun end() {
        // Resets the banner so one set in a test does not carry into the next.
        BannerState.update(app, null)
        endOfTest()
    }

    /**
     * Bounds as left, top, width, height in pixels.
     */
    private fun bounds(v: View) = listOf(v.left, v.top, v.width, v.height)
    private fun config(json: String) = RemoteConfig.update(app, JsonParser.parseString(json).asJsonObject)

    @Test
    fun theVideoSitsBesideTheBannerAsItsModeSays() {
        // Metadata for this path is given a 4000 ms duration and solid red 32x32 frames at 0.4, 2
        // and 3.6 seconds; the mix mode below expects the stage background to take that red.
        val red = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "4000")
        for (us in listOf(400_000L, 2_000_000L, 3_600_000L)) ShadowMediaMetadataRetriever.addFrame(path, us, red)
        val activity = startPlayer()
        val video = activity.findViewById<View>(R.id.playerView)!!
        val stage = activity.findViewById<View>(R.id.stage)!!
        assertEquals(listOf(0, 0, 1920, 1080), bounds(video))

        fun mode(m: String, expected: List<Int>) {
            BannerState.update(app, Banner(url = "https://example.org", title = "T", subtitle = "S", geometry = BannerGeometryConfig(video = m)))
            pumpUntil { bounds(video) == expected }
        }
        // squash keeps full width and shrinks height to the 940 px above the bar.
        mode("squash", listOf(0, 0, 1920, 940))
        assertEquals(Color.BLACK, (stage.background as ColorDrawable).color)
        // crop keeps the full 1920x1080 size and shifts it up by the 140 px bar.
        mode("crop", listOf(0, -140, 1920, 1080))
        // mix centres a 1796-wide video: (1920 - 1796) / 2 = 62.
        mode("mix", listOf(62, 0, 1796, 940))
        pumpUntil { (stage.background as ColorDrawable).color == Color.RED }
        // The fit bounds depend on the clip's format, so they are checked only once the player
        // knows it: 940 x 16/9 is about 1671 wide, centred at (1920 - 1671) / 2, about 124.
        pumpUntil(step = 50) { activity.player.videoFormat != null }
        mode("fit", listOf(124, 0, 1671, 940))

        BannerState.update(app, null)
        pumpUntil { bounds(video) == listOf(0, 0, 1920, 1080) }
    }

    @Test
    fun theAreaPutsTheVideoIntoItsZoneOnTheChosenSurfaceAndTheReportCarriesIt() {
        val activity = startPlayer()
        val stage = activity.findViewById<View>(R.id.stage)!!
        val texture = activity.findViewById<View>(R.id.playerViewTexture)!!
        // The area is given in a 3840x2160 frame, half scale on this 1920x1080 screen, so 480,270
        // 960x540 becomes 240,135 480x270; the surface switches to the texture view.
        config("""{"area":{"x":480,"y":270,"w":960,"h":540,"frame":"3840x2160","surface":"texture"}}""")
        pumpUntil { bounds(stage) == listOf(240, 135, 480, 270) }

        assertEquals(View.VISIBLE, texture.visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.playerView)!!.visibility)
        val report = DeviceInfo.collect(app)
        // The report keeps the area in frame coordinates, not screen pixels, and marks the frame
        // as manual because the config gave it.
        assertEquals("480,270 960×540", report["area"])
        assertEquals("texture", report["surface"])
        assertEquals("3840×2160", report["frame"])
        assertEquals("manual", report["frame_src"])

        // An empty config removes the area: the stage returns to full screen, playerView is
        // visible again, and neither OutputArea nor the report keeps an area.
        config("{}")
        pumpUntil { bounds(stage) == listOf(0, 0, 1920, 1080) }
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.playerView)!!.visibility)
        assertNull(OutputArea.applied)
        assertNull(DeviceInfo.collect(app)["area"])
    }

    @Test
    fun theTestFrameCommandShowsTheZoneForAWhile() {
        // No frame is given here, so the test frame expects the area at 1:1 on the real 1920x1080
        // screen.
        config("""{"area":{"x":100,"y":50,"w":800,"h":400}}""")
        val activity = startPlayer()
        val frame = activity.findViewById<TestFrameView>(R.id.testFrame)!!
        CommandCenter.handle(app, listOf(CommandCenter.Command(71, "test_frame")))
        pumpUntil { frame.visibility == View.VISIBLE }

        assertEquals(listOf(100, 50, 800, 400), bounds(frame))
        assertEquals("100,50 800×400 · 1920×1080 (real)", frame.text)
        // After 16 seconds of looper time the frame must be hidden again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16))
        assertEquals(View.GONE, frame.visibility)
    }
}
