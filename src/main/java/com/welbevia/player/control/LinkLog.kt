package com.welbevia.player.control

import android.content.Context
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import com.google.gson.reflect.TypeToken
import java.security.cert.CertificateException
import javax.net.ssl.SSLException
import javax.net.ssl.SSLHandshakeException

/**
 * Журнал недоступности сервера.
 *
 * SystemClock.elapsedRealtime() при перезагрузке сбрасывается в ноль, поэтому каждая отметка
 * хранится парой (номер загрузки, elapsedRealtime). На серверную шкалу отметки переводятся только
 * через якоря (boot, server_ms, rt), снятые в той же загрузке; периоды без якоря ждут в очереди
 * pending_rt, пока их нельзя пересчитать или пока их концы не окажутся в чужой загрузке без якоря.
 */
object LinkLog {

    private const val PREFS = "screenikum_link"

    // Отрезки короче 30 секунд не учитываются.
    private const val MIN_PERIOD_MS = 30_000L
    // Если последняя «живая» отметка той же загрузки старее минуты — процесс был мёртв (kill/краш).
    private const val RESTART_GAP_MS = 60_000L
    private const val MAX_PENDING = 200
    private const val ANCHORS_KEEP = 8

    /**
     * Период недоступности: [reason] — причина ("power", "restart", "tls", "no_response" или переданная
     * в [onFailure]), [sb]/[srt] — номер загрузки и elapsedRealtime начала, [eb]/[ert] — конца.
     */
    data class Period(
        val reason: String = "",
        val sb: Int = 0,
        val srt: Long = 0,
        val eb: Int = 0,
        val ert: Long = 0
    )

    /** Якорь: серверное время [server] в момент [rt] загрузки [boot]. */
    data class Anchor(val boot: Int = 0, val server: Long = 0, val rt: Long = 0)

    /** Шов для подмены монотонных часов (elapsedRealtime) в тестах. */
    @Volatile var rtNow: () -> Long = { SystemClock.elapsedRealtime() }

    /** Шов для подмены wall-часов (currentTimeMillis) в тестах. */
    @Volatile var wallNow: () -> Long = { System.currentTimeMillis() }

    /** Шов на чтение устройствного boot_count: в проде Settings.Global, в тесте — управляемый counter. */
    @Volatile
    var bootCountOf: (Context) -> Int = { systemBootCount(it) }

    /** Wall-время старта, обновляется в [onAppStart]. */
    @Volatile var appStartMs: Long = System.currentTimeMillis()
        private set

    @Volatile private var appStartRt: Long = SystemClock.elapsedRealtime()

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    // Системный счётчик загрузок (API 24+), иначе или при ошибке -1.
    fun systemBootCount(context: Context): Int = try {
        // boot_count exists in Settings.Global only from API 24.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Settings.Global.getInt(context.contentResolver, "boot_count", -1)
        } else -1
    } catch (e: Exception) { -1 }

    @Volatile private var boot = -1

    /**
     * Определение номера загрузки: номер растёт при первом запуске, при смене системного boot_count,
     * а если счётчика нет — при откате elapsedRealtime ниже последней живой отметки той же загрузки.
     */
    @Synchronized
    private fun detectBoot(context: Context): Int {
        val p = prefs(context)
        val hadKey = p.contains("boot_seq")
        val lastBoot = p.getInt("boot_seq", 0)
        val lastRawBoot = p.getInt("boot_raw", -1)
        val raw = bootCountOf(context)
        val lastAliveBoot = p.getInt("last_alive_boot", -1)
        val lastAliveRt = p.getLong("last_alive_rt", -1)

        var nb = lastBoot
        // The default boot_seq is 0, so the first boot gets number 1; onAppStart relies on numbers
        // starting at 1.
        if (!hadKey) {
            // Самый первый запуск: ключа ещё нет
            nb = lastBoot + 1
        } else {
            // The system counter is used only when both the stored and the current value are
            // valid; a -1 on either side falls back to the rt rollback test.
            val rawTrustworthy = raw >= 0 && lastRawBoot >= 0
            val migrated = if (rawTrustworthy) {
                raw != lastRawBoot
            } else {
                // Системного счётчика нет: перезагрузку видно по откату elapsedRealtime
                lastAliveBoot == lastBoot && lastAliveRt >= 0 && rtNow() < lastAliveRt
            }
            if (migrated) nb = lastBoot + 1
        }
        boot = nb
        // The raw counter is stored even when it is -1, so the next start decides from this value.
        p.edit().putInt("boot_seq", nb).putInt("boot_raw", raw).commit()
        return nb
    }

    fun currentBoot(context: Context): Int =
        if (boot >= 0) boot else detectBoot(context)

    /**
     * Вызывать на старте: обновляет wall/rt-отметки старта и записывает период простоя между
     * последней живой отметкой и этим запуском (перезагрузка или рестарт процесса).
     */
    @Synchronized
    fun onAppStart(context: Context) {
        // Wall and rt are taken at the same moment so that appStartMs and appStartRt describe one
        // instant.
        val now = rtNow()         // elapsedRealtime() меряется здесь
        appStartMs = wallNow() // wall-время того же мгновения
        appStartRt = now
        val newBoot = currentBoot(context)

        val p = prefs(context)
        val lb = p.getInt("last_alive_boot", -1)
        val lr = p.getLong("last_alive_rt", -1)
        if (lb >= 1 && lr >= 0) {
            // Незакрытый отказ той же загрузки, начавшийся до последней живой отметки, продолжает период.
            val fb = p.getInt("fail_boot", -1)
            val fl = p.getLong("fail_start_rt", -1)
            // An open failure carries its start into the outage only if it is from the same boot
            // and began before the last alive mark; otherwise the outage starts at that mark.
            val startBoot = if (fb == lb && fl in 0 until lr) fb else lb
            val startRt = if (fb == lb && fl in 0 until lr) fl else lr
            when {
                // An outage across boots gets no length check in add, because rt values from
                // different boots cannot be subtracted.
                lb != newBoot ->
                    // Перезагрузка: конец периода — начало новой загрузки (rt = 0).
                    add(context, Period("power", startBoot, startRt, newBoot, 0))

                // Within the same boot an outage is recorded only if the process was silent longer
                // than RESTART_GAP_MS, meaning it was killed rather than just restarted quickly.
                now - lr > RESTART_GAP_MS ->
                    // Процесс умер, но загрузка та же → период в пределах одной оси rt.
                    add(
                        context,
                        Period("restart", startBoot, startRt, newBoot, now)
                    )
            }
        }
        // A new process starts with no open failure; the one found above has already been folded
        // into the outage.
        p.edit()
            .remove("fail_start_rt")
            .remove("fail_boot")
            .remove("fail_reason")
            .remove("fail_start")
            .remove("last_alive")
            .putInt("last_alive_boot", newBoot)
            .putLong("last_alive_rt", now)
            .commit()
    }

    /** Любой успешный канал двигает «последнюю живую» точку. */
    fun alive(context: Context) {
        // Fail keys are left untouched, so an open failure stays open until onSuccess.
        prefs(context).edit()
            .putInt("last_alive_boot", currentBoot(context))
            .putLong("last_alive_rt", rtNow())
            .apply()
    }

    // Начало отказа фиксируется первым провалом и не переоткрывается последующими в той же загрузке.
    @Synchronized
    fun onFailure(context: Context, reason: String) {
        val p = prefs(context)
        val nowB = currentBoot(context)
        val nowRt = rtNow()
        val ed = p.edit()
            .putString("fail_reason", reason)
            .putInt("last_alive_boot", nowB)
            .putLong("last_alive_rt", nowRt)
        val hasStart = p.contains("fail_start_rt")
        // Стартуем период, только если старта нет ИЛИ он с ДРУГОГО boot (первый провал после ребута).
        if (!hasStart || p.getInt("fail_boot", -1) != nowB) {
            ed.putLong("fail_start_rt", nowRt).putInt("fail_boot", nowB)
        }
        ed.commit()
    }

    // Успех закрывает отказ: если он длился не меньше MIN_PERIOD_MS в той же загрузке, период записывается.
    @Synchronized
    fun onSuccess(context: Context) {
        val p = prefs(context)
        val nowB = currentBoot(context)
        val nowRt = rtNow()
        val fb = p.getInt("fail_boot", -1)
        val fl = p.getLong("fail_start_rt", -1)
        // A start from another boot or one shorter than MIN_PERIOD_MS is dropped without writing a
        // period.
        if (fb == nowB && fl >= 0 && nowRt - fl >= MIN_PERIOD_MS) {
            // отсечение по rt внутри boot
            val reason = p.getString("fail_reason", null) ?: "no_response"
            add(context, Period(reason, nowB, fl, nowB, nowRt))
        }
        // старт отказа сбрасывается безусловно
        p.edit()
            .remove("fail_start_rt").remove("fail_boot").remove("fail_reason")
            .putInt("last_alive_boot", nowB)
            .putLong("last_alive_rt", nowRt)
            .commit()
    }

    /** Якоря (boot, server_ms, rt), по одному на загрузку; кэшируются в памяти. */
    @Volatile private var anchorCache: List<Anchor>? = null

    @Synchronized
    fun anchors(context: Context): List<Anchor> {
        // The cached list is returned as is and is replaced only as a whole in anchor.
        anchorCache?.let { return it }           // кэш, чтобы не разбирать Gson повторно
        val v = try {
            prefs(context).getString("anchors", null)
                ?.let { Http.gson.fromJson(it, object : TypeToken<List<Anchor>>() {}.type) as List<Anchor> }
                ?: emptyList()
        } catch (e: Exception) { emptyList() }
        anchorCache = v
        return v
    }

    @Synchronized
    fun anchor(context: Context, serverMs: Long, rtMid: Long) {
        // rtMid — elapsedRealtime, соответствующий serverMs
        if (serverMs <= 0) return
        val b = currentBoot(context)
        // один анкор (последний) на boot, не более ANCHORS_KEEP загрузок с наибольшими номерами
        val l = anchors(context).filter { it.boot != b }.toMutableList()
        l.add(Anchor(b, serverMs, rtMid))
        // Keeps the ANCHORS_KEEP highest boot numbers: with boots 1..8 stored, adding boot 9 drops
        // boot 1.
        val capped = l.sortedBy { it.boot }.takeLast(ANCHORS_KEEP)
        anchorCache = capped
        prefs(context).edit().putString("anchors", Http.gson.toJson(capped)).apply()
    }

    /**
     * Оцениваем серверные ms для точки (boot,rt) по якорю того же boot.
     * Возвращаем null, если для этого boot якоря нет.
     */
    fun serverAt(context: Context, b: Int, rt: Long): Long? =
        anchors(context).firstOrNull { it.boot == b }?.let { it.server + (rt - it.rt) }

    /** Серверное «сейчас» по якорю текущей загрузки. */
    fun serverNow(context: Context): Long? = serverAt(context, currentBoot(context), rtNow())

    /** Заголовок с аптаймом устройства и процесса в секундах. */
    fun uptimeHeader(): String =
        "boot=${rtNow() / 1000};app=${((rtNow() - appStartRt).coerceAtLeast(0)) / 1000}"

    fun reasonOf(e: Throwable): String =
        if (e is SSLException || e.cause is CertificateException
            || e is SSLHandshakeException)
            "tls" else "no_response"

    /** Сбрасывает состояние процесса (номер загрузки и кэш якорей) для тестов. */
    fun resetProcessForTest() {
        boot = -1
        anchorCache = null
    }

    // --- персист ---

    @Synchronized
    private fun add(context: Context, per: Period) {
        // Only same-boot periods are filtered by length here; cross-boot periods are checked in
        // report once both ends are on the server scale.
        if (per.sb == per.eb && per.ert - per.srt < MIN_PERIOD_MS) return
        val l = pending(context).toMutableList()
        l.add(per)
        // Once the queue is over MAX_PENDING, the oldest periods are dropped first.
        while (l.size > MAX_PENDING) l.removeAt(0)   // переполнение: теряем старейший
        prefs(context).edit().putString("pending_rt", Http.gson.toJson(l)).commit()
    }

    /** Старый формат pending (wall-время начала и конца). */
    private data class Legacy(val start_ms: Long = 0, val end_ms: Long = 0, val reason: String = "")

    @Synchronized
    fun pending(context: Context): List<Period> = try {
        prefs(context).getString("pending_rt", null)
            ?.let { Http.gson.fromJson(it, object : TypeToken<List<Period>>() {}.type) as List<Period> }
            ?: emptyList()
    } catch (e: Exception) { emptyList() }

    data class Report(
        val items: List<Map<String, Any>>,
        /** Периоды, которые можно снять из очереди: пересчитанные на серверную шкалу или неразрешимые. */
        val done: List<Period>,
        val nowRt: Long,
        val nowWall: Long,
        /** Есть ли старый ключ pending. */
        val legacy: Boolean = false
    )

    /**
     * Собирает отчёт: старые записи pending как есть и периоды из pending_rt, переведённые через
     * якоря на шкалу текущей загрузки. Без якоря текущей загрузки отчёт пуст.
     */
    @Synchronized
    fun report(context: Context): Report {
        val nb = currentBoot(context)
        val nrt = rtNow()
        val nwall = wallNow()
        // серверное время в момент rt = 0 текущей загрузки
        val refA = serverAt(context, nb, 0L) ?: return Report(emptyList(), emptyList(), nrt, nwall, false)
        val items = mutableListOf<Map<String, Any>>()

        val legacyList = try {
            prefs(context).getString("pending", null)
                ?.let { Http.gson.fromJson(it, object : TypeToken<List<Legacy>>() {}.type) as List<Legacy> }
                ?: emptyList()
        } catch (e: Exception) { emptyList() }
        for (l in legacyList)
            items.add(mapOf("reason" to l.reason, "start_ms" to l.start_ms, "end_ms" to l.end_ms))

        val done = mutableListOf<Period>()
        for (p in pending(context)) {
            val s = serverAt(context, p.sb, p.srt)
            val e = serverAt(context, p.eb, p.ert)
            // A period whose missing anchor belongs to the current boot matches neither branch and
            // stays queued.
            when {
                s != null && e != null -> {
                    // В отчёт идут только периоды не короче MIN_PERIOD_MS по серверной шкале.
                    if (e - s >= MIN_PERIOD_MS) {
                        // s - refA is the period's rt on the current boot's axis, negative for
                        // earlier boots; wall time is now minus how long ago that was. Example:
                        // nwall 1_000_000, nrt 500_000, s - refA 400_000 gives su = 1_000_000 -
                        // 100_000 = 900_000.
                        val su = nwall - (nrt - (s - refA))
                        val eu = nwall - (nrt - (e - refA))
                        items.add(mapOf("reason" to p.reason, "start_rt" to (s - refA), "end_rt" to (e - refA),
                            "start_ms" to su, "end_ms" to eu))
                    }
                    // Пересчитанный период снимается из очереди в любом случае.
                    done.add(p)
                }
                // Конец без якоря в чужой загрузке уже не пересчитать — период снимается.
                (s == null && p.sb != nb) || (e == null && p.eb != nb) -> done.add(p)
            }
        }
        /**
         * The legacy flag depends only on whether the key exists, even if it failed to parse, so
         * clear can still remove it.
         */
        return Report(items, done, nrt, nwall, prefs(context).contains("pending"))
    }

    @Synchronized
    fun clear(context: Context, sent: List<Period>, legacy: Boolean = false) {
        if (legacy) prefs(context).edit().remove("pending").commit()
        if (sent.isEmpty()) return
        val l = pending(context).toMutableList()
        // Equality is by data class fields, and remove takes out only the first match, so each
        // entry in sent removes one equal period.
        for (p in sent) l.remove(p)      // удаляется ровно отправленное
        prefs(context).edit().putString("pending_rt", Http.gson.toJson(l)).commit()
    }
}
