package com.welbevia.player

import android.content.BroadcastReceiver
import android.os.Looper
import com.google.gson.JsonObject
import com.welbevia.player.control.RemoteConfig
import com.welbevia.player.sync.SyncManager
import com.welbevia.player.usb.UsbImportManager
import java.security.MessageDigest
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Runs the main looper (and its delays) in steps until [done], while background threads post back to it. */
fun pumpUntil(timeoutMs: Long = 20_000, step: Long = 200, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
        Thread.sleep(20)
    }
}

/** The backend on MockWebServer: [answer] by request, 404 otherwise; every request is kept in order. */
fun MockWebServer.backend(answer: (RecordedRequest) -> MockResponse?): List<RecordedRequest> {
    val seen = CopyOnWriteArrayList<RecordedRequest>()
    dispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse {
            seen.add(request)
            return answer(request) ?: MockResponse().setResponseCode(404)
        }
    }
    return seen
}

/** A small real video from the test resources. */
fun clip(name: String = "clip1080.mp4"): ByteArray =
    TestPlayerApplication::class.java.getResourceAsStream("/media/$name")!!.readBytes()

/** The lowercase hex SHA-256 of [b], as the backend and the manifest write it. */
fun sha(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

fun json(body: String, code: Int = 200): MockResponse = MockResponse().setResponseCode(code).setBody(body)

private val screens = mutableListOf<ActivityController<PlayerActivity>>()

fun startPlayer(): PlayerActivity =
    Robolectric.buildActivity(PlayerActivity::class.java).setup().also { screens += it }.get()

/**
 * Statics outlive a test: the sync loop, the sync's jobs and the USB scans end here, before the next test's server
 * would take their calls; the config goes back to its defaults; values posted to the static
 * LiveData are delivered (a post lost with the looper would block every later one); the screens end.
 */
fun endOfTest() {
    for (f in SyncManager::class.java.declaredFields + UsbImportManager::class.java.declaredFields) {
        if (f.type == BroadcastReceiver::class.java) f.apply { isAccessible = true }.set(null, null)
        if (!Job::class.java.isAssignableFrom(f.type)) continue
        f.isAccessible = true
        val job = f.get(null) as Job? ?: continue
        if (f.name == "syncLoopJob" || f.declaringClass == UsbImportManager::class.java) job.cancel()
        runBlocking { withTimeoutOrNull(30_000) { job.join() } }
    }
    RemoteConfig.update(RuntimeEnvironment.getApplication(), JsonObject())
    shadowOf(Looper.getMainLooper()).idle()
    screens.forEach { it.pause().stop().destroy() }
    screens.clear()
}
