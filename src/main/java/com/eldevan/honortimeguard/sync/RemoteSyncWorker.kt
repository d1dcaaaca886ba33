/*
 * Runs a remote sync as a WorkManager background job and turns its outcome into success, retry or
 * failure for the scheduler.
 */
package com.eldevan.honortimeguard.sync

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.eldevan.honortimeguard.TimeGuardApp

class RemoteSyncWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        val result = RemoteSyncManager.syncNow(applicationContext as TimeGuardApp)
        return when {
            // Success is checked first, so the retryable flag only matters when the sync failed.
            result.success -> Result.success()
            result.retryable -> Result.retry()
            else -> Result.failure()
        }
    }
}
