/*
 * Keeps the app up to date by itself: tick, run on a background thread, reads a JSON manifest from
 * the server, downloads a newer APK into private storage with resume, checks its SHA-256 and that
 * its signing certificate matches the installed app, then installs it or offers it. State shared
 * between ticks lives in one private SharedPreferences file (check timing, the ready APK's path,
 * version, code and urgent flag, attempt counters, last offer day) and in the cached root result.
 * A later tick can therefore retry an already downloaded APK without checking again. Installation
 * is silent when the app is device owner or root was found; otherwise an Offer is posted on offer
 * for a UI observer, which can call installWithDialog and dismissOffer.
 */
package com.welbevia.player.update

import android.app.PendingIntent
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import androidx.core.content.FileProvider
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.welbevia.player.BuildConfig
import com.welbevia.player.control.LinkLog
import com.welbevia.player.control.RemoteConfig
import com.welbevia.player.control.ServerClock
import com.welbevia.player.network.ApiConfig
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.Calendar
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Самообновление: периодически читаем version.json с сервера, новую версию
 * скачиваем в приватное хранилище, проверяем sha256 и сверяем
 * подпись с уже установленным приложением — только потом
 * ставим или предлагаем установку.
 *
 * Способы установки:
 *  • ТИХО — приложение назначено Device Owner'ом (PackageInstaller)
 *    или есть root (pm install).
 *  • ДИАЛОГ (запасной путь) — системный установщик, подтверждает оператор.
 *
 * Probe `su -c id` блокирует вызывающий поток — запускаем его только в фоне
 * и только пока режим ещё не известен.
 */
object UpdateManager {

    private const val TAG = "UpdateManager"
    /**
     * Single preferences file read and written by requestPrompt, tick and tryInstall; the keys
     * must stay consistent across them.
     */
    private const val PREFS = "screenikum_update"
    /**
     * Subdirectory of filesDir that download keeps down to the current target APK and its .part
     * file.
     */
    private const val DIR = "update"
    // versionCode этой сборки.
    private const val CURRENT_VERSION = BuildConfig.VERSION_CODE

    /**
     * Same client for manifest and APK; the read timeout bounds the gap between received bytes,
     * not the whole download.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)   // чтение скачиваемого apk
        .build()
    private val gson = Gson()

    /**
     * Null means su has not been probed yet; installMode reads only this cache, so until hasRoot
     * runs, a rooted device that is not device owner reports "dialog".
     */
    @Volatile private var rootCached: Boolean? = null

    /**
     * Every parameter has a default, so Gson can build it through the no-arg constructor and
     * absent fields keep these values: versionCode 0 is never newer, an empty url means no update,
     * and an empty certSha256 skips the key check in verified.
     */
    data class Manifest(
        val version: String = "",
        @SerializedName("version_code") val versionCode: Int = 0,
        val url: String = "",
        val sha256: String = "",
        val size: Long = 0,
        @SerializedName("cert_sha256") val certSha256: String = "",
        @SerializedName("check_hours") val checkHours: Int = 6,
        val urgent: Boolean = false
    )

    // Событие «версия готова». silent=true — установка возможна
    // без подтверждения оператора.
    data class Offer(val version: String, val apk: File, val silent: Boolean)
    /**
     * Written with postValue because tick runs off the main thread; null means no offer is shown.
     */
    private val _offer = MutableLiveData<Offer?>()
    val offer: LiveData<Offer?> = _offer

    /**
     * Any exception, for example a missing service, counts as not device owner.
     */
    fun isDeviceOwner(c: Context): Boolean = try {
        val dpm = c.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        dpm.isDeviceOwnerApp(c.packageName)
    } catch (e: Exception) { false }

    /** Есть ли su. Probe блокирует вызывающий поток —
     *  дёргать только с фонового треда, результат кэшируется. */
    fun hasRoot(): Boolean {
        // A cached false is returned too, so a failed probe is not repeated while the process
        // lives.
        rootCached?.let { return it }
        val ok = try {
            val p = ProcessBuilder("su", "-c", "id")
                .redirectErrorStream(true).start()
            val out = p.inputStream.bufferedReader().readText()
            // Root is reported only if the process ends within 5 seconds and its output contains
            // uid=0.
            p.waitFor(5, TimeUnit.SECONDS) && out.contains("uid=0")
        } catch (e: Exception) { false }
        rootCached = ok
        return ok
    }

    /** Способ установки — по кэшу root, без запуска su. */
    fun installMode(c: Context): String = when {
        // Device owner wins over root.
        isDeviceOwner(c) -> "owner"
        rootCached == true -> "root"
        else -> "dialog"
    }

    private fun localHour(c: Context) = ServerClock.calendar(c)[Calendar.HOUR_OF_DAY]

    /** Дата по серверным часам: «год-день года». */
    private fun localDay(c: Context): String {
        val cal = ServerClock.calendar(c)
        // Key for once-per-day rules: year Y and day 45 of that calendar give "Y-45".
        return "${cal[Calendar.YEAR]}-${cal[Calendar.DAY_OF_YEAR]}"
    }

    fun isNight(c: Context): Boolean {
        val n = RemoteConfig.get(c).updateNight; val h = localHour(c)
        // Half-open hour range: with updateNight [1, 5] hours 1 to 4 are night and hour 5 is not;
        // if the first value is not below the second the range is empty.
        return h in n[0] until n[1]
    }

    /** Можно ли ставить без спроса сейчас — решает UpdateWindow
     *  по настройкам с сервера. */
    fun isSilentWindow(c: Context): Boolean {
        val cfg = RemoteConfig.get(c)
        // UpdateWindow gets the minute of day, the server settings and the uptime in whole
        // minutes, for example 185000 ms since boot becomes 3.
        return UpdateWindow.silentNow(
            ServerClock.minuteOfDay(c), cfg.updateNight,
            cfg.updateAt, cfg.updateMorningMin,
            cfg.afterBootMin,
            SystemClock.elapsedRealtime() / 60_000L
        )
    }

    fun isDay(c: Context): Boolean {
        // Same half-open rule as isNight, using updateDay.
        val d = RemoteConfig.get(c).updateDay; val h = localHour(c)
        return h in d[0] until d[1]
    }

    /** Команда «с экрана»: проверить обновление и показать плашку в ближайшем тике. */
    fun requestPrompt(c: Context) {
        // prompt makes the next tick skip the checkDue test; zeroing last_check makes the check
        // due even if prompt is cleared first.
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean("prompt", true).putLong("last_check", 0).apply()
    }

    /** Проверка + загрузка + тихая установка. Дёргать с фонового треда. */
    fun tick(c: Context) {
        try {
            val p = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val now = System.currentTimeMillis()
            val prompt = p.getBoolean("prompt", false)
            // Runs on every tick, before any early return.
            UpdateResult.checkInstalled(c)   // сдал ли предыдущую попытку
            val boot = LinkLog.currentBoot(c)
            // Not due: pass the last check time, the stored interval and the boot recorded at that
            // check, plus the current boot, to checkDue.
            if (!prompt && !UpdateWindow.checkDue(now, p.getLong("last_check", 0),
                        p.getInt("check_hours", 6),
                        p.getInt("checked_boot", -1), boot)) {
                // Сейчас не проверяем, но готовое могли скачать раньше —
                // пробуем его поставить.
                val ready = p.getString("ready_apk", null)
                // Retries the stored APK with prompt false; tryInstall returns at once if the file
                // has since been deleted.
                if (ready != null) tryInstall(c, File(ready),
                    p.getString("ready_version", "") ?: "",
                    p.getBoolean("ready_urgent", false), false)
                return
            }
            // Режим установки ещё не известен — пробуем su.
            if (rootCached == null && !isDeviceOwner(c)) hasRoot()
            // A failed request leaves last_check untouched, so the next tick checks again.
            val m = fetchManifest() ?: return
            // The server interval is clamped: 0 becomes 1 hour, 48 becomes 24.
            p.edit().putLong("last_check", now)
                .putInt("checked_boot", boot)
                .putInt("check_hours", m.checkHours.coerceIn(1, 24)).apply()
            // Nothing newer: forget the ready APK and clear a pending prompt.
            if (m.versionCode <= CURRENT_VERSION || m.url.isEmpty()) {
                p.edit().remove("ready_apk").remove("prompt").apply(); return
            }
            // A failed download keeps prompt set, so the next tick checks again.
            val apk = download(c, m) ?: return
            // ready_code is read later by tryInstall for UpdateResult.attempt.
            p.edit().putString("ready_apk", apk.absolutePath)
                .putString("ready_version", m.version)
                .putInt("ready_code", m.versionCode)
                .putBoolean("ready_urgent", m.urgent).apply()
            tryInstall(c, apk, m.version, m.urgent, prompt)
        } catch (e: Exception) {
            // Any failure is only logged; the next tick starts over.
            Log.w(TAG, "update check failed", e)
        }
    }

    private fun fetchManifest(): Manifest? {
        val req = Request.Builder()
            .url("${ApiConfig.BASE_URL}/player/android/version.json").get().build()
        http.newCall(req).execute().use { r ->
            if (!r.isSuccessful) return null
            // A missing body gives null; malformed JSON throws into tick's catch.
            return gson.fromJson(r.body?.string() ?: return null, Manifest::class.java)
        }
    }

    /** Скачивает (с Range-докачкой) и проверяет sha256 + подпись. */
    private fun download(c: Context, m: Manifest): File? {
        val dir = File(c.filesDir, DIR).apply { mkdirs() }
        // File name comes from versionCode, so each version has its own target and .part.
        val target = File(dir, "screenikum-${m.versionCode}.apk")
        // чистим старые версии
        dir.listFiles()?.filter { it != target && it.name != "${target.name}.part" }
            ?.forEach { it.delete() }
        // A complete file with the right hash skips the network but still goes through the
        // signature check.
        if (target.exists() && sha256(target).equals(m.sha256, true)) {
            return verified(c, target, m)
        }
        val part = File(dir, "${target.name}.part")
        // Resume point is the size of the partial file: 3145728 bytes already there sends
        // "bytes=3145728-".
        val offset = if (part.exists()) part.length() else 0L
        val req = Request.Builder()
            .url("${ApiConfig.BASE_URL}/player/android/${m.url}")
            .apply { if (offset > 0) header("Range", "bytes=$offset-") }
            .get().build()
        http.newCall(req).execute().use { r ->
            if (!r.isSuccessful) return null
            // Append only on 206 Partial Content; a 200 carries the whole file, so the part file
            // is rewritten from the start.
            val append = offset > 0 && r.code == 206
            FileOutputStream(part, append).use { out ->
                r.body?.byteStream()?.copyTo(out) ?: return null
            }
        }
        // A mismatch deletes the part file, so the next download starts from byte 0.
        if (!sha256(part).equals(m.sha256, true)) {
            part.delete(); Log.w(TAG, "update ${m.version}: sha256 mismatch"); return null
        }
        part.renameTo(target)
        return verified(c, target, m)
    }

    /** Сверяет подпись скачанного APK с установленным приложением
     *  и с cert_sha256 из манифеста. */
    private fun verified(c: Context, apk: File, m: Manifest): File? {
        // Both values are hex SHA-256 of the first signer certificate; if the installed one cannot
        // be read the APK is refused but kept.
        val installed = certOf(installedInfo(c))
        val archive = certOf(archiveInfo(c, apk))
        if (installed == null) return null
        // An APK whose certificate cannot be read, or that is another package, is refused too.
        if (archive != installed) {
            Log.w(TAG, "update ${m.version}: другой сертификат подписи — не ставим")
            apk.delete(); return null
        }
        // Compared case-insensitively with the installed certificate's hash.
        if (m.certSha256.isNotEmpty() && !m.certSha256.equals(installed, true)) {
            Log.w(TAG, "update ${m.version}: выпуск для другого ключа — не ставим")
            apk.delete(); return null
        }
        return apk
    }

    private fun installedInfo(c: Context): PackageInfo? = try {
        // API 28+ asks for signingInfo, older versions for signatures; certOf reads the matching
        // field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) c.packageManager.getPackageInfo(
            c.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
        else @Suppress("DEPRECATION")
        c.packageManager.getPackageInfo(c.packageName, PackageManager.GET_SIGNATURES)
    } catch (e: Exception) { null }

    private fun archiveInfo(c: Context, apk: File): PackageInfo? = try {
        val f = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES
        else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
        // A different package name yields null, which never equals the installed certificate.
        c.packageManager.getPackageArchiveInfo(apk.absolutePath, f)
            ?.takeIf { it.packageName == c.packageName }
    } catch (e: Exception) { null }

    private fun certOf(info: PackageInfo?): String? {
        val sig = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            // Only the first signer is compared.
            info?.signingInfo?.apkContentsSigners?.firstOrNull()
        else @Suppress("DEPRECATION") info?.signatures?.firstOrNull()
        // 64 lowercase hex characters.
        return sig?.let { hex(MessageDigest.getInstance("SHA-256").digest(it.toByteArray())) }
    }

    private fun tryInstall(c: Context, apk: File, version: String, urgent: Boolean, prompt: Boolean) {
        if (!apk.exists()) return
        val p = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Uses the cached root result, so no su probe happens here.
        when (installMode(c)) {
            "owner", "root" -> {
                // Тихая установка: в тихом окне с ограничением попыток (счётчик
                // сбрасывается на каждую половину суток), а срочное —
                // не чаще раза в 10 минут.
                val now = System.currentTimeMillis()
                // Key such as "Y-45-n" or "Y-45-m": try_count resets when the date changes and
                // when night starts or ends.
                val day = "${localDay(c)}-${if (isNight(c)) "n" else "m"}"
                if (p.getString("try_key", null) != day)
                    p.edit().putString("try_key", day).putInt("try_count", 0).apply()
                // Non-urgent needs the silent window and mayTry on the count and last attempt;
                // urgent ignores both and needs only more than 600000 ms since the last attempt,
                // so with silent_at 0 it goes at once.
                val go = (!urgent && isSilentWindow(c) && UpdateWindow.mayTry(
                    p.getInt("try_count", 0), p.getLong("silent_at", 0), now)) ||
                        (urgent && now - p.getLong("silent_at", 0) > 10 * 60_000)
                if (go) {
                    // The attempt is recorded before installing, so it is counted even if the
                    // install never returns.
                    p.edit().putLong("silent_at", now)
                        .putInt("try_count", p.getInt("try_count", 0) + 1).apply()
                    UpdateResult.attempt(c, version, p.getInt("ready_code", 0))
                    // The boolean result is not used; UpdateResult.fail records failures inside
                    // installSilently.
                    installSilently(c, apk)
                } else if (prompt) {
                    p.edit().remove("prompt").apply()
                    _offer.postValue(Offer(version, apk, silent = true))
                }
            }
            else -> {
                // Без root ОС спрашивает подтверждение. Плашку показываем
                // днём (или когда попросили руками / срочно) и не чаще
                // раза в день.
                val day = localDay(c)
                // Shown on request or when urgent at any hour; otherwise only during day hours and
                // once per localDay, for example after an offer at 10:00 on "Y-45" not again at
                // 11:00.
                val show = prompt || urgent
                    || (isDay(c) && p.getString("offer_day", null) != day)
                if (show) {
                    p.edit().putString("offer_day", day).remove("prompt").apply()
                    _offer.postValue(Offer(version, apk, silent = false))
                }
            }
        }
    }

    /** Тихая установка. На Device Owner — PackageInstaller API,
     *  иначе — pm install через su. true = установка прошла
     *  (для Device Owner — сессия отправлена). */
    fun installSilently(c: Context, apk: File): Boolean = try {
        // For device owner true only means the session was committed; the outcome arrives at
        // InstallResultReceiver.
        if (isDeviceOwner(c)) installAsOwner(c, apk)
        else {
            // -r replaces the installed app; the path is quoted.
            val p = ProcessBuilder("su", "-c", "pm install -r \"${apk.absolutePath}\"")
                .redirectErrorStream(true).start()
            val out = p.inputStream.bufferedReader()
            // Waits up to 180 seconds and kills the process on timeout.
            val done = p.waitFor(180, TimeUnit.SECONDS)
            if (!done) p.destroy()
            val ok = done && p.exitValue() == 0
            // Failure text is the last non-blank output line, else the exit code, or a timeout
            // note when the process did not finish.
            if (!ok) UpdateResult.fail(c, "pm install: " + if (done)
                runCatching { out.readText() }.getOrDefault("")
                    .lines().lastOrNull { it.isNotBlank() } ?: "код ${p.exitValue()}"
                else "нет ответа 3 мин")
            ok
        }
    } catch (e: Exception) {
        Log.w(TAG, "silent install failed", e)
        // The exception's class and message are recorded as the failure.
        UpdateResult.fail(c, "${e.javaClass.simpleName}: ${e.message ?: ""}")
        false
    }

    private fun installAsOwner(c: Context, apk: File): Boolean {
        val installer = c.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(
            PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        // Restricts the session to this app's own package.
        params.setAppPackageName(c.packageName)
        // The session id doubles as the PendingIntent request code, giving each session its own
        // PendingIntent.
        val id = installer.createSession(params)
        installer.openSession(id).use { session ->
            session.openWrite("screenikum.apk", 0, apk.length()).use { out ->
                apk.inputStream().use { it.copyTo(out) }
                session.fsync(out)
            }
            // On API 31+ the PendingIntent must be mutable so the installer can add its status
            // extras to the broadcast.
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
            val pi = PendingIntent.getBroadcast(c, id,
                Intent(c, InstallResultReceiver::class.java), flags)
            session.commit(pi.intentSender)
        }
        return true
    }

    /** Запасной путь — системный установщик. */
    fun installWithDialog(c: Context, apk: File) {
        try {
            // Without permission only the settings screen opens; the installer must be requested
            // again afterwards.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                !c.packageManager.canRequestPackageInstalls()) {
                c.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${c.packageName}"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                return
            }
            val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                // API 24+ needs a content Uri from a FileProvider with this authority whose paths
                // cover the update directory; otherwise the exception is caught and logged.
                FileProvider.getUriForFile(c, "${c.packageName}.updates", apk)
            else Uri.fromFile(apk)
            // The read grant lets the system installer open the content Uri.
            c.startActivity(Intent(Intent.ACTION_INSTALL_PACKAGE)
                .setData(uri)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION))
        } catch (e: Exception) {
            Log.w(TAG, "installer dialog failed", e)
        }
    }

    /**
     * Hides the offer only; the APK and the stored ready state stay.
     */
    fun dismissOffer() = _offer.postValue(null)

    private fun sha256(f: File): String {
        val d = MessageDigest.getInstance("SHA-256")
        // Streams in 64 KiB chunks so the APK is never loaded whole into memory.
        f.inputStream().use { ins ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = ins.read(buf); if (n < 0) break
                d.update(buf, 0, n)
            }
        }
        return hex(d.digest())
    }

    /**
     * Each byte becomes two lowercase hex digits: 15 gives "0f", -1 gives "ff".
     */
    private fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }
}
