/*
 * Robolectric tests run the player's command, update, overlay, watchdog and boot paths against a
 * MockWebServer backend. Each test starts PlayerActivity and pumps the main looper until views
 * change. Commands enter through CommandCenter.handle, and their results are read back from
 * CommandCenter.acksHeader.
 */
package com.welbevia.player

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.TextView
import com.welbevia.player.control.CommandCenter
import com.welbevia.player.control.Watchdog
import com.welbevia.player.control.WatchdogReceiver
import com.welbevia.player.host.HostPackageManager
import com.welbevia.player.host.signInstalledApp
import com.welbevia.player.network.ApiConfig
import com.welbevia.player.storage.Prefs
import com.welbevia.player.update.UpdateManager
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The 1920×1080 dp landscape screen at mdpi is 1920×1080 px, so the root has a size and onCommand
 * does not defer.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi", shadows = [HostPackageManager::class])
class CommandsTest {
    /**
     * As a rule, the server is started and shut down around each test.
     */
    @get:Rule val server = MockWebServer()
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * server.url("/") ends in a slash, which is trimmed so the base URL has none.
     */
    @Before fun pointAtServer() = ApiConfig.applyBaseUrl(app, server.url("/").toString().trimEnd('/'))
    @After fun end() = endOfTest()

    /**
     * Sends a single command with this id and kind, as a playlist answer would carry it.
     */
    private fun command(id: Long, kind: String) = CommandCenter.handle(app, listOf(CommandCenter.Command(id, kind)))
    /**
     * Pops the next intent Robolectric recorded as started, or null once there are none.
     */
    private fun started(): Intent? = shadowOf(app).nextStartedActivity
    /** The update's APK, signed (v1) by a test key, and that key's certificate. */
    private fun update(name: String) = javaClass.getResourceAsStream("/update/$name")!!.readBytes()

    @Test
    fun showCodeShowsThePairedCodeForAWhileAndSoftRestartRecreatesTheScreen() {
        // The saved pairing code is what show_code displays.
        Prefs.setPairingCode(app, "482913")
        val activity = startPlayer()
        val notice = activity.findViewById<TextView>(R.id.codeNotice)!!
        command(1, "show_code")
        // The notice appears, carries the code, then hides again after its timer.
        pumpUntil { notice.visibility == View.VISIBLE }
        assertTrue(notice.text.contains("482913"))
        pumpUntil { notice.visibility == View.GONE }

        // Counts activity creations from here on, so exactly one new screen is expected after the
        // restart command.
        var created = 0
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(a: Activity, b: Bundle?) { created++ }
            override fun onActivityStarted(a: Activity) {}
            override fun onActivityResumed(a: Activity) {}
            override fun onActivityPaused(a: Activity) {}
            override fun onActivityStopped(a: Activity) {}
            override fun onActivitySaveInstanceState(a: Activity, b: Bundle) {}
            override fun onActivityDestroyed(a: Activity) {}
        })
        command(2, "restart")
        pumpUntil { created == 1 }
        // The command's id is acked as ok.
        assertTrue(CommandCenter.acksHeader(app)!!.contains("2=ok"))
    }

    @Test
    fun snapshotsAreUploadedAndTheirResultGoesIntoTheAck() {
        var uploads = 0
        // The first upload gets 200 and every later one gets 500; the returned list records the
        // requests seen.
        val seen = server.backend {
            if (it.path == "/api/device/snapshot") MockResponse().setResponseCode(if (++uploads == 1) 200 else 500) else null
        }
        startPlayer()
        command(21, "snapshot")
        // Each command is awaited until its id appears in the acks, so the uploads do not overlap.
        pumpUntil { CommandCenter.acksHeader(app)?.contains("21=") == true }
        command(22, "snapshot")
        pumpUntil { CommandCenter.acksHeader(app)?.contains("22=") == true }

        // The first snapshot upload is checked: it carries command id 21 and a JPEG body.
        val shot = seen.first { it.path == "/api/device/snapshot" }
        assertEquals("21", shot.getHeader("X-Command-Id"))
        assertEquals("image/jpeg", shot.getHeader("Content-Type"))
        val jpeg = shot.body.readByteArray()
        // 0xFF 0xD8 is the JPEG start-of-image marker.
        assertEquals(0xFF, jpeg[0].toInt() and 0xFF)
        assertEquals(0xD8, jpeg[1].toInt() and 0xFF)
        // The 200 acks 21 as ok and the 500 acks 22 as failed.
        assertEquals(setOf("21=ok", "22=failed"), CommandCenter.acksHeader(app)!!.split(",").toSet())
    }

    @Test
    fun anUpdateOfferIsShownInstalledThroughTheSystemInstallerOrDismissed() {
        // 2048 patterned bytes with a matching sha256, which is not a signed APK.
        var apk = ByteArray(2048) { it.toByte() }
        server.backend {
            when (it.path) {
                "/player/android/version.json" -> json("""{"version":"1.4.0","version_code":13,"url":"p13.apk","sha256":"${sha(apk)}"}""")
                "/player/android/p13.apk" -> MockResponse().setBody(Buffer().write(apk))
                else -> null
            }
        }
        // The installed app is made to look signed by the test key, so the real update's signer
        // matches.
        signInstalledApp(app, update("p13-cert.der"))
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val activity = startPlayer()
        // A file whose signer cannot be read is not offered.
        UpdateManager.requestPrompt(app)
        UpdateManager.tick(app)
        shadowOf(Looper.getMainLooper()).idle()
        // The unsigned file gives no offer.
        assertNull(UpdateManager.offer.value)

        apk = update("p13.apk")
        UpdateManager.requestPrompt(app)
        UpdateManager.tick(app)
        val overlay = activity.findViewById<View>(R.id.updateOverlay)!!
        pumpUntil { overlay.visibility == View.VISIBLE }
        assertTrue(activity.findViewById<TextView>(R.id.updateText)!!.text.contains("1.4.0"))

        activity.findViewById<View>(R.id.updateNow)!!.performClick()
        // Scans started intents for the installer intent, which must use a content URI; the
        // overlay is hidden by the click.
        val install = generateSequence { started() }.first { it.action == Intent.ACTION_INSTALL_PACKAGE }
        assertEquals("content", install.data!!.scheme)
        assertEquals(View.GONE, overlay.visibility)

        UpdateManager.requestPrompt(app)
        UpdateManager.tick(app)
        pumpUntil { overlay.visibility == View.VISIBLE }
        // Later dismisses the offer, and the overlay hides once the offer turns null.
        activity.findViewById<View>(R.id.updateLater)!!.performClick()
        pumpUntil { overlay.visibility == View.GONE }
        assertNull(UpdateManager.offer.value)
    }

    @Test
    fun theOverlayHintOpensTheSettingsOrSaysHowAndHidesLater() {
        val activity = startPlayer()
        val hint = activity.findViewById<View>(R.id.overlayHint)!!
        pumpUntil { hint.visibility == View.VISIBLE }
        activity.findViewById<View>(R.id.overlayOpen)!!.performClick()
        // The first click opens the overlay settings screen and hides the hint.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, generateSequence { started() }.last().action)
        assertEquals(View.GONE, hint.visibility)

        val second = startPlayer()
        val secondHint = second.findViewById<View>(R.id.overlayHint)!!
        pumpUntil { secondHint.visibility == View.VISIBLE }
        // With activity checking on, an intent no activity answers cannot start, so the second
        // click switches the hint to the manual text instead of hiding it.
        shadowOf(app).checkActivities(true)
        second.findViewById<View>(R.id.overlayOpen)!!.performClick()
        assertEquals(second.getString(R.string.overlay_manual), second.findViewById<TextView>(R.id.overlayText)!!.text.toString())
        second.findViewById<View>(R.id.overlayLater)!!.performClick()
        assertEquals(View.GONE, secondHint.visibility)
    }

    @Test
    fun theWatchdogOpensThePlayerAndCrashRestartsStopAtThreeAnHour() {
        // The delayed-launch alarm starts PlayerActivity.
        WatchdogReceiver().onReceive(app, Intent(Watchdog.ACTION_LAUNCH))
        assertEquals(PlayerActivity::class.java.name, started()!!.component!!.className)

        // The first three crash restarts are allowed and the fourth is refused.
        assertEquals(listOf(true, true, true, false), (1..4).map { Watchdog.onCrash(app) })
    }

    @Test
    fun onlyTheThreeBootActionsStartThePlayer() {
        // A quick-boot broadcast reaches the registered receiver and starts the player.
        app.sendBroadcast(Intent("android.intent.action.QUICKBOOT_POWERON"))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(PlayerActivity::class.java.name, started()!!.component!!.className)

        BootReceiver().onReceive(app, Intent(Intent.ACTION_LOCKED_BOOT_COMPLETED))
        // LOCKED_BOOT_COMPLETED starts nothing, while a receiver for BOOT_COMPLETED is still
        // registered.
        assertNull(started())
        assertFalse(app.packageManager.queryBroadcastReceivers(Intent(Intent.ACTION_BOOT_COMPLETED), 0).isEmpty())
    }
}
