/*
 * Tests device pairing against a MockWebServer. It covers registering a six-digit code, storing
 * the token and location once the status poll answers paired, recovering from an unreachable
 * server and a 409 on register, treating a non-JSON status page as no answer, and showing the code
 * again after long-running 401s. Before every test ApiConfig is pointed at the live mock server.
 * Each test then scripts answers by request path through server.backend, starts the player, and
 * pumps until an observable effect appears.
 */
package com.welbevia.player

import android.content.Context
import android.view.View
import android.widget.TextView
import com.welbevia.player.host.installDecoders
import com.welbevia.player.network.ApiConfig
import com.welbevia.player.pairing.PairingManager
import com.welbevia.player.storage.ManifestEntry
import com.welbevia.player.storage.Prefs
import com.welbevia.player.storage.VideoManifestStore
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PairingTest {
    @get:Rule val server = MockWebServer()
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * The trailing slash of server.url("/") is trimmed so that API paths such as
     * "/api/pairing/register" join without a double slash; the second test also calls this again
     * to switch from a dead server to the live one.
     */
    @Before fun pointAtServer() = ApiConfig.applyBaseUrl(app, server.url("/").toString().trimEnd('/'))
    @After fun end() = endOfTest()

    /**
     * Takes the digits after "pairing_code=" in a request body, e.g. "pairing_code=042917" gives
     * "042917"; the !! fails the test if no code was sent.
     */
    private fun codeOf(body: String) = Regex("pairing_code=(\\d{6})").find(body)!!.groupValues[1]

    @Test
    fun pairedCodeStoresTokenAndLocationHidesCodeAndStartsSync() {
        // The hall playlist is answered only when X-API-Key carries tok1, so seeing that request
        // proves the paired token is already used on requests; seen records every request that
        // reached the server.
        val seen = server.backend {
            when {
                it.path == "/api/pairing/register" -> json("""{"status":"pending"}""")
                it.path!!.startsWith("/api/pairing/status/") ->
                    json("""{"status":"paired","device_token":"tok1","location_code":"hall"}""")
                it.path == "/api/playlist/hall" && it.getHeader("X-API-Key") == "tok1" -> json("""{"videos":[]}""")
                else -> null
            }
        }
        val activity = startPlayer()
        // Waiting for the playlist request, not for the assertions themselves, makes sure pairing
        // has finished and sync has started before the state is read.
        pumpUntil { seen.any { it.path == "/api/playlist/hall" } }

        assertEquals("tok1", ApiConfig.API_KEY)
        assertEquals("hall", Prefs.getLocationCode(app))
        assertEquals(View.GONE, activity.findViewById<TextView>(R.id.pairingText)!!.visibility)
    }

    @Test
    fun noServerIsShownAndARejectedCodeIsReplaced() {
        // Starting and at once shutting down a server gives a URL where nothing listens, so the
        // first register attempt fails to connect and the no-server text appears.
        val closed = MockWebServer().apply { start(); shutdown() }
        ApiConfig.applyBaseUrl(app, closed.url("/").toString().trimEnd('/'))
        var registers = 0
        // registers counts only register calls: the first that reaches the live server gets 409
        // "code in use", every later one gets pending.
        val seen = server.backend {
            if (it.path != "/api/pairing/register") null
            else if (++registers == 1) json("""{"detail":"code in use"}""", 409)
            else json("""{"status":"pending"}""")
        }
        val activity = startPlayer()
        val text = activity.findViewById<TextView>(R.id.pairingText)!!
        val noServer = activity.getString(R.string.no_server)
        pumpUntil { text.text.contains(noServer) }
        // The code shown while offline is kept to compare with the first code the server actually
        // receives.
        val offlineCode = Regex("\\d{6}").find(text.text)!!.value

        // Pointing back at the live server lets the next register attempt get through.
        pointAtServer()
        pumpUntil { registers >= 2 }
        // The first body must carry the offline code and the second a different one, so a code
        // rejected with 409 is replaced rather than sent again.
        val codes = seen.map { codeOf(it.body.readUtf8()) }
        assertEquals(offlineCode, codes[0])
        assertNotEquals(codes[0], codes[1])
        pumpUntil { text.text.contains(codes[1]) && !text.text.contains(noServer) }
    }

    @Test
    fun aStatusPageThatIsNotJsonIsNoAnswer() {
        server.backend { json("<html>proxy error</html>") }
        // An HTML body served as the status answer must give null from checkStatus instead of a
        // parsed status or an exception.
        assertNull(runBlocking { PairingManager.checkStatus("123456", "dev") })
    }

    @Test
    fun thirtyMinutesOf401sBringTheCodeBackInTheCornerOverLocalVideos() {
        // Sets up a paired device with a playable local video, two counted auth failures and a
        // failure start backdated 31 minutes, so the failures already span more than thirty
        // minutes when the player starts.
        ApiConfig.applyDeviceToken(app, "old")
        Prefs.setLocationCode(app, "hall")
        // A real clip: a broken file would be deleted for a re-download on its first play, leaving no local video.
        installDecoders()
        val video = File(VideoManifestStore.videosDir(app), "v1_a.mp4").apply { writeBytes(clip()) }
        VideoManifestStore.update(app) { it["v1"] = ManifestEntry(id = "v1", localPath = video.path, filename = "a.mp4") }
        repeat(2) { Prefs.incAuthFailures(app) }
        app.getSharedPreferences("screenikum_prefs", Context.MODE_PRIVATE).edit()
            .putLong("auth_failing_since", System.currentTimeMillis() - 31 * 60_000L).commit()
        server.backend {
            when {
                // Every playlist request gets 401, while register stays pending so a fresh code
                // can be issued.
                it.path!!.startsWith("/api/playlist/") -> json("""{"detail":"unauthorized"}""", 401)
                it.path == "/api/pairing/register" -> json("""{"status":"pending"}""")
                else -> null
            }
        }
        val activity = startPlayer()
        val corner = activity.findViewById<TextView>(R.id.pairingCorner)!!
        pumpUntil { corner.visibility == View.VISIBLE }

        // The token is cleared, and because local videos exist the full-screen pairing text stays
        // hidden while the code shows in the corner view.
        assertNull(Prefs.getDeviceToken(app))
        assertEquals(View.GONE, activity.findViewById<TextView>(R.id.pairingText)!!.visibility)
        assertTrue(corner.text.toString(), Regex("\\d{6}").containsMatchIn(corner.text))
    }
}
