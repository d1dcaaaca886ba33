/*
 * Runs RemoteSyncWorker through WorkManager. schedule keeps one recurring job only while sync is
 * enabled and a device token exists, and enqueueNow asks for one extra run. Both need a connected
 * network and use fixed unique names, so repeated calls do not stack jobs.
 */
package com.eldevan.honortimeguard.sync

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.eldevan.honortimeguard.settings.AppSettings
import java.util.concurrent.TimeUnit

object RemoteSyncScheduler {
    private const val PERIODIC_WORK = "shoulin-remote-sync"
    private const val IMMEDIATE_WORK = "shoulin-remote-sync-now"

    fun schedule(context: Context, settings: AppSettings) {
        val workManager = WorkManager.getInstance(context)
        // Turning sync off or clearing the token cancels only the recurring job, not a pending
        // immediate one.
        if (!settings.remoteSyncEnabled || settings.remoteDeviceToken.isBlank()) {
            workManager.cancelUniqueWork(PERIODIC_WORK)
            return
        }
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
        // Fifteen minutes is the shortest period WorkManager accepts for periodic work.
        val request = PeriodicWorkRequestBuilder<RemoteSyncWorker>(
            15,
            TimeUnit.MINUTES,
        ).setConstraints(constraints).build()
        workManager.enqueueUniquePeriodicWork(
            PERIODIC_WORK,
            ExistingPeriodicWorkPolicy.UPDATE,
            request,
        )
    }

    fun enqueueNow(context: Context) {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
        val request = OneTimeWorkRequestBuilder<RemoteSyncWorker>()
            .setConstraints(constraints)
            .build()
        WorkManager.getInstance(context).enqueueUniqueWork(
            IMMEDIATE_WORK,
            ExistingWorkPolicy.REPLACE,
            request,
        )
    }
}
