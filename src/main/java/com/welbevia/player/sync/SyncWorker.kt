/*
 * Runs SyncManager.sync from WorkManager and reports success once that call returns, so
 * WorkManager asks for no retry.
 */
package com.welbevia.player.sync

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class SyncWorker(appContext: Context, params: WorkerParameters) : CoroutineWorker(appContext, params) {
    override suspend fun doWork(): Result {
        SyncManager.sync(applicationContext)
        return Result.success()
    }
}
