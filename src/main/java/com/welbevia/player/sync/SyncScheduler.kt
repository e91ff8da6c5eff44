/*
 * Queues one immediate run of SyncWorker through WorkManager under a single unique name.
 */
package com.welbevia.player.sync

import android.content.Context
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager

/** Runs [SyncWorker] through WorkManager. */
object SyncScheduler {
    private const val IMMEDIATE = "sync_now"

    fun triggerImmediateSync(context: Context) {
        // KEEP drops a request while one is queued or running, so repeated triggers give one run.
        WorkManager.getInstance(context).enqueueUniqueWork(
            IMMEDIATE, ExistingWorkPolicy.KEEP, OneTimeWorkRequestBuilder<SyncWorker>().build()
        )
    }
}
