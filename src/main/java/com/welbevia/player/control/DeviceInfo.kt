/*
 * Gathers a snapshot of the device's hardware, network, display, storage, playlist files and
 * recorded errors, and sends it with offline events and USB removals to the backend's device
 * report endpoint. The setters save the last play error, re-download and crash as text in one
 * private preferences file, and collect reads them back into the snapshot. reportIfDue also keeps
 * its own bookkeeping in that file: the boot id, realtime and signature of the last accepted
 * report. The next call compares against these to decide whether to send.
 */
package com.welbevia.player.control

import android.app.ActivityManager
import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Build
import android.os.StatFs
import android.util.Log
import android.view.WindowManager
import com.welbevia.player.display.OutputArea
import com.welbevia.player.network.ApiConfig
import com.welbevia.player.storage.Integrity
import com.welbevia.player.storage.VideoManifestStore
import com.welbevia.player.update.UpdateManager
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.LinkedHashMap

/** Собирает состояние устройства и отправляет на /api/device/report. */
object DeviceInfo {

    private const val TAG = "DeviceInfo"

    private const val PREFS = "screenikum_state"

    private fun prefs(c: Context): SharedPreferences = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Each call overwrites the previous entry. The server-clock stamp is prepended before the text
     * is cut to 180 characters, so a long message loses its tail, not its time.
     */
    fun setPlayError(c: Context, text: String) =
        prefs(c).edit().putString("play_error", (stamp(c) + " " + text).take(180)).apply()

    /** Запоминает, что битый файл был перекачан. */
    fun setRedownloaded(c: Context, label: String, id: String, bad: Integrity.Bad) {
        prefs(c).edit().putString("redownloaded",
            Integrity.reportText(stamp(c), label, id, bad)).apply()
    }

    /** Последнее падение с самым верхним кадром нашего кода.
     *  commit, не apply: запись синхронная. */
    fun setCrash(c: Context, e: Throwable) {
        // Takes the topmost stack frame from the app's own package. If the trace has no such
        // frame, the file and line suffix is left out.
        val at = e.stackTrace.firstOrNull { it.className.startsWith("com.welbevia") }
        // crash_ms holds device wall time. collect sends it only when it is positive, so the
        // default 0 means no crash was recorded.
        prefs(c).edit().putString("crash", (stamp(c) + " " + e.javaClass.simpleName +
            (at?.let { " (${it.fileName}:${it.lineNumber})" } ?: "")).take(180))
            .putLong("crash_ms", System.currentTimeMillis()).commit()
    }

    /**
     * Formats the server clock's time in its zone, so stored stamps line up with server time even
     * when the device clock is wrong.
     */
    private fun stamp(c: Context) =
        java.text.SimpleDateFormat("dd.MM HH:mm", java.util.Locale.US)
            .apply { timeZone = ServerClock.zone(c) }
            .format(java.util.Date(ServerClock.now()))

    /** Сколько файлов в манифесте ждут отправки: статус pending_upload
     *  и загрузка еще не начата. */
    fun usbPending(c: Context) =
        VideoManifestStore.load(c).values
            .count { it.status == "pending_upload" && it.upload == null }

    /** Слепок состояния для отчета на бекенд. */
    fun collect(c: Context, extra: Map<String, Any> = emptyMap()): Map<String, Any> = LinkedHashMap<String, Any>().apply {
        // Insertion order is kept, so the toString used by signature lists keys in a fixed order
        // and equal states give equal strings.
        put("manufacturer", Build.MANUFACTURER)
        put("model", Build.MODEL)
        put("android", Build.VERSION.RELEASE)
        put("sdk", Build.VERSION.SDK_INT)
        // Место на диске
        try {
            // Each probe sits in its own try, so a failure drops only that probe's keys. Integer
            // division truncates, for example 1_572_864_000 bytes becomes 1500 MB.
            val s = StatFs(c.filesDir.absolutePath)
            put("storage_free_mb", s.availableBytes / (1024 * 1024))
            put("storage_total_mb", s.totalBytes / (1024 * 1024))
        } catch (e: Exception) {}
        // Оперативка
        try {
            val am = c.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val mi = ActivityManager.MemoryInfo(); am.getMemoryInfo(mi)
            put("ram_total_mb", mi.totalMem / (1024 * 1024))
            put("ram_free_mb", mi.availMem / (1024 * 1024))
        } catch (e: Exception) {}
        // Сеть: тип канала, а для Wi-Fi еще и сигнал
        try {
            val cm = c.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // Below M, caps is always null and the legacy activeNetworkInfo branch decides. On M
            // and above, null caps means there is no active network.
            val caps = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) cm.activeNetwork else null)
                ?.let { cm.getNetworkCapabilities(it) }
            put("net", when {
                caps == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M -> "none"
                caps == null -> @Suppress("DEPRECATION") when (cm.activeNetworkInfo?.type) {
                    ConnectivityManager.TYPE_WIFI -> "wifi"
                    ConnectivityManager.TYPE_ETHERNET -> "ethernet"
                    ConnectivityManager.TYPE_MOBILE -> "mobile"
                    null -> "none"
                    else -> "other"
                }
                // Ethernet is checked before Wi-Fi, so a network that reports both transports is
                // labelled ethernet.
                caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "mobile"
                else -> "other"
            })
            // Reads back the value just stored, so signal is queried only for Wi-Fi.
            if (get("net") == "wifi") {
                val wm = c.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                @Suppress("DEPRECATION")
                val rssi = wm.connectionInfo?.rssi ?: 0
                // уровень вне -126..-1 недостоверен и не отправляется
                if (rssi in -126..-1) {
                    put("wifi_rssi", rssi)
                    put("wifi_level", WifiManager.calculateSignalLevel(rssi, 5))
                }
            }
        } catch (e: Exception) {}

        try {
            @Suppress("DEPRECATION")
            val d = (c.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
            val pt = android.graphics.Point(); d.getRealSize(pt)
            put("display", "${pt.x}×${pt.y}")
            put("refresh_hz", Math.round(d.refreshRate))
        } catch (e: Exception) {}
        try {
            val hw = OutputArea.displayInfo(c)
            hw.mode?.let { put("display_mode", "${it.first}×${it.second}") }
            if (hw.modes.isNotEmpty()) put("display_modes", hw.modes.joinToString(", "))
            hw.sysfs?.let { put("hdmi_sysfs", it) }
        } catch (e: Exception) {}
        // The area, clipping and surface keys appear only once an output area has been applied.
        OutputArea.applied?.let {
            put("area", it)
            put("area_clipped", OutputArea.clipped)
            put("surface", OutputArea.surface.orEmpty())
        }
        OutputArea.frameText?.let { put("frame", it); put("frame_src", OutputArea.frameSrc.orEmpty()) }
        try {
            // Lists at most 20 files in play order as id:first-8-hash-chars. A trailing "!" marks
            // a file whose local copy is missing.
            val files = VideoManifestStore.load(c).values
                .sortedBy { it.orderIndex }
                .take(20)
                .joinToString(" ") { "${it.id}:${it.fileHash.take(8)}${if (java.io.File(it.localPath).exists()) "" else "!"}" }
            put("files", files)
        } catch (e: Exception) {}
        put("zone", java.util.TimeZone.getDefault().id)
        put("device_time", java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.US)
            .format(java.util.Date()))
        // True when the server clock skew exceeds 120 seconds in either direction, for example
        // -150 gives true and 90 gives false.
        put("clock_off", kotlin.math.abs(ServerClock.skewSec()) > 120)
        put("owner", UpdateManager.isDeviceOwner(c))
        put("root", UpdateManager.installMode(c) == "root")
        put("overlay", if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) "na"
            else if (com.welbevia.player.OverlayPermission.isGranted(c)) "granted" else "missing")
        put("pixelcopy", Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        put("cec", false)
        put("usb_pending", usbPending(c))
        // последние ошибки, сохраненные в настройках
        prefs(c).getString("play_error", null)?.let { put("last_play_error", it) }
        prefs(c).getString("crash", null)?.let { put("last_crash", it) }
        prefs(c).getString("redownloaded", null)?.let { put("redownloaded", it) }
        prefs(c).getLong("crash_ms", 0L).takeIf { it > 0 }?.let { put("crash_ms", it) }
        // нехватка места
        com.welbevia.player.storage.SpaceGuard.low(c)?.let {
            put("space_free_mb", it.freeMb); put("space_need_mb", it.needMb)
            put("space_video", it.videoId); put("space_name", it.name)
        }
        // результат последнего обновления
        com.welbevia.player.update.UpdateResult.get(c)?.let {
            put("update_result", it.first)
            put("update_ok", it.second)
        }
        // Applied last, so keys in extra override the collected values with the same name.
        putAll(extra)
    }

    /** Подпись состояния - слепок без изменчивых полей: время, свободное место
     *  и уровень сигнала меняются постоянно, и из-за них отчет уходил бы каждый раз. */
    private val VOLATILE = setOf("device_time", "ram_free_mb", "storage_free_mb", "wifi_rssi", "space_free_mb")

    /**
     * The filtered map keeps collect's order, so its toString changes only when a non-volatile
     * value changes.
     */
    private fun signature(s: Map<String, Any>) =
        s.filterKeys { it !in VOLATILE }.toString()

    /** Отчет уходит, только когда есть что сказать: пришло время, устройство
     *  перезагрузилось, изменился слепок, есть офлайн-события или удаления с USB.
     *  force отправляет всегда. */
    @Synchronized
    fun reportIfDue(c: Context, force: Boolean = false) {
        // Synchronized, so concurrent callers cannot send and then clear the same events twice.
        // Any exception is only logged and leaves the bookkeeping unchanged, so the next call
        // tries again.
        try {
            val p = prefs(c)
            val state = collect(c)
            val sig = signature(state)
            val events = LinkLog.report(c)
            val boot = LinkLog.currentBoot(c)
            val removals = UsbBlocks.pendingRemovals(c)
            // пора: устройство перезагрузилось или вышел интервал stateMin
            val due = p.getInt("sent_boot", -1) != boot ||
                events.nowRt - p.getLong("sent_rt", 0L) >= RemoteConfig.get(c).stateMin * 60_000L
            // Skips sending only when nothing forces it, the interval has not passed, the
            // signature is unchanged and there are no events, finished items or removals.
            if (!force && !due && sig == p.getString("sig", null)
                && events.items.isEmpty() && events.done.isEmpty() && removals.isEmpty()) return
            val body = mapOf(
                "now_ms" to events.nowWall, "now_rt" to events.nowRt, "state" to state,
                "offline" to events.items,
                "usb_removed" to removals.map { mapOf("hash" to it.first, "name" to it.second) }
            )
            // execute is a blocking call on the calling thread.
            val resp = Http.client.newCall(
                Request.Builder()
                    .url("${ApiConfig.BASE_URL}/api/device/report")
                    .header("X-API-Key", ApiConfig.API_KEY)
                    .post(Http.gson.toJson(body).toRequestBody("application/json".toMediaType()))
                    .build()
            ).execute()
            // use is inline, so this return exits reportIfDue itself. Queued events, removals and
            // sent_rt stay as they were, so the same data is sent on the next call.
            resp.use { r -> if (!r.isSuccessful) { Log.w(TAG, "report: ${r.code}"); return } }
            // очищаем только то, что ушло в отчет
            LinkLog.clear(c, events.done, events.legacy)
            UsbBlocks.clearRemovals(c, removals)
            // по sent_rt считается интервал следующего отчета
            p.edit().putLong("sent_rt", events.nowRt)
                .putInt("sent_boot", boot)
                .putString("sig", sig).apply()
        } catch (e: Exception) { Log.w(TAG, "report failed", e) }
    }
}
