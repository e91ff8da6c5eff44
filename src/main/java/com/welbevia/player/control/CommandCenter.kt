package com.welbevia.player.control

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.os.Build
import android.os.SystemClock
import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.welbevia.player.admin.AdminReceiver
import com.welbevia.player.storage.Integrity
import com.welbevia.player.storage.VideoManifestStore
import com.welbevia.player.sync.PlaylistUpdateNotifier
import com.welbevia.player.update.UpdateManager

import java.io.File
import java.io.RandomAccessFile
import java.util.Calendar
import java.util.LinkedHashMap
import java.util.concurrent.TimeUnit

/**
 * Удалённые команды экрана.
 *
 * Команды приходят батчем. Исполнение ИДЕМПОТЕНТНО по id: уже выполненная
 * команда повторно не исполняется, но её результат снова попадает в ack,
 * пока сервер не подтвердит его через acksDelivered.
 *
 * Команды:
 *  - reboot        перезагрузка (device owner → системно; иначе root → su reboot)
 *  - redownload    удалить локальные видео (кроме pending_upload) и уведомить об обновлении плейлиста
 *  - restart       перезапуск приложения (при неудаче — мягкий soft_restart через UI)
 *  - update_prompt запросить предложение обновления
 *  - show_code     показать код (UI-событие)
 *  - snapshot      UI-событие snapshot
 *  - test_truncate тест: обрезать один ролик наполовину
 *  - test_damage   тест: обнулить участок одного ролика
 *  - test_frame    тест: UI-событие рамки, если в конфиге задана area
 *
 * Результат в ack: id=status, где status — ok | failed | unsupported.
 */
object CommandCenter {

    private const val TAG = "CommandCenter"
    private const val PREFS = "screenikum_cmd"
    /**
     * takeLast keeps the newest entries by insertion order. Setting an id that is already present
     * keeps its old position, so a re-acked id is not moved to the end.
     */
    private const val KEEP = 100  // храним результаты последних N команд

    /** UI-события команд (показать код и т.п.). */
    data class UiEvent(val kind: String, val id: Long)
    /**
     * postValue may be called off the main thread; if several events are posted before the main
     * thread dispatches, observers see only the last one.
     */
    private val _events = MutableLiveData<UiEvent>()
    val events: LiveData<UiEvent>
        get() = _events

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    // ─── результаты выполнения (для идемпотентности и Acks) ────────────────

    private fun done(ctx: Context): LinkedHashMap<Long, String> {
        val m = linkedMapOf<Long, String>()
        (prefs(ctx).getString("done", "") ?: "").split(",").forEach { kv ->
            val id = kv.substringBefore("=").toLongOrNull() ?: return@forEach
            // An entry without "=" is read as "ok". An empty string splits into one blank item
            // that fails toLongOrNull, so an empty store gives an empty map.
            m[id] = kv.substringAfter("=", "ok")
        }
        return m
    }

    @Synchronized
    fun setResult(ctx: Context, id: Long, status: String) {
        val m = done(ctx)
        m[id] = status
        // id остаётся неподтверждённым, пока сервер не примет его ack (см. acksDelivered)
        val unacked = (prefs(ctx).getStringSet("unacked", emptySet()) ?: emptySet()) + id.toString()
        // commit writes synchronously, so the result is on disk before a reboot or restart that
        // follows it can end the process.
        prefs(ctx).edit()
            .putString("done", m.entries.toList().takeLast(KEEP).joinToString(",") { "${it.key}=${it.value}" })
            .putStringSet("unacked", unacked)
            .commit()   // commit, не apply
    }

    /** Значение для ack: результаты, id которых сервер ещё не подтвердил (не больше 50). */
    @Synchronized
    fun acksHeader(ctx: Context): String? {
        val unacked = prefs(ctx).getStringSet("unacked", emptySet()) ?: emptySet()
        if (unacked.isEmpty()) return null
        val m = done(ctx)
        // ids whose result has already been trimmed out of done are skipped here, though they stay
        // in unacked.
        return unacked.mapNotNull { it.toLongOrNull() }
            .filter { it in m }.take(50)
            .joinToString(",") { "$it=${m[it]}" }.ifEmpty { null }
    }

    /** Сервер принял ack — перестаём слать эти id. */
    @Synchronized
    fun acksDelivered(ctx: Context, header: String?) {
        if (header == null) return
        // Only the part before "=" is used, so the header returned by acksHeader can be passed
        // back unchanged.
        val ids = header.split(",").map { it.substringBefore("=") }.toSet()
        val unacked = (prefs(ctx).getStringSet("unacked", emptySet()) ?: emptySet()) - ids
        prefs(ctx).edit().putStringSet("unacked", unacked).apply()
    }

    // ─── исполнение ────────────────────────────────────────────────────────

    data class Command(val id: Long = 0, val kind: String = "")

    fun handle(ctx: Context, commands: List<Command>?) {
        commands ?: return
        for (cmd in commands) {
            // ids of zero or less never get a result or an ack.
            if (cmd.id <= 0) continue
            // done is reread for each command because execute writes results between iterations.
            val d = done(ctx)
            // The stored status is written again so that the id returns to unacked and its ack is
            // sent again.
            if (cmd.id in d) { setResult(ctx, cmd.id, d[cmd.id] ?: "ok"); continue }
            try {
                execute(ctx, cmd)
            } catch (e: Exception) {
                Log.w(TAG, "command ${cmd.kind} failed", e)
                setResult(ctx, cmd.id, "failed")
            }
        }
    }

    private fun execute(ctx: Context, cmd: Command) {
        when (cmd.kind) {
            "reboot" -> {
                if (!canReboot(ctx)) { setResult(ctx, cmd.id, "unsupported"); return }
                // ok пишется до перезагрузки, при неудаче заменяется на failed
                setResult(ctx, cmd.id, "ok")
                if (!reboot(ctx)) setResult(ctx, cmd.id, "failed")
            }
            "redownload" -> { redownload(ctx); setResult(ctx, cmd.id, "ok") }
            "restart" -> {
                setResult(ctx, cmd.id, "ok")  // ok пишется до перезапуска
                // если перезапуск процесса не удался — мягкий фолбэк пересозданием UI
                if (!Watchdog.restartApp(ctx)) {
                    _events.postValue(UiEvent("soft_restart", cmd.id))
                }
            }
            "update_prompt" -> { UpdateManager.requestPrompt(ctx); setResult(ctx, cmd.id, "ok") }
            "show_code" -> { _events.postValue(UiEvent("show_code", cmd.id)); setResult(ctx, cmd.id, "ok") }
            "test_truncate" -> setResult(ctx, cmd.id, if (damageForTest(ctx, truncate = true)) "ok" else "failed")
            "test_damage" -> setResult(ctx, cmd.id, if (damageForTest(ctx, truncate = false)) "ok" else "failed")
            // результат snapshot здесь не пишется
            "snapshot" -> _events.postValue(UiEvent("snapshot", cmd.id))
            "test_frame" -> {
                if (RemoteConfig.get(ctx).area == null) {
                    // без заданной area тест рамки не поддерживается
                    setResult(ctx, cmd.id, "unsupported")
                } else {
                    _events.postValue(UiEvent("test_frame", cmd.id))
                    setResult(ctx, cmd.id, "ok")
                }
            }
            else -> {
                // Неизвестная команда (например, от более новой версии сервера):
                // результат намеренно не пишется.
                Log.i(TAG, "unknown command ${cmd.kind} — skipped")
            }
        }
    }

    // ─── перезагрузка: device owner → системно, root → su ──────────────────

    fun canReboot(ctx: Context): Boolean =
        (UpdateManager.isDeviceOwner(ctx) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            || UpdateManager.hasRoot()

    fun reboot(ctx: Context): Boolean = try {
        if (UpdateManager.isDeviceOwner(ctx) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val dpm = ctx.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
            dpm.reboot(ComponentName(ctx, AdminReceiver::class.java))
            true
        } else {
            // Only su exiting with 0 within the wait counts as a reboot.
            val p = ProcessBuilder("su", "-c", "reboot").redirectErrorStream(true).start()
            p.waitFor(30, TimeUnit.SECONDS) && p.exitValue() == 0
        }
    } catch (e: Exception) {
        Log.w(TAG, "reboot failed", e); false
    }

    // test: обрезать ИЛИ попортить (zeros) один ролик — берём ролик с наибольшим
    // orderIndex среди скачанных (pending_upload не трогаем).
    private fun damageForTest(ctx: Context, truncate: Boolean): Boolean {
        // Only entries whose file still exists are eligible. If none are left, the test reports
        // failed.
        val entry = VideoManifestStore.load(ctx).values
            .filter { it.status != "pending_upload" && File(it.localPath).exists() }
            .maxByOrNull { it.orderIndex } ?: return false
        RandomAccessFile(File(entry.localPath), "rw").use { f ->
            val size = f.length()
            if (truncate) {
                f.setLength(size / 2)
            } else {
                // обнуляем до 64KB (не больше четверти файла) с середины
                val pos = size / 2
                f.seek(pos)
                // For example, a 1,000,000-byte file gets 65,536 zero bytes from offset 500,000. A
                // 100,000-byte file gets 25,000 zero bytes.
                f.write(ByteArray(minOf(64 * 1024L, size / 4).toInt()))
            }
        }
        // zeros не меняет размер файла — запрашиваем полную проверку целостности
        if (!truncate) Integrity.requestFull()
        Log.w(TAG, "test: damaged video ${entry.id} (${if (truncate) "truncated" else "zeros"})")
        return true
    }

    // ─── redownload: сносим всё, кроме pending_upload, и уведомляем ────────

    private fun redownload(ctx: Context) {
        // filterValues iterates over a copy, so removing from m inside forEach does not change the
        // map being iterated.
        VideoManifestStore.update(ctx) { m ->
            m.filterValues { it.status != "pending_upload" }.forEach { (id, e) ->
                File(e.localPath).delete(); m.remove(id)
            }
        }
        PlaylistUpdateNotifier.notifyUpdated()
    }

    // ─── плановая ночная перезагрузка ──────────────────────────────────────
    // При включённом флаге и наступившем 20-минутном окне — перезагрузка,
    // не чаще раза в сутки и не тогда, когда и приложение, и система
    // запущены меньше 30 минут назад.
    fun nightRebootTick(ctx: Context) {
        val cfg = RemoteConfig.get(ctx)
        if (!cfg.nightReboot || !canReboot(ctx)) return
        val now = ServerClock.minuteOfDay(ctx)
        // For example, nightRebootAt = 180 allows minutes 180 to 199.
        if (now < cfg.nightRebootAt || now >= cfg.nightRebootAt + 20) return
        // This skips only when both the app and the system started less than 30 minutes ago.
        // Either uptime on its own is enough to proceed.
        if (System.currentTimeMillis() - LinkLog.appStartMs < 30L * 60 * 1000 &&
            SystemClock.elapsedRealtime() < 30L * 60 * 1000) return
        val cal = ServerClock.calendar(ctx)
        // Key "year-dayOfYear" from the server clock, compared for equality only.
        val day = cal.get(Calendar.YEAR).toString() + "-" +
            cal.get(Calendar.DAY_OF_YEAR)
        val prefs = prefs(ctx)
        if (prefs.getString("night_reboot_day", null) == day) return
        // день записывается синхронно (commit) до перезагрузки
        prefs.edit().putString("night_reboot_day", day).commit()
        Log.i(TAG, "night reboot")
        // The day is already recorded, so if this reboot does not happen, no retry is made until
        // the next day.
        reboot(ctx)
    }
}
