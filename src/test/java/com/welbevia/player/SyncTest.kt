/*
 * Runs SyncManager, DeviceInfo reporting and TenantDirectory against a scripted MockWebServer for
 * a device paired in @Before with token tok and location hall. The sync tests serve a playlist
 * carrying sha digests of generated byte arrays, and serve the media through file, which honours a
 * resume Range. They then check manifest entries, file bytes and request headers. Other tests
 * check that acks are resent until a sync succeeds, that a report is sent only when due or
 * changed, and that tenant codes resolve from a directory.
 */
package com.welbevia.player

import com.welbevia.player.control.DeviceInfo
import com.welbevia.player.network.ApiConfig
import com.welbevia.player.network.TenantDirectory
import com.welbevia.player.storage.ManifestEntry
import com.welbevia.player.storage.Prefs
import com.welbevia.player.storage.VideoManifestStore
import com.welbevia.player.sync.SyncManager
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SyncTest {
    @get:Rule val server = MockWebServer()
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun paired() {
        ApiConfig.applyBaseUrl(app, server.url("/").toString().trimEnd('/'))
        ApiConfig.applyDeviceToken(app, "tok")
        Prefs.setLocationCode(app, "hall")
    }

    @After fun end() = endOfTest()

    /** Serves [data] whole, or from a "bytes=N-" Range with 206. */
    private fun file(data: ByteArray, range: String?): MockResponse {
        // Reads the start offset from "bytes=N-", or 0 with no header: "bytes=40000-" gives 40000
        // and a 206 carrying data[40000..]; a malformed offset throws NumberFormatException.
        val from = range?.removePrefix("bytes=")?.substringBefore("-")?.toInt() ?: 0
        return MockResponse().setResponseCode(if (from > 0) 206 else 200)
            .setBody(Buffer().write(data.copyOfRange(from, data.size)))
    }

    @Test
    fun syncDownloadsVideosIntoTheManifestAndResumesAPartialOne() {
        // Different fill patterns give the two videos distinct contents and digests.
        val a = ByteArray(70_000) { (it % 251).toByte() }
        val b = ByteArray(90_000) { (it % 13).toByte() }
        // A 40000-byte partial .tmp for v2 must make sync resume from there and complete the file
        // to its full 90000 bytes and digest.
        File(VideoManifestStore.videosDir(app), "v2_b.mp4.tmp").writeBytes(b.copyOf(40_000))
        val seen = server.backend {
            when (it.path) {
                "/api/playlist/hall" -> json("""{"videos":[
                    {"id":"v1","filename":"a.mp4","file_hash":"${sha(a)}","order_index":1,"url":"/media/a","size":70000},
                    {"id":"v2","filename":"b.mp4","file_hash":"${sha(b)}","order_index":2,"url":"/media/b","size":90000}]}""")
                "/media/a" -> file(a, it.getHeader("Range"))
                "/media/b" -> file(b, it.getHeader("Range"))
                else -> null
            }
        }
        runBlocking { SyncManager.sync(app) }
        pumpUntil { VideoManifestStore.load(app).size == 2 }

        val m = VideoManifestStore.load(app)
        assertArrayEquals(a, File(m["v1"]!!.localPath).readBytes())
        assertArrayEquals(b, File(m["v2"]!!.localPath).readBytes())
        assertEquals("synced", m["v2"]!!.status)
        // v2 must be requested from offset 40000 and v1 fetched whole with no Range.
        assertEquals("bytes=40000-", seen.single { it.path == "/media/b" }.getHeader("Range"))
        assertNull(seen.single { it.path == "/media/a" }.getHeader("Range"))
    }

    @Test
    fun aSecondVideoWithTheSameContentLeavesTheFirstItsFile() {
        val a = ByteArray(70_000) { (it % 251).toByte() }
        val kept = File(VideoManifestStore.videosDir(app), "v1_a.mp4").apply { writeBytes(a) }
        // v1 is already stored under the same digest that v2 will carry.
        VideoManifestStore.update(app) { it["v1"] = ManifestEntry(id = "v1", fileHash = sha(a), filename = "a.mp4", localPath = kept.path) }
        server.backend {
            when (it.path) {
                "/api/playlist/hall" -> json("""{"videos":[
                    {"id":"v1","filename":"a.mp4","file_hash":"${sha(a)}","order_index":1,"url":"/media/a","size":70000},
                    {"id":"v2","filename":"copy.mp4","file_hash":"${sha(a)}","order_index":2,"url":"/media/a","size":70000}]}""")
                "/media/a" -> file(a, it.getHeader("Range"))
                else -> null
            }
        }
        runBlocking { SyncManager.sync(app) }
        // Waits until both entries exist and every entry's file is on disk.
        pumpUntil { VideoManifestStore.load(app).let { m -> m.size == 2 && m.values.all { File(it.localPath).exists() } } }

        val m = VideoManifestStore.load(app)
        // v1 keeps its path, and v2 ends up with its own file of the same bytes.
        assertEquals(kept.path, m["v1"]!!.localPath)
        assertArrayEquals(a, File(m["v2"]!!.localPath).readBytes())
    }

    @Test
    fun aCommandsAckIsSentUntilTheServerTakesIt() {
        var playlists = 0
        val seen = server.backend {
            if (it.path != "/api/playlist/hall") null
            else when (++playlists) {
                1 -> json("""{"videos":[],"commands":[{"id":5,"kind":"show_code"}]}""")
                2 -> json("busy", 500)
                else -> json("""{"videos":[]}""")
            }
        }
        repeat(4) { runBlocking { SyncManager.sync(app) } }

        val acks = seen.filter { it.path == "/api/playlist/hall" }.map { it.getHeader("X-Player-Acks") }
        // No ack on the first sync, before the command was received; 5=ok on the second, which
        // failed, so it is sent again on the third; none on the fourth once the third succeeded.
        assertEquals(listOf(null, "5=ok", "5=ok", null), acks)
    }

    @Test
    fun theReportGoesWhenDueOrChangedAndNotOtherwise() {
        val seen = server.backend { if (it.path == "/api/device/report") json("{}") else null }
        val reports = { seen.filter { it.path == "/api/device/report" } }
        // Two calls in a row must send a single report, because the second is neither due nor
        // changed.
        DeviceInfo.reportIfDue(app)
        DeviceInfo.reportIfDue(app)
        assertEquals(1, reports().size)

        // A new play error must send a report at once, with the error in its body.
        DeviceInfo.setPlayError(app, "decoder failed")
        DeviceInfo.reportIfDue(app)
        assertEquals(2, reports().size)
        assertEquals(true, reports()[1].body.readUtf8().contains("decoder failed"))
    }

    @Test
    fun tenantCodeResolvesFromTheDirectory() {
        server.backend { if (it.path == "/tenants.json") json("""{"ab1":"https://ab1.example"}""") else null }
        // Points the directory lookup at the mock server instead of its default URL.
        TenantDirectory.directoryUrl = server.url("/tenants.json").toString()

        // " Ab1 " must match the key ab1, so the code is trimmed and lowercased before lookup; a
        // code not in the directory gives null.
        assertEquals("https://ab1.example", TenantDirectory.resolve(" Ab1 "))
        assertNull(TenantDirectory.resolve("zz"))
    }
}
