package com.welbevia.player

import android.view.View
import android.widget.TextView
import com.welbevia.player.control.UsbBlocks
import com.welbevia.player.control.UsbUploader
import com.welbevia.player.host.HostMediaExtractor
import com.welbevia.player.host.mountStick
import com.welbevia.player.network.ApiConfig
import com.welbevia.player.storage.ManifestEntry
import com.welbevia.player.storage.VideoManifestStore
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [HostMediaExtractor::class])
class UsbTest {
    @get:Rule val server = MockWebServer()
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var stick: File

    @Before
    fun stick() {
        stick = Files.createTempDirectory("stick").toFile()
        File(stick, "screenikum/incoming").mkdirs()
        mountStick(app, stick)
    }

    @After fun end() {
        endOfTest()
        stick.deleteRecursively()
    }

    private fun usbEntries() = VideoManifestStore.load(app).values.filter { it.id.startsWith("local_") }

    @Test
    fun aStickVideoInTheRightFormatIsImportedForUploadAndPlaysAnotherIsRefused() {
        File(stick, "screenikum/incoming/promo.mp4").writeBytes(clip("clip1080.mp4"))
        File(stick, "screenikum/incoming/small.mp4").writeBytes(clip("clip720.mp4"))
        val activity = startPlayer()
        val notice = activity.findViewById<TextView>(R.id.usbNotice)!!
        pumpUntil(30_000) { usbEntries().isNotEmpty() && notice.visibility == View.VISIBLE }

        val e = usbEntries().single()
        assertEquals("promo.mp4", e.filename)
        assertEquals("pending_upload", e.status)
        assertArrayEquals(clip("clip1080.mp4"), File(e.localPath).readBytes())
        assertTrue(notice.text.toString(), notice.text.contains("small.mp4") && notice.text.contains("1280×720"))
        pumpUntil { activity.player.mediaItemCount == 1 }
        assertEquals(e.id, activity.player.getMediaItemAt(0).mediaId)
    }

    @Test
    fun udalitTxtRemovesStickVideosByNameThenAll() {
        val a = clip("clip1080.mp4")
        val b = a.copyOf().also { it[it.size - 1] = (it[it.size - 1] + 1).toByte() }
        val c = a.copyOf().also { it[it.size - 1] = (it[it.size - 1] + 2).toByte() }
        File(stick, "screenikum/incoming/a.mp4").writeBytes(a)
        File(stick, "screenikum/incoming/b.mp4").writeBytes(b)
        File(stick, "screenikum/incoming/c.mp4").writeBytes(c)
        File(stick, "screenikum/udalit.txt").writeText("c.mp4\n")
        startPlayer()
        pumpUntil(30_000) { usbEntries().size == 2 && UsbBlocks.isRemoved(app, sha(c)) }
        val hashA = usbEntries().single { it.filename == "a.mp4" }.fileHash

        File(stick, "screenikum/udalit.txt").writeText("# убрать\na.mp4\n")
        pumpUntil(30_000) { usbEntries().size == 1 }
        assertEquals("b.mp4", usbEntries().single().filename)
        assertTrue(UsbBlocks.isRemoved(app, hashA))

        File(stick, "screenikum/udalit.txt").writeText("все\n")
        pumpUntil(30_000) { usbEntries().isEmpty() }
        assertFalse(VideoManifestStore.videosDir(app).listFiles()!!.any { it.name.endsWith("a.mp4") || it.name.endsWith("b.mp4") })
    }

    @Test
    fun uploadsResumeFromTheServersOffsetAndABlockedVideoIsDropped() {
        ApiConfig.applyBaseUrl(app, server.url("/").toString().trimEnd('/'))
        ApiConfig.applyDeviceToken(app, "tok")
        val data = ByteArray(700_000) { (it * 7).toByte() }
        val dir = VideoManifestStore.videosDir(app)
        val up = File(dir, "local_up_a.mp4").apply { writeBytes(data) }
        val blocked = File(dir, "local_bl_b.mp4").apply { writeBytes(ByteArray(10)) }
        VideoManifestStore.update(app) {
            it["local_up"] = ManifestEntry(id = "local_up", fileHash = "a".repeat(64), filename = "a.mp4", localPath = up.path, status = "pending_upload")
            it["local_bl"] = ManifestEntry(id = "local_bl", fileHash = "b".repeat(64), filename = "b.mp4", localPath = blocked.path, status = "pending_upload")
        }
        val held = ByteArrayOutputStream().apply { write(data, 0, 100_000) }
        val offsets = mutableListOf<String>()
        server.backend {
            val p = it.path!!
            when {
                p.startsWith("/api/device/usb/b") -> json("""{"state":"blocked"}""")
                it.method == "GET" -> json("""{"state":"partial","have":${held.size()},"max_bytes":10000000}""")
                it.method == "PUT" -> {
                    offsets += p.substringAfter("offset=")
                    held.write(it.body.readByteArray())
                    json("""{"state":"partial","have":${held.size()}}""")
                }
                p.endsWith("/finish") -> json("""{"state":"done"}""")
                else -> null
            }
        }
        UsbUploader.tick(app)

        assertEquals(listOf("100000", "624288"), offsets)
        assertArrayEquals(data, held.toByteArray())
        val m = VideoManifestStore.load(app)
        assertEquals("done", m["local_up"]!!.upload)
        assertFalse(m.containsKey("local_bl"))
        assertFalse(blocked.exists())
        assertTrue(UsbBlocks.isKnown(app, "a".repeat(64)))
    }
}
