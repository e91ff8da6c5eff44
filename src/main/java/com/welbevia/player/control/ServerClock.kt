package com.welbevia.player.control

import android.content.Context
import com.welbevia.player.storage.Prefs
import java.util.Calendar
import java.util.TimeZone

/**
 * Sunucu saati. Offset = serverTime − ((gönderim+alınış) / 2).
 * Gidiş-dönüşü 60 sn'yi aşan ya da tutarsız ölçümler atlanır.
 *
 * Aktif saat: LinkLog bir sunucu saati veriyorsa o kullanılır; yoksa
 * cihaz saati + kaydedilmiş offset. Offset RAM'de tutulur, kalıcı kayıt
 * yalnızca eşikten (2 sn) fazla sapınca ya da ilk uzlaşmada yazılır.
 */
object ServerClock {
    private const val PREFS = "screenikum_clock"
    @Volatile private var offsetMs = 0L
    @Volatile private var loaded = false
    /** now() içinde LinkLog için kullanılan bağlam; load() atar. */
    @Volatile var appContext: Context? = null

    fun load(c: Context) {
        appContext = c.applicationContext
        // Returns early once loaded, so a later call never replaces an offset that update()
        // already set in RAM; appContext is still refreshed on every call.
        if (loaded) return
        offsetMs = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong("offset", 0)
        loaded = true
    }

    fun update(c: Context, serverMs: Long, sentAt: Long, receivedAt: Long) {
        // Drops non-positive server times, replies that arrive before they were sent, and round
        // trips over 60 s, where the midpoint estimate is too loose.
        if (serverMs <= 0 || receivedAt < sentAt || receivedAt - sentAt > 60_000) return
        // For example, sent 1000, received 1400 and server 5000 give 5000 − 1200 = 3800.
        val o = offset(serverMs, sentAt, receivedAt)
        // 2 sn eşiği kalıcı yazıyı seyrek tutar; ilk uzlaşma (loaded=false)
        // offseti her durumda günceller.
        if (kotlin.math.abs(o - offsetMs) > 2000 || !loaded) {
            // Setting loaded here stops a later load() from replacing this fresher offset with the
            // stored one.
            offsetMs = o
            loaded = true
            c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putLong("offset", o).apply()
        }
    }

    /** Sunucu − (gönderim+alınış)/2 — simetrik gidiş-dönüş tahmini. */
    fun offset(serverMs: Long, sentAt: Long, receivedAt: Long): Long =
        serverMs - (sentAt + receivedAt) / 2

    fun now(): Long {
        // Before load() sets appContext, only device time plus offset is used.
        val linkStamp = appContext?.let { LinkLog.serverNow(it) }
        if (linkStamp != null) return linkStamp
        return System.currentTimeMillis() + offsetMs
    }

    /** RAM'deki sapma (sn), offsetin ters işaretlisi. */
    fun skewSec(): Long = (-offsetMs) / 1000

    /** Önce senkronun kaydettiği zaman dilimi, yoksa yerel dilim. */
    fun zone(c: Context): TimeZone =
        Prefs.getZone(c)?.let { TimeZone.getTimeZone(it) }
            ?: TimeZone.getDefault()

    /** Zaman diliminde "şimdi" takvimi (hafta günü + gün içi dakika için). */
    fun calendar(c: Context): Calendar =
        Calendar.getInstance(zone(c)).apply { timeInMillis = now() }

    fun minuteOfDay(c: Context): Int {
        val cal = calendar(c)
        // Minutes since midnight in the chosen zone, 0..1439; 14:35 gives 875.
        return cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)
    }

    /** Takvim günü (Calendar.DAY_OF_WEEK) → ızgara indisi (Pzt=0..Paz=6). */
    fun weekday(c: Context): Int = mondayFirst(calendar(c).get(Calendar.DAY_OF_WEEK))

    /** Calendar.DAY_OF_WEEK (Pazar=1) → ızgara indisi (Pzt=0..Paz=6). */
    fun mondayFirst(calendarDay: Int): Int = (calendarDay + 5) % 7
}
