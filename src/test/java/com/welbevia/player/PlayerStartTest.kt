/*
 * Checks a new device's first start and the reading back of a stored base URL. In the first test
 * the single queued answer is pending, and takeRequest blocks for up to ten seconds until register
 * arrives. Idling the main looper then lets the view show the code before it is compared with the
 * code in the request body. The second test stores a base URL through Prefs and expects
 * ApiConfig.load to expose it as BASE_URL.
 */
package com.welbevia.player

import android.os.Looper
import android.view.View
import android.widget.TextView
import com.welbevia.player.network.ApiConfig
import com.welbevia.player.storage.Prefs
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlayerStartTest {
    @get:Rule val server = MockWebServer()

    @After fun end() = endOfTest()

    @Test
    fun newDeviceShowsItsPairingCodeAndRegistersIt() {
        // Only one response is queued, so the first request must be register, as asserted below.
        server.enqueue(MockResponse().setBody("""{"status":"pending"}"""))
        ApiConfig.applyBaseUrl(RuntimeEnvironment.getApplication(), server.url("/").toString().trimEnd('/'))

        val activity = startPlayer()
        val register = server.takeRequest(10, TimeUnit.SECONDS)!!
        // Runs the pending main-looper work so the pairing text already reflects the registered
        // code.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals("/api/pairing/register", register.path)
        val code = Regex("pairing_code=(\\d{6})").find(register.body.readUtf8())!!.groupValues[1]
        val shown = activity.findViewById<TextView>(R.id.pairingText)!!
        assertEquals(View.VISIBLE, shown.visibility)
        assertTrue(shown.text.toString(), shown.text.contains(code))
    }

    @Test
    fun theStoredBaseUrlIsReadBackAtStart() {
        val app = RuntimeEnvironment.getApplication()
        Prefs.setBaseUrl(app, "http://127.0.0.1:9")
        ApiConfig.load(app)
        assertEquals("http://127.0.0.1:9", ApiConfig.BASE_URL)
    }
}
