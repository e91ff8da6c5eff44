/*
 * Checks what application startup has done before the test body runs. The unique work "sync_now"
 * must have succeeded, and an alarm carrying Watchdog.ACTION_CHECK must be scheduled. The default
 * uncaught-exception handler must write the exception's class into the "crash" key of the state
 * preferences.
 */
package com.welbevia.player

import android.app.AlarmManager
import android.content.Context
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.welbevia.player.control.Watchdog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ProcessStartTest {
    @Test
    fun startRunsASyncSchedulesTheWatchdogAndRecordsCrashes() {
        val app = RuntimeEnvironment.getApplication()
        val sync = WorkManager.getInstance(app).getWorkInfosForUniqueWork("sync_now").get()
        assertEquals(listOf(WorkInfo.State.SUCCEEDED), sync.map { it.state })

        val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms
        assertTrue(alarms.any { shadowOf(it.operation).savedIntent.action == Watchdog.ACTION_CHECK })

        // The handler is called directly and the record is read right after, so the write must be
        // visible once the call returns.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        val state = app.getSharedPreferences("screenikum_state", Context.MODE_PRIVATE)
        assertTrue(state.getString("crash", "")!!.contains("IllegalStateException"))
    }
}
