package com.welbevia.player.control

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Process
import android.os.SystemClock
import android.util.Log

import com.welbevia.player.OverlayPermission
import com.welbevia.player.PlayerActivity
import com.welbevia.player.update.UpdateManager

/**
 * Защита от вылетов: планировщик перезапуска приложения.
 *
 * С Android 10 (API 29) запуск Activity из фона ограничен, поэтому перезапуск
 * возможен только при праве оверлея или если приложение — владелец устройства.
 *
 * Периодическая проверка — через setInexactRepeating. Все вызовы AlarmManager
 * обёрнуты в try/catch — watchdog не должен сам уронить приложение.
 */
object Watchdog {
    private const val TAG = "Watchdog"
    const val ACTION_CHECK = "com.screenikum.player.WATCHDOG_CHECK"
    const val ACTION_LAUNCH = "com.screenikum.player.WATCHDOG_LAUNCH"
    private const val PREFS = "screenikum_watchdog"
    private const val INTERVAL_MS = 15 * 60 * 1000L
    private const val MAX_RESTARTS_PER_HOUR = 3

    /**
     * Each action has a fixed request code, so repeated calls replace the same alarm instead of
     * adding another.
     */
    private fun pi(c: Context, action: String, code: Int): PendingIntent =
        PendingIntent.getBroadcast(
            c, code, Intent(c, WatchdogReceiver::class.java).setAction(action),
            PendingIntent.FLAG_UPDATE_CURRENT or
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0
        )

    /** Периодический «таймер» watchdog'а. */
    fun schedule(c: Context) {
        try {
            val am = c.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // An inexact alarm lets the system batch wakeups. The first check fires one interval
            // (15 min) after scheduling.
            am.setInexactRepeating(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + INTERVAL_MS, INTERVAL_MS,
                pi(c, ACTION_CHECK, 1)
            )
        } catch (e: Exception) {
            Log.w(TAG, "schedule failed", e)
        }
    }

    /** Одноразовый запуск приложения через delayMs */
    fun launchLater(c: Context, delayMs: Long) {
        try {
            val am = c.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            am.set(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + delayMs,
                pi(c, ACTION_LAUNCH, 2)
            )
        } catch (e: Exception) {
            Log.w(TAG, "launchLater failed", e)
        }
    }

    /** Разрешён ли фоновый запуск Activity на этом устройстве */
    fun canStartFromBackground(c: Context): Boolean =
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) true
        else OverlayPermission.isGranted(c) || UpdateManager.isDeviceOwner(c)

    /**
     * Перезапуск приложения целиком: планируем запуск и роняем процесс.
     * Если фоновый запуск не разрешён — false.
     */
    fun restartApp(c: Context): Boolean {
        if (!canStartFromBackground(c)) return false
        // The launch alarm fires at 2 s and the kill comes at 0.5 s. The alarm outlives the
        // process, so the app starts about 1.5 s after it dies.
        launchLater(c, 2_000)
        // The kill runs on a separate thread so this method can return true first.
        Thread {
            Thread.sleep(500)
            Process.killProcess(Process.myPid())
        }.start()
        return true
    }

    /**
     * Единая точка перезапуска после вылета.
     * Вернёт true, если перезапуск запланирован; false — если за последний час
     * уже было MAX_RESTARTS_PER_HOUR вылетов (защита от цикла перезапусков).
     */
    fun onCrash(c: Context): Boolean {
        val p = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        // Timestamps are stored comma-separated. Unparsable parts, such as the empty default, are
        // dropped, and so are entries older than one hour.
        val recent = (p.getString("crashes", "") ?: "").split(",").mapNotNull { it.toLongOrNull() }
            .filter { now - it < 60 * 60 * 1000 }
        // commit() writes synchronously, so the record reaches disk before the process goes down.
        p.edit().putString("crashes", (recent + now).joinToString(",")).commit()
        // The current crash is recorded even when refused. With crashes at 0, 10 and 20 min, a
        // fourth at 30 min gets no restart.
        if (recent.size >= MAX_RESTARTS_PER_HOUR) return false
        launchLater(c, 5_000)
        return true
    }

    /** Открыть экран плеера */
    fun openPlayer(c: Context) {
        try {
            c.startActivity(
                Intent(c, PlayerActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            )
        } catch (e: Exception) { Log.w(TAG, "open player failed", e) }
    }
}
